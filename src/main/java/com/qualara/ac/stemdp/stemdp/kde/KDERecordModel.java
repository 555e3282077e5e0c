package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;

import java.util.Map;

/**
 * Data model of the KDE job's records (see KDEReduceComponent), with the bounds of their
 * coordinates and densities.
 */
public class KDERecordModel extends DataModel {

	private final DataModel kdeDataModel;
	private final Map<String, Object> range;

	public KDERecordModel(DataModel kdeDataModel, Map<String, Object> range, StemdpParamParser parser,
			boolean isRegPointData) {
		this.kdeDataModel = kdeDataModel;
		this.range = range;
	}

	/**
	 * @return the bounds by name, such as "minKdeVal"
	 */
	public Map<String, Object> getRange() {
		return range;
	}

	public void createKDEOutPutDataModel() {
		fields = new Fields(kdeDataModel.getFields());
	}
}
