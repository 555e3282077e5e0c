package com.qualara.ac.stemdp.stemdp.output;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datarecord.DataVal;
import com.qualara.json.JsonWriter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Writes the table of locations and their coordinates, {"fields": [...], "geoMap": [{"location":
 * [...], "coordinates": [x, y]}, ...]}, where fields names the fields of the location output.
 */
public class GeoTableJsonExporter {

	private final Map<ArrayList<DataVal>, ArrayList<Double>> geoKeyMap;
	private final DataModel dataModel;

	/**
	 * @param forPointOccData whether the table belongs to point occurrence data; the table is
	 *        written the same way
	 */
	public GeoTableJsonExporter(Parameters parameters, Map<ArrayList<DataVal>, ArrayList<Double>> geoKeyMap,
			DataModel dataModel, boolean forPointOccData) {
		this.geoKeyMap = geoKeyMap;
		this.dataModel = dataModel;
	}

	public void export(JsonWriter writer) {
		writer.openObject();
		writer.field("fields");
		writer.openArray();
		if (dataModel != null && dataModel.getFields() != null) {
			for (Field f : dataModel.getFields()) {
				writer.value(f.getName());
			}
		}
		writer.closeArray();
		writer.field("geoMap");
		writer.openArray();
		for (Map.Entry<ArrayList<DataVal>, ArrayList<Double>> e : geoKeyMap.entrySet()) {
			writer.openObject();
			writer.field("location");
			writer.openArray();
			for (DataVal val : e.getKey()) {
				Object v = val == null || val.isNull() ? null : val.getUnderlyingValue();
				if (v instanceof Number || v == null) {
					writer.value(v);
				} else {
					writer.value(String.valueOf(v));
				}
			}
			writer.closeArray();
			writer.field("coordinates");
			writer.openArray();
			for (Double c : e.getValue()) {
				writer.value(c);
			}
			writer.closeArray();
			writer.closeObject();
		}
		writer.closeArray();
		writer.closeObject();
	}
}
