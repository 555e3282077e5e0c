/*
 * Holds the state that ensemble scorers share: the encoded input record, the base model outputs
 * and weights, and the positions of the prediction, confidence, standard error and probability
 * fields within a base output. finishSetup runs the superclass setup and then matchIndexes, which
 * reads those positions from getBaseModel's descriptors. It then marks predictors as inputs and
 * builds the encoded record with missing and outlier handling off. Subclasses must override
 * getBaseModel, because the version here throws. The static getPossibleResultDescriptors builds an
 * output descriptor list from the settings.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MiningModel extends BaseModel {

	protected boolean isScorable = false;
	protected EncodedRecord encodedRecord;
	protected double[] predictors;
	protected VarList inputVarList = null;
	protected List<ScoreResultDescriptor> baseModelDescriptors;
	
	/**
	 * Scorers read one output per base model from this list and divide by its size when averaging.
	 */
	protected List<OutputRecord> baseModelOutputs = new ArrayList<OutputRecord>();
	protected List<Double> baseModelWeights = new ArrayList<Double>();
	
	/**
	 * Each of these stays -1 when the base model's descriptors contain no field of that kind.
	 */
	protected int predicateIndex = -1;
	protected int confidenceIndex = -1;
	protected int probabilityIndex = -1;
	protected int stdIndex = -1;
	
	protected String activeModelId = null;
	
	/**
	 * LinkedHashMap keeps descriptor order, which the scorers rely on to pair their probs array
	 * with categories.
	 */
	protected Map<DataVal, Integer> probCatIndexes = new LinkedHashMap<DataVal, Integer>();

	public BaseModel getBaseModel() {	
		throw new ACException(ACMessages.INTERNAL_ERROR);
	}
	
	/**
	 * i is the descriptor's position. For example, descriptors [PredictedValue, Probability(A),
	 * Probability(B)] give predicateIndex 0 and probCatIndexes {A=1, B=2}. A Probability without a
	 * category sets probabilityIndex instead.
	 */
	protected void matchIndexes() {
		int i = 0;
		
		List<ScoreResultDescriptor> descriptors = getBaseModel().getResultDescriptors();
		for (ScoreResultDescriptor desc : descriptors) {
			DataVal catVal = desc.getCategory();
			
			if (desc.getResultType() == ScoreResultType.PredictedValue)
				predicateIndex = i;
			if (desc.getResultType() == ScoreResultType.Confidence)
				confidenceIndex = i;
			if (desc.getResultType() == ScoreResultType.StandardError)
				stdIndex = i;
			if (desc.getResultType() == ScoreResultType.Probability) {
				if (desc.getCategory() != null) {
					probCatIndexes.put(catVal, i);
				} else
					probabilityIndex = i;
			}
			i++;
		}
	
		// Without an overall probability in the base output, counting continues past the base
		// descriptors into desiredDescriptors. With 3 base descriptors and the overall probability
		// second among desired ones, the index is 4. The loop does not break, so the last match
		// wins.
		if (probabilityIndex == -1) {
			for(ScoreResultDescriptor desc:desiredDescriptors) {
				if(desc.getResultType() == ScoreResultType.Probability && desc.getCategory() == null)
					probabilityIndex = i;
				i++;
			}	
		}
	}

	public MiningModel(String modelName, MiningFunction functionName,
			String algorithmName, boolean isScorable, ScoreModel parent) {
		super(parent);
		setModelName(modelName);
		setFunctionName(functionName);
		setAlgorithmName(algorithmName);
		this.isScorable = isScorable;
	}

	public boolean getScorable() {
		return isScorable;
	}

	public void setScorable(boolean isScorable) {
		this.isScorable = isScorable;
	}

	public String toString() {
		return "MiningModel [isScorable=" + isScorable + "]";
	}

	public MultipleModelMethod getMultipleModelMethod() {
		return MultipleModelMethod.unknown;
	}

	/**
	 * Confidence and probability descriptors are added only for a non-continuous target, with one
	 * category descriptor per entry in getCategories.
	 */
	public static List<ScoreResultDescriptor> getPossibleResultDescriptors(MiningModel model) {

		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
		Variable target = model.getTarget();
		
		if (model.getSettings().isOutputPrediction()
				|| model.getSettings().isOutputAll()) {
			result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue,
					target.getName(), target.getStorage()));
		}

		if(!target.isContinuous()) {

			if (model.getSettings().isOutputConfidence()
					|| model.getSettings().isOutputAll()) {
				ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(
						ScoreResultType.Confidence, target.getName(),
						target.getStorage());
				scoreResultDescriptor.setTag("confidence");
				result.add(scoreResultDescriptor);
			}

			if (model.getSettings().isOutputProbability()
					|| model.getSettings().isOutputAll()) {
				result.add(new ScoreResultDescriptor(ScoreResultType.Probability,
						target.getName(), target.getStorage()));
			}

			if (model.getSettings().isOutputProbabilityCategory()
					|| model.getSettings().isOutputAll()) {
				for (int i = 0; i < model.getCategories().length; i++) {
					result.add(new ScoreResultDescriptor(
							ScoreResultType.Probability, target
									.getName(), target.getStorage(),
							model.getCategories()[i]));
				}
			}
		}
		return result;

	}

	/**
	 * The superclass result is ignored, and true is always returned. matchIndexes throws unless a
	 * subclass overrides getBaseModel.
	 */
	public boolean finishSetup() {

		super.finishSetup();
		
		matchIndexes();
		
		for (Variable var : getPossiblePredictors()) {
			var.setRole(VariableRole.Input);
		}

		// Missing and outlier handling is switched off before the encoded record is built over the
		// predictors.
		missingOutlierHandler.setHandleMissing(false).setHandleOutlier(false);
		encodedRecord = new EncodedRecord(getPossiblePredictors(),
				missingOutlierHandler);

		return true;
	}

	public ModelType getType() {
		return ModelType.MiningModel;
	}

	public MiningModelType getMiningModelType() {
		return MiningModelType.unknown;
	}

	public String getMiningModelId() {
		return "MiningModel";
	}

	public String getSubType() {
		return ModelType.MiningModel.toString();
	}
	
	public EncodedRecord getEncodedRecord() {
		return encodedRecord;
	}

	public void setEncodedRecord(EncodedRecord encodedRecord) {
		this.encodedRecord = encodedRecord;
	}

	public int getPredicateIndex() {
		return predicateIndex;
	}

	public int getConfidenceIndex() {
		return confidenceIndex;
	}

	public int getProbabilityIndex() {
		return probabilityIndex;
	}

	public int getStdIndex() {
		return stdIndex;
	}

	public Map<DataVal, Integer> getProbCatIndexes() {
		return probCatIndexes;
	}
	
	public String getActiveModelId() {
		return activeModelId;
	}

	public void setActiveModelId(String activeModelId) {
		this.activeModelId = activeModelId;
	}
}
