/*
 * Wraps a list of embedded models and hands scoring to them, after copying the variable list,
 * transformations and targets from another MiningModel. score encodes the input and then branches.
 * A single model scores the record directly. A model chain feeds each model a ChainedRecord that
 * already holds the earlier models' outputs. Any other method scores every model on the same input
 * and merges their fields by descriptor index. Callers must call setEmbeddedModels before
 * finishSetup, and preScore before score, because scoreModelSelect reuses the stored inputVarList.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.ResultFields;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

public class EmbeddedMiningModel extends MiningModel {

	/**
	 * Stays null until setEmbeddedModels is called. finishSetup iterates this field without a null
	 * check.
	 */
	private EmbeddedModels embeddedModels = null;
	
	/**
	 * MiningModel.matchIndexes reads this first model's descriptors to find where prediction,
	 * confidence and probability fields sit in a base output.
	 */
	@Override
	public BaseModel getBaseModel() {
		return getEmbeddedModels().get(0);
	}	
	
	/**
	 * The model name is empty, and embedded models are not taken from the source model, so they
	 * must be set separately.
	 */
	public EmbeddedMiningModel(MiningModel model) {
		super("", model.getFunctionName(), model.getAlgorithmName(), model
				.getScorable(), model.getParent());

		this.varList = model.getVarList();
		this.transDict = model.getTransformations();
		this.parsingTransDict = model.getParsingTransformations();
		this.localTransDict = model.getLocalTransformations();
		this.target = model.getTarget();
		this.targets = model.getTargets();

	}

	public String toString() {
		return "EmbeddedMiningModel [embeddedModels=" + "" + ", isScorable="
				+ isScorable + "]";
	}

	/**
	 * The first non-null list returned by a model becomes the result, and each later non-null list
	 * is appended to it with addAll. The method returns null only if every model returns null.
	 */
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {

		List<ScoreResultDescriptor> descriptors = null;

		if (getEmbeddedModels().getMultipleModelMethod() == MultipleModelMethod.modelChain) {
			for (BaseModel baseModel : getEmbeddedModels()) {
				if (descriptors == null)
					descriptors = baseModel.getResultDescriptors();
				else {
					List<ScoreResultDescriptor> d = baseModel
							.getResultDescriptors();
					if (d != null)
						descriptors.addAll(d);
				}
			}
		} else
			for (BaseModel baseModel : getEmbeddedModels()) {
				if (descriptors == null)
					descriptors = baseModel.getResultDescriptors();
				else {
					List<ScoreResultDescriptor> d = baseModel
							.getResultDescriptors();
					if (d != null)
						descriptors.addAll(d);
				}
			}

		return descriptors;
	}

	public Record score(Record inputRecord, boolean isEncoded) {

		// The record returned by the superclass replaces the input for encoding and for every
		// embedded model.
		inputRecord = super.score(inputRecord, isEncoded);

		encodedRecord.encode(inputRecord, isEncoded);

		if (getEmbeddedModels() != null) {
			// A lone model's own output record is returned as is, without remapping through
			// desiredDescriptors.
			if (getEmbeddedModels().size() == 1) {
				BaseModel baseModel = getEmbeddedModels().get(0);
				return baseModel.score(inputRecord, isEncoded);
			} else {
				MultipleModelMethod multipleModelMethod = getEmbeddedModels()
						.getMultipleModelMethod();

				switch (multipleModelMethod) {
				case modelChain:
					return scoreModelChain(inputRecord, getEmbeddedModels(),
							isEncoded);
				default:
					return scoreModelSelect(inputRecord, getEmbeddedModels(),
							isEncoded);
				}
			}
		}
		
		// Reached only when no embedded models were set.
		throw new ACException(ACMessages.INTERNAL_ERROR);

	}

	private OutputRecord scoreModelChain(Record inputRecord,
			EmbeddedModels embeddedModels, boolean isEncoded) {
		OutputRecord record = getOutputRecord();
		List<BaseModel> models = embeddedModels.getEmbeddedModels();
		ChainedRecord chainedRecord = new ChainedRecord(inputRecord);

		for (BaseModel model : models) {

			OutputRecord modelOutputRecord = (OutputRecord) model.score(
					chainedRecord, isEncoded);
			// index is the field count before this model's output is appended, so its result
			// fields take the next positions. For example, with 5 input fields and 3 results, they
			// become fields 5 to 7, where later models in the chain can read them.
			int index = chainedRecord.getNumFields();
			chainedRecord.addRecord(modelOutputRecord);

			ResultFields resultFields = model.getResultFields();
			if (resultFields != null) {
				for (Variable field : model.getResultFields()) {
					field.setValueIndex(index++);
				}
			}
		}
		// Descriptor indexes count from the end of the original input, so the input's field count
		// is added to reach the chained position.
		for (ScoreResultDescriptor d : desiredDescriptors) {
			DataVal val = chainedRecord.getField(d.getIndex()
					+ inputRecord.getNumFields());
			record.setField(d.getIndex(), val);
		}
		return record;
	}

	private OutputRecord scoreModelSelect(Record inputRecord,
			EmbeddedModels embeddedModels, boolean isEncoded) {
		OutputRecord record = getOutputRecord();
		List<BaseModel> models = embeddedModels.getEmbeddedModels();

		for (ScoreModel model : models) {
			// Every model is prescored on every record using the list stored by preScore.
			model.preScore(inputVarList);
			OutputRecord modelOutputRecord = (OutputRecord) model.score(
					inputRecord, isEncoded);
			int i = 0;
			// Field i of the model's output goes to that descriptor's index. When two models share
			// an index, the later model overwrites the earlier one.
			for (ScoreResultDescriptor d : modelOutputRecord
					.getResultDescriptors()) {
				DataVal val = modelOutputRecord.getField(i);
				record.setField(d.getIndex(), val);
				i++;
			}
		}
		return record;
	}

	@Override
	public boolean finishSetup() {

		// Asks each embedded model for its descriptors before the superclass setup reads the first
		// model's descriptors in matchIndexes. The returned lists are discarded.
		for (BaseModel model : embeddedModels) {
			model.getResultDescriptors();

		}
		return super.finishSetup();
	}
	
	@Override
	public ModelType getType() {
		return ModelType.MiningModel;
	}

	@Override
	public MiningModelType getMiningModelType() {
		return MiningModelType.embeddedModel;
	}

	@Override
	public String getSubType() {

		// Any method other than chaining reports the first embedded model's type.
		if (getEmbeddedModels().getMultipleModelMethod() != MultipleModelMethod.modelChain) {
			BaseModel baseModel = getEmbeddedModels().get(0);
			return baseModel.getType().toString();
		}
		return ModelType.MiningModel.toString();
	}

	@Override
	public boolean preScore(VarList inputVarList) {
		
		// Stored before the superclass check, so it is kept even when preScore returns false.
		// Prescoring stops at the first embedded model that fails.
		this.inputVarList = inputVarList;
		
		if(super.preScore(inputVarList)) {
			
			EmbeddedModels models = getEmbeddedModels();
			if(null != models)
				for(BaseModel model : models)
					if(!model.preScore(inputVarList))
						return false;			
			return true;
		}		
		return false;
	}
	
	public EmbeddedModels getEmbeddedModels() {
		return embeddedModels;
	}

	public void setEmbeddedModels(EmbeddedModels embeddedModels) {
		this.embeddedModels = embeddedModels;
	}
	
	@Override
	public EncodedRecord getEncodedRecord() {
		return encodedRecord;
	}

	@Override
	public void setEncodedRecord(EncodedRecord encodedRecord) {
		this.encodedRecord = encodedRecord;
	}

}
