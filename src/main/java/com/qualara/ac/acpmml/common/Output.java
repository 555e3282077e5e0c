package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML Output section. Its fields' values of the current record are kept in a record that
 * follows the input record, so that transformed values may refer to earlier output fields.
 */
public class Output {

	private final List<OutputField> fields = new ArrayList<OutputField>();
	private ScoreRecord outputFieldsRecord;
	private ChainedRecord chainedRecord;
	private boolean nestedReference = false;

	public void addField(OutputField field) {
		fields.add(field);
		outputFieldsRecord = new ScoreRecord(fields.size());
	}

	public int size() {
		return fields.size();
	}

	public Variable getVar(int index) {
		return fields.get(index);
	}

	/** @return the fields with the given feature */
	public List<OutputField> getFieldsByResultFeature(ScoreResultType feature) {
		List<OutputField> result = new ArrayList<OutputField>();
		for (OutputField f : fields) {
			if (f.getResultFeature() == feature) {
				result.add(f);
			}
		}
		return result;
	}

	/** Sets the input record of the current scoring. */
	public void setInputRecode(Record inputRecord) {
		chainedRecord = new ChainedRecord(inputRecord);
		chainedRecord.addRecord(outputFieldsRecord);
	}

	public ScoreRecord getOutputFieldsRecord() {
		return outputFieldsRecord;
	}

	/** @return the input record followed by the output fields' values */
	public ChainedRecord getChainedRecord() {
		return chainedRecord;
	}

	/** @return whether a transformed value refers to another output field */
	public boolean isNestedReference() {
		return nestedReference;
	}

	public void setNestedReference(boolean nestedReference) {
		this.nestedReference = nestedReference;
	}

	/** @return one descriptor per final output field, for the given target */
	public List<ScoreResultDescriptor> getResultDescriptors(Variable target) {
		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
		for (OutputField f : fields) {
			if (f.isFinalResult()) {
				String targetName = target != null ? target.getName() : f.getName();
				result.add(f.getCategory() == null
						? new ScoreResultDescriptor(f.getResultFeature(), targetName, f.getStorage())
						: new ScoreResultDescriptor(f.getResultFeature(), targetName, f.getStorage(), f.getCategory()));
			}
		}
		return result;
	}

	/** @return the final output fields */
	public ResultFields getResultFields() {
		ResultFields result = new ResultFields();
		for (OutputField f : fields) {
			if (f.isFinalResult()) {
				result.add(f);
			}
		}
		return result;
	}
}
