package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Data model of the centroid job's records, in CentroidReduceComponent's order: the id (when it is
 * not a geo key), the geo keys in the order of the layout data, the x and y coordinates, and the
 * area when one is set.
 */
public class CentroidDataModel extends DataModel {

	private final DataModel layoutDataModel;
	private final Map<String, Object> range;
	private final StemdpParamParser parser;

	public CentroidDataModel(DataModel layoutDataModel, Map<String, Object> range, StemdpParamParser parser) {
		this.layoutDataModel = layoutDataModel;
		this.range = range;
		this.parser = parser;
	}

	/**
	 * @return the bounds of the coordinates and areas, by name such as "minXVal"
	 */
	public Map<String, Object> getRange() {
		return range;
	}

	public void createCentroidOutPutDataModel() {
		Fields in = layoutDataModel.getFields();
		List<Field> out = new ArrayList<Field>();
		List<String> geoKeys = parser.getLayoutGeoKeyList();
		String id = parser.getLayoutGeoIdFieldName();
		if (!geoKeys.contains(id)) {
			out.add(in.getField(id));
		}
		List<Integer> geoIdx = new ArrayList<Integer>();
		for (String key : geoKeys) {
			geoIdx.add(StemdpUtils.fieldIndex(layoutDataModel, key));
		}
		Collections.sort(geoIdx);
		for (int pos : geoIdx) {
			out.add(in.getField(pos));
		}
		for (String name : CentroidMapComponent.coordinateNames(parser)) {
			out.add(new Field(name, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		String area = CentroidMapComponent.areaName(parser);
		if (StemdpUtils.isValidString(area)) {
			out.add(new Field(area, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		fields = new Fields(out.toArray(new Field[out.size()]));
	}
}
