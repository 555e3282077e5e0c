/*
 * Scores one record with a generalized linear model. The parent's scoring and predictor conversion
 * fill the sparse X vector (indexes_X/values_X). That vector is multiplied by the single
 * coefficient row betaArray[0], an offset is added, the inverse of the configured link function is
 * applied, and the result is scaled by a trials factor. For classification the result is clamped
 * to [0,1] and split into two category probabilities, whose order depends on targetCategoryTag.
 * finishSetup must succeed before score, because it allocates the X buffers that every score call
 * reuses; the setters hold the configuration score reads on each call.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GeneralizedLinearModel extends GeneralRegressionModel {
	protected LinkFunctionType linkFuncType;

	protected double linkParameter;

	/**
	 * -1 means no trials variable. This index is looked up in varList, whereas offsetVariableIndex
	 * is looked up in the getPredictors() list.
	 */
	protected int trialsVariableIndex = -1;

	protected boolean useTrialsVariable = false;

	protected int trialsValue;

	protected boolean useTrialsValue = false;

	protected DistributionType distributionType;

	protected double distParameter;

	protected int offsetVariableIndex;

	protected boolean useOffsetVariable = false;

	protected double offsetValue;

	protected boolean useOffsetValue = false;

	/**
	 * When false, the inverse-link result is the probability of encoded category 0; when true, it
	 * is the probability of category 1.
	 */
	boolean targetCategoryTag = false;

	/**
	 * -1 means no reference category has been set; score in this class never reads it.
	 */
	int targetReferenceCategory = -1;

	public GeneralizedLinearModel(ScoreModel other) {
		super(other);

		// Both parameters start as the missing marker, so a getter called before its setter
		// returns missing rather than 0.
		distParameter = MissingValue.getMissing();
		linkParameter = MissingValue.getMissing();
	}

	public Record score(Record inputRecord, boolean isEncoded) {
		inputRecord = super.score(inputRecord, isEncoded);

		double[] record = encodedRecord.encode(inputRecord, isEncoded);

		double result = Double.NaN;

		List<Variable> predictorList = getPredictors();

		double[] predictors = convertRecordToPredictor(inputRecord, true,
				record);

		// A null predictor array or a failed X-vector build yields an all-missing output record
		// instead of a partial score.
		if (null == predictors)
			return getOutputRecordWihtMissingValue();

		if (!getXVector(predictors))
			return getOutputRecordWihtMissingValue();

		// The fixed offset value is checked after the offset variable, so when both flags are set
		// the value wins; with neither flag set the offset is 0.
		double offsetTerm = 0.0;
		if (useOffsetVariable) {
			Variable offsetVariable = predictorList.get(offsetVariableIndex);

			int valueIndex = offsetVariable.getValueIndex();

			DataVal offset = inputRecord.getField(valueIndex);
			offsetTerm = ACUtils.doubleValue(offset);
		}
		if (useOffsetValue)
			offsetTerm = offsetValue;

		// The trials factor only applies to the binomial distribution, and a fixed trials value
		// overrides the trials variable. For example, an inverse-link result of 0.25 with 4 trials
		// gives 1.0.
		double trialsFactor = 1.0;
		if (useTrialsVariable && DistributionType.BINOMIAL == getDistributionType()) {
			Variable trialsVariable = varList.getVar(trialsVariableIndex);

			int valueIndex = trialsVariable.getValueIndex();

			DataVal trials = inputRecord.getField(valueIndex);
			trialsFactor = ACUtils.doubleValue(trials);
		}

		if (useTrialsValue && DistributionType.BINOMIAL == getDistributionType()) {
			trialsFactor = trialsValue;
		}

		// Only the negative-binomial link paired with the negative-binomial distribution takes the
		// distribution parameter. The power and odds-power links take linkParameter, and every
		// other link gets 0.0.
		double param = 0.0;
		if (LinkFunctionType.NEG_BINOMIAL == linkFuncType && DistributionType.NEG_BINOMIAL == distributionType)
			param = distParameter;

		if ((LinkFunctionType.ODDS_POWER == linkFuncType || LinkFunctionType.POWER == linkFuncType))
			param = linkParameter;

		// Only the first coefficient row is used, so a single linear predictor drives both
		// regression and two-category classification.
		double y = GeneralRegressionModel.XMultiplyBeta(indexes_X, values_X, betaArray[0]);

		y += offsetTerm;
		// The link function is built anew on each call from the current type and parameter.
		LinkFunction linkfunction = LinkFunctionFactory.createLinkFunction(linkFuncType, param);

		result = linkfunction.getInverseValue(y);

		result *= trialsFactor;

		double[] probabilities = new double[2];
		int predictedCategoryIndex = 0;

		MiningFunction function = getFunctionName();

		if (MiningFunction.classification == function) {
			// Clamping keeps values that fall outside [0,1] valid as probabilities, for example
			// 1.8 after trials scaling becomes 1.0.
			if (result < 0.0)
				result = 0.0;

			if (result > 1.0)
				result = 1.0;

			if (!targetCategoryTag) {
				probabilities[0] = result;
				probabilities[1] = 1.0 - result;
			} else {
				probabilities[1] = result;
				probabilities[0] = 1.0 - result;
			}

		}

		// Ties, such as 0.5/0.5, pick index 0. For regression both entries stay 0, so the index
		// stays 0 and is unused.
		if (probabilities[1] > probabilities[0])
			predictedCategoryIndex = 1;

		OutputRecord outputRecord = getOutputRecord();

		int index = 0;
		DataVal predictedVal = null;
		// Classification decodes the winning index through the target encoder; regression emits
		// the scaled inverse-link value as a real.
		if (MiningFunction.classification == function)
			predictedVal = target.getEncoder().decode(predictedCategoryIndex);
		else
			predictedVal = new RealVal(result);

		Output output = getOutput();
		// With an Output section, each field's value is stored in outputFieldRecord at its
		// position. Value indexes are assigned consecutively from the input field count, and only
		// final-result fields are copied, in order, into the returned record. Any result feature
		// other than PredictedValue or transformedValue throws an internal error.
		if (null != output) {
			this.output.setInputRecode(inputRecord);
			int size = this.output.size();
			ScoreRecord outputFieldRecord = this.output.getOutputFieldsRecord();

			int i;
			int valIndex = inputRecord.getNumFields();
			DataVal fieldValue = null;
			ScoreResultType feature = null;
			OutputField outputField = null;
			for (i = 0; i < size; i++) {
				outputField = (OutputField) this.output.getVar(i);

				feature = outputField.getResultFeature();

				switch (feature) {
				case PredictedValue:
					fieldValue = predictedVal;
					break;
				case transformedValue: {
					Record tempRecord = inputRecord;
					// Transformed values for a nested reference are evaluated against the chained
					// record instead of the input record.
					if (this.output.isNestedReference())
						tempRecord = this.output.getChainedRecord();

					fieldValue = outputField.getValue(tempRecord);
				}
					break;
				default:
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}

				outputFieldRecord.setField(i, fieldValue);
				outputField.setValueIndex(valIndex++);

				if (outputField.isFinalResult()) {
					outputRecord.setField(index++, fieldValue);
				}
			}
		} else {
			// Without an Output section, fields are written in a fixed order: prediction,
			// confidence, probability, both category probabilities, standard error, propensity.
			// Only the requested fields are written, and each one advances index.
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				outputRecord.setField(index++, predictedVal);
			}

			if ((settings.isOutputConfidence() || settings.isOutputAll()) && MiningFunction.classification == function) {
				double confidence = probabilities[predictedCategoryIndex];
				if (settings.getConfidencePolicy() == ConfidencePolicy.onIncrease) {
					// getConfidenceOnIncrease receives a copy, so probabilities stays unchanged
					// for the fields written after it.
					double[] probs = Arrays.copyOf(probabilities, probabilities.length);
					confidence = getConfidenceOnIncrease(probs);
				}
				outputRecord.setField(index++, confidence);
			}

			if ((settings.isOutputProbability() || settings.isOutputAll()) && MiningFunction.classification == function) {
				double probability = probabilities[predictedCategoryIndex];

				outputRecord.setField(index++, probability);
			}

			if ((settings.isOutputProbabilityCategory() || settings.isOutputAll()) && MiningFunction.classification == function) {
				outputRecord.setField(index++, probabilities[0]);
				outputRecord.setField(index++, probabilities[1]);
			}

			// X entries whose coefficient is exactly 0 are zeroed so those effects add nothing to
			// the variance below. This runs after the prediction, so it does not change result.
			for (int i = 0; i < indexes_X.length; i++) {
				if (0.0 == betaArray[0][indexes_X[i]]) {
					values_X[i] = 0.0;
				}
			}

			if ((settings.isOutputStandardDeviation() || settings.isOutputAll()) && MiningFunction.regression == getFunctionName() && null != PCovMatrix) {
				// The standard error is the square root of x'Vx over the nonzero X entries; a
				// negative quadratic form is clamped to 0 so sqrt never yields NaN.
				double standardError = PCovMatrix.computeVSV(indexes_X, values_X);
				standardError = (standardError < 0.0) ? 0.0 : standardError;
				standardError = Math.sqrt(standardError);

				outputRecord.setField(index++, standardError);
			}

			if (outputPropesity()) {
				// Propensity is the probability of the encoder's true value. For example, if
				// category 0 is predicted with 0.7 and the true value encodes to 1, 0.3 is
				// written.
				Encoder targetEncoder = target.getEncoder();
				DataVal trueValue = targetEncoder.getTrueValue();
				double propensity = probabilities[predictedCategoryIndex];
				// This cast requires a categorical target encoder and throws ClassCastException
				// otherwise.
				CategoricalEncoder categoricalEndoer = (CategoricalEncoder) targetEncoder;
				int trueValueIndex = (int) categoricalEndoer.encodeConst(trueValue);
				if (trueValueIndex != predictedCategoryIndex)
					propensity = 1.0 - propensity;

				outputRecord.setField(index++, propensity);
			}

		}
		return outputRecord;
	}

	/**
	 * Descriptors are built only when the parent returns none. Their order matches the fields
	 * written by score. The category loop covers every encoder category, while score writes
	 * exactly two.
	 */
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		// A non-null list from the parent is returned unchanged.
		List<ScoreResultDescriptor> descriptors = super.getPossibleResultDescriptors();
		if (null == descriptors) {
			descriptors = new ArrayList<ScoreResultDescriptor>();

			Encoder targetEncoder = target.getEncoder();
			VariableStorage targetStorage = target.getStorage();

			ScoreResultDescriptor des;
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				MiningFunction function = getFunctionName();
				// Regression predictions are declared Real whatever the target storage, matching
				// the RealVal that score writes.
				if (function == MiningFunction.regression)
					des = new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), VariableStorage.Real);
				else
					des = new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), targetStorage);
				descriptors.add(des);
			}

			MiningFunction function = getFunctionName();
			if ((settings.isOutputConfidence() || settings.isOutputAll()) && MiningFunction.classification == function) {
				des = new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(), targetStorage);
				descriptors.add(des);
			}

			if ((settings.isOutputProbability() || settings.isOutputAll()) && MiningFunction.classification == function) {
				String targetName = target.getName();
				des = new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage);
				des.setLabel("Predicted Probability");
				descriptors.add(des);
			}

			if ((settings.isOutputProbabilityCategory() || settings.isOutputAll()) && MiningFunction.classification == function) {
				String targetName = target.getName();
				int count = targetEncoder.getNumOfCategories();
				for (int i = 0; i < count; i++) {
					des = new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage,
							targetEncoder.decode(i));
					descriptors.add(des);
				}
			}

			// Same condition as in score, so a standard-error descriptor exists exactly when that
			// field is written.
			if ((settings.isOutputStandardDeviation() || settings.isOutputAll()) && MiningFunction.regression == getFunctionName() && null != PCovMatrix) {
				des = new ScoreResultDescriptor(ScoreResultType.StandardError, target.getName(), VariableStorage.Real);
				des.setTag("stddev");
				descriptors.add(des);
			}

			if (outputPropesity()) {
				des = new ScoreResultDescriptor(ScoreResultType.Propensity, target.getName(), targetStorage);
				des.setTag("rawpropensity");
				descriptors.add(des);
			}
		}

		return descriptors;
	}

	@Override
	public boolean finishSetup() {
		// The buffer size equals the number of effects in the parameter matrix, which bounds how
		// many X entries getXVector can fill.
		if (super.finishSetup()) {
			int size = getPPMatrix().getNEffects();

			indexes_X = new int[size];
			values_X = new double[size];
			return true;
		}

		return false;
	}

	@Override
	public HashMap<Integer, HashMap<DataVal, Integer>> getFactorToCategoryIndicesMap() {
		return factorToCategoryIndicesMap;
	}

	@Override
	public void setFactorToCategoryIndicesMap(HashMap<Integer, HashMap<DataVal, Integer>> map) {
		factorToCategoryIndicesMap = map;
	}

	public ModelType getType() {
		return ModelType.GeneralRegressionModel;
	}

	public boolean isTargetCategoryTag() {
		return targetCategoryTag;
	}

	public void setTargetCategoryTag(boolean targetCategoryTag) {
		this.targetCategoryTag = targetCategoryTag;
	}

	@Override
	public void setTargetReferenceCategory(int category) {
		this.targetReferenceCategory = category;
	}

	@Override
	public int getTargetReferenceCategory() {
		return targetReferenceCategory;
	}

	@Override
	public boolean isUseOffsetVariable() {
		return useOffsetVariable;
	}

	@Override
	public boolean isUseOffsetVal() {
		return useOffsetValue;
	}

	@Override
	public void setUseOffsetVariable(boolean tag) {
		useOffsetVariable = tag;
	}

	@Override
	public void setOffsetVariableIndex(int index) {
		offsetVariableIndex = index;
	}

	@Override
	public int getOffsetVariableIndex() {
		return offsetVariableIndex;
	}

	@Override
	public void setUseOffsetValue(boolean useOffsetValue) {
		this.useOffsetValue = useOffsetValue;
	}

	@Override
	public void setOffsetValue(double offsetValue) {
		this.offsetValue = offsetValue;
	}

	@Override
	public double getOffsetValue() {
		return offsetValue;
	}

	@Override
	public LinkFunctionType getLinkFuncType() {
		return linkFuncType;
	}

	@Override
	public void setLinkFuncType(LinkFunctionType type) {
		this.linkFuncType = type;
	}

	@Override
	public void setLinkParameter(double param) {
		this.linkParameter = param;
	}

	@Override
	public double getLinkParameter() {
		return linkParameter;
	}

	@Override
	public void setTrialsVariableIndex(int index) {
		trialsVariableIndex = index;
	}

	@Override
	public int getTrialsVariableIndex() {
		return trialsVariableIndex;
	}

	@Override
	public void setTrialsValue(int value) {
		trialsValue = value;
	}

	@Override
	public int getTrialsValue() {
		return trialsValue;
	}

	@Override
	public DistributionType getDistributionType() {
		return distributionType;
	}

	@Override
	public void setDistributionType(DistributionType type) {
		distributionType = type;
	}

	@Override
	public void setDistributionParameter(double param) {
		distParameter = param;
	}

	@Override
	public double getDistributionParameter() {
		return distParameter;
	}

	@Override
	public boolean isUseTrialsVariable() {
		return useTrialsVariable;
	}

	@Override
	public void setUseTrialsVariable(boolean useTrialsVariable) {
		this.useTrialsVariable = useTrialsVariable;
	}

	@Override
	public boolean isUseTrialsValue() {
		return useTrialsValue;
	}

	@Override
	public void setUseTrialsValue(boolean useTrialsValue) {
		this.useTrialsValue = useTrialsValue;
	}

	@Override
	public String getSubType() {
		return "GZLR";
	}
}
