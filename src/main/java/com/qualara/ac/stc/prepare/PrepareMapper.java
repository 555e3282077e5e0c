/*
 * Reads each record once and builds its regression row and location point. It keeps one statistics
 * object per distinct point in a map ordered by POINT_ORDER. initMapper must run before process.
 * Subclasses override add to fold rows into a location's statistics, and getMapperResults
 * serializes the map under the single key "1".
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.geoparser.STCGeoParser;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.utils.STCUtility;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Map side of the PREPARE job: gathers the distinct locations of the records whose location,
 * target and inputs are all valid.
 */
public class PrepareMapper {

	protected STCSettings settings;
	protected STCGeoParser geoParser;
	protected RecordIterator records;
	/**
	 * Points equal under POINT_ORDER share one entry, so repeated locations merge into one.
	 */
	protected final TreeMap<STPoint, STCLocationStatistics> byPoint = new TreeMap<STPoint, STCLocationStatistics>(
			STCUtility.POINT_ORDER);

	public void initMapper(Parameters parameters, DataModel dataModel, RecordIterator records) {
		settings = new STCSettings();
		settings.parseAndValidation(parameters, VarListHelper.createVarList(dataModel, parameters), dataModel);
		geoParser = new STCGeoParser(settings, dataModel);
		this.records = records;
	}

	public void process() {
		while (records.hasNext()) {
			Record record = records.next();
			double[] row = STCUtility.regressionRow(record, settings);
			STPoint point = STCUtility.point(geoParser.genCoordinate(record));
			// A null row or a null point skips the record entirely, so it contributes not even its
			// location.
			if (row == null || point == null) {
				continue;
			}
			STCLocationStatistics s = byPoint.get(point);
			if (s == null) {
				// The first usable record at a point creates that point's statistics.
				byPoint.put(point, s = new STCLocationStatistics());
			}
			add(s, row);
		}
	}

	/** Adds the record's row to the location; the locations alone need nothing. */
	protected void add(STCLocationStatistics s, double[] row) {
	}

	public Map<String, ACSerializable> getMapperResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		// All locations travel together as one serialized object under key "1".
		result.put("1", STCUtility.create(byPoint));
		return result;
	}
}
