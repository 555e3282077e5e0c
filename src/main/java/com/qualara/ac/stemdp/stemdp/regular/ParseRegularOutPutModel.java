package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.Map;

/**
 * Data model of the regular data with its time index: the input fields followed by an integer
 * time index field.
 */
public class ParseRegularOutPutModel {

	private final DataModel inputDataModel;
	private Map<String, ArrayList<DataVal>> inputFieldsRange;
	private DataModel outputDataModel;

	/**
	 * @param dataModel the input data model
	 * @param timeIndexField name of the new time index field
	 * @throws ACException TIME_INDEX_NAME_NOT_DEFINED without a name, and
	 *         SETTING_DUPLICATED_FIELD_NAME_IN_NEW_TIME_INDEX when the input has a field of that
	 *         name
	 */
	public ParseRegularOutPutModel(DataModel dataModel, String timeIndexField) {
		this.inputDataModel = dataModel;
		if (!StemdpUtils.isValidString(timeIndexField)) {
			throw new ACException(Messages.TIME_INDEX_NAME_NOT_DEFINED);
		}
		if (dataModel.getFields().getField(timeIndexField) != null) {
			throw new ACException(Messages.SETTING_DUPLICATED_FIELD_NAME_IN_NEW_TIME_INDEX, timeIndexField);
		}
		this.outputDataModel = dataModel.withFields(new Field(timeIndexField, Measure.CONTINUOUS, Storage.INT, Role.INPUT));
	}

	/**
	 * @param dataModel the output data model of the regular data job
	 * @param inputFieldsRange the smallest and largest value of each input field
	 */
	public ParseRegularOutPutModel(DataModel dataModel, Map<String, ArrayList<DataVal>> inputFieldsRange) {
		this.inputDataModel = dataModel;
		this.inputFieldsRange = inputFieldsRange;
		this.outputDataModel = dataModel;
	}

	/**
	 * Rebuilds the output model from the input model; the fields of the range table must be in it.
	 */
	public void updateDataModel() {
		for (String name : inputFieldsRange.keySet()) {
			StemdpUtils.fieldIndex(inputDataModel, name);
		}
		outputDataModel = new DataModel(inputDataModel);
	}

	public DataModel getOutputDataModel() {
		return outputDataModel;
	}
}
