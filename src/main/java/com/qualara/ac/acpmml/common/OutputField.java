package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A PMML OutputField: a result of the model, or for a transformedValue the value of the field it
 * refers to.
 */
public class OutputField extends Variable {
	private static final long serialVersionUID = 1L;

	private final ScoreResultType resultFeature;
	private final DataVal category;
	private final boolean finalResult;
	private final Variable reference;

	/**
	 * @param fieldName the name of the output field
	 * @param level its measure level
	 * @param varStorage its storage
	 * @param resultFeature what the field holds
	 * @param category the category of a probability, or null
	 * @param finalResult whether the field is part of the output record
	 * @param reference the field a transformedValue refers to, or null
	 */
	public OutputField(String fieldName, MeasureLevel level, VariableStorage varStorage, ScoreResultType resultFeature,
			DataVal category, boolean finalResult, Variable reference) {
		this.name = fieldName;
		this.mLevel = level;
		this.storage = varStorage;
		this.resultFeature = resultFeature;
		this.category = category;
		this.finalResult = finalResult;
		this.reference = reference;
	}

	public ScoreResultType getResultFeature() {
		return resultFeature;
	}

	public DataVal getCategory() {
		return category;
	}

	public boolean isFinalResult() {
		return finalResult;
	}

	/** @return the value of the referred field in the record */
	public DataVal getValue(Record record) {
		return record.getField(reference.getValueIndex());
	}
}
