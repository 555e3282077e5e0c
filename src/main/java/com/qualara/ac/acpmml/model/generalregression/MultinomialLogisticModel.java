/*
 * Scores a multinomial logistic regression. The shared sparse X vector gives one linear predictor
 * per target category; the category whose coefficient row is null acts as the reference with
 * predictor 0, and the largest predictor is taken as the prediction. Softmax probabilities are
 * computed only when a probability or confidence output, or a target reference category, needs
 * them. With a reference category and a non-missing cutoff, the prediction is instead decided by
 * comparing that category's probability to the cutoff. finishSetup allocates the X, y and
 * probability arrays that score reuses, so it must succeed first.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class MultinomialLogisticModel extends MultinomialModel {
	private static final Logger LOGGER = Logger.getLogger(MultinomialLogisticModel.class);

	/**
	 * 1023·ln 2 is about 709.1, just under the largest argument for which Math.exp stays finite in
	 * a double.
	 */
	public final static double MaxExpArg = 1023.0 * Math.log(2);

	public static String subType_MLR = "MLR";

	public static String subType_BLR = "BLR";

	public static String strXContrastLogistic = "x-contrastLogistic";

	public MultinomialLogisticModel(ScoreModel other) {
		super(other);
	}

	public Record score(Record inputRecord, boolean isEncoded) {
		int targetCategoryCount = getTargetCategoryCount();

		inputRecord = super.score(inputRecord, isEncoded);
		double[] record = encodedRecord.encode(inputRecord, isEncoded);
		double[] predictors = convertRecordToPredictor(inputRecord, true,
				record);
		if (null == predictors)
			return getOutputRecordWihtMissingValue();

		if (!getXVector(predictors))
			return getOutputRecordWihtMissingValue();

		// k records the category with no coefficient row; its predictor is set to 0 after the
		// loop.
		int k = -1;
		for (int j = 0; j < targetCategoryCount; j++) {
			if (null == betaArray[j]) {
				k = j;
			} else {
				y[j] = GeneralRegressionModel
						.XMultiplyBeta(indexes_X, values_X, betaArray[j]);
			}
		}

		if (k != -1)
			y[k] = 0.0;

		int fieldIndex = 0;
		OutputRecord outputRecord = getOutputRecord();

		// Argmax over the linear predictors; ties keep the lower category index.
		int encodedPredictedValue = 0;
		double max = y[0];
		for (int j = 1; j < targetCategoryCount; j++) {
			if (max < y[j]) {
				max = y[j];
				encodedPredictedValue = j;
			}
		}

		Variable target = getTarget();
		Encoder targetEncoder = target.getEncoder();
		DataVal predicted = targetEncoder.decode(encodedPredictedValue);

		if (settings.isOutputProbabilityCategory()
				|| settings.isOutputConfidence() || settings.isOutputAll()
				|| settings.isOutputProbability() || getTargetReferenceCategory() != -1) {
			double ssum = 0.0;

			double[] expValues = new double[targetCategoryCount];
			// shift the linear predictors so that exp() cannot overflow or make every term 0
			if (max > MaxExpArg || max < -MaxExpArg) {
				// Subtracting the max leaves the probabilities unchanged, since softmax is
				// shift-invariant. For example, y = {800, 795} becomes {0, -5}, giving about 0.993
				// and 0.007.
				for (int i = 0; i < targetCategoryCount; i++) {
					y[i] -= max;
				}
			}

			for (int i = 0; i < targetCategoryCount; i++) {
				// The maximum term is never below -MaxExpArg, so its exponential is positive and
				// ssum can never be 0.
				if (y[i] < -MaxExpArg)
					expValues[i] = 0.0;
				else
					expValues[i] = Math.exp(y[i]);
				ssum += expValues[i];
			}

			for (int i = 0; i < targetCategoryCount; i++) {
				probability[i] = expValues[i] / ssum;
			}

		}

		int targetRef = getTargetReferenceCategory();
		// With a non-missing cutoff, the reference category is predicted if its probability
		// exceeds the cutoff; otherwise category 0 is chosen, or 1 when the reference is 0. For
		// example, reference 1, cutoff 0.5 and probability 0.4 predict category 0.
		if (targetRef != -1) {
			double targetProbability = probability[targetRef];

			double cutoff = getCutoff();
			if (!MissingValue.isMissing(cutoff)) {
				if (targetProbability > cutoff) {
					predicted = targetEncoder.decode(targetRef);
					encodedPredictedValue = targetRef;
				} else {
					if (0 == targetRef) {
						encodedPredictedValue = 1;
					} else {
						encodedPredictedValue = 0;
					}

					predicted = targetEncoder.decode(encodedPredictedValue);
				}
			}
		}

		if (settings.isOutputPrediction() || settings.isOutputAll()) {
			outputRecord.setField(fieldIndex++, predicted);
		}

		if (settings.isOutputConfidence() || settings.isOutputAll()) {
			// Confidence follows the prediction, including a prediction changed by the cutoff
			// rule.
			double confidence = probability[encodedPredictedValue];
			if (settings.getConfidencePolicy() == ConfidencePolicy.onIncrease) {
				double[] probs = Arrays.copyOf(probability, probability.length);
				confidence = getConfidenceOnIncrease(probs);
			}
			outputRecord.setField(fieldIndex++, confidence);
		}

		if (settings.isOutputProbability() || settings.isOutputAll()) {
			double probability = this.probability[encodedPredictedValue];

			outputRecord.setField(fieldIndex++, probability);
		}

		if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
			// One probability per category in encoded order, matching the descriptors built by the
			// category loop in getPossibleResultDescriptors.
			for (int i = 0; i < targetCategoryCount; i++) {
				outputRecord.setField(fieldIndex++, probability[i]);
			}
		}

		return outputRecord;
	}

	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		// Descriptors are built fresh without consulting the parent, in the same order score
		// writes its fields.
		List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();

		String targetName = target.getName();
		VariableStorage targetStorage = target.getStorage();
		Encoder targetEncoder = target.getEncoder();

		if (settings.isOutputPrediction() || settings.isOutputAll()) {
			descriptors.add(new ScoreResultDescriptor(
					ScoreResultType.PredictedValue, targetName, targetStorage));
		}

		if (settings.isOutputConfidence() || settings.isOutputAll()) {
			ScoreResultDescriptor des = new ScoreResultDescriptor(
					ScoreResultType.Confidence, targetName, targetStorage);
			des.setTag("confidence");

			descriptors.add(des);
		}

		if (settings.isOutputProbability() || settings.isOutputAll()) {
			ScoreResultDescriptor des = new ScoreResultDescriptor(
					ScoreResultType.Probability, targetName, targetStorage);
			des.setLabel("Predicted Probability");

			descriptors.add(des);
		}

		if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
			int targetCategoryCount = getTargetCategoryCount();
			for (int i = 0; i < targetCategoryCount; i++) {
				DataVal dv = targetEncoder.decode(i);
				descriptors.add(new ScoreResultDescriptor(
						ScoreResultType.Probability, targetName, targetStorage,
						dv));
			}
		}

		return descriptors;
	}

	@Override
	public boolean finishSetup() {
		if (super.finishSetup()) {
			int size = -1;
			// With contrast matrices the X buffers hold parameterCount entries; otherwise they
			// hold one entry per effect in the parameter matrix.
			if (null != contrastMatricesMap)
				size = parameterCount;
			else
				size = getPPMatrix().getNEffects();

			indexes_X = new int[size];
			values_X = new double[size];

			int targetCategoryCount = getTargetCategoryCount();

			probability = new double[targetCategoryCount];

			y = new double[targetCategoryCount];
			return true;
		}

		return false;
	}

	public int getTargetCategoryCount() {
		int targetCategoryCount = 0;

		Encoder targetEncoder = getTarget().getEncoder();

		// Without a value list, the count is one more than the encoder's category count.
		if (targetEncoder.hasValueList())
			targetCategoryCount = targetEncoder.getNumOfCategories();
		else
			targetCategoryCount = targetEncoder.getNumOfCategories() + 1;

		return targetCategoryCount;
	}

	@Override
	public String getSubType() {
		String subType = subType_MLR;
		String modelName = getModelName();
		// The binary subtype is reported only when the model name equals strXContrastLogistic
		// exactly; a null name gives the multinomial subtype.
		if (null != modelName && modelName.equals(strXContrastLogistic))
			subType = subType_BLR;

		return subType;
	}
}
