package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;

import java.util.Map;

/**
 * Data model of the count job's records (see CountReduceComponent), with the bounds of their
 * coordinates, areas and counts.
 */
public class CountRecordModel extends DataModel {

	private final DataModel countDataModel;
	private final Map<String, Object> range;

	public CountRecordModel(DataModel countDataModel, Map<String, Object> range, StemdpParamParser parser) {
		this.countDataModel = countDataModel;
		this.range = range;
	}

	/**
	 * @return the bounds by name, such as "minCountVal"
	 */
	public Map<String, Object> getRange() {
		return range;
	}

	public void createCountOutPutDataModel() {
		fields = new Fields(countDataModel.getFields());
	}
}
