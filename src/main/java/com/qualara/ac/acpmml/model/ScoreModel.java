package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

/**
 * A model that scores records.
 */
public interface ScoreModel {

	/**
	 * Maps the model's fields onto the input fields.
	 * 
	 * @return false when the input lacks a field the model needs
	 */
	boolean preScore(VarList inputVarList);

	/**
	 * @param inputRecord the record to score
	 * @param isEncoded whether the record holds encoded values
	 * @return the score results
	 */
	Record score(Record inputRecord, boolean isEncoded);

	DataModel getInputDataModel();

	DataModel getOutputDataModel();

	/** @return the input fields followed by the score result fields */
	DataModel getOutputDataModel(DataModel inputDataModel);

	/** @return whether the input fields are kept in the output, given the setting */
	boolean isOutputInputData(boolean outputInputData);

	ModelType getType();

	String getSubType();

	String getAlgorithmName();

	Header getHeader();

	VarList getVarList();

	Variable getTarget();

	ScoreSettings getSettings();
}
