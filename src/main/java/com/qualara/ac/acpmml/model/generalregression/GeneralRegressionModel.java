package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the PMML general regression models: the predictor-to-parameter matrix, which
 * turns a record into the parameter vector x, the coefficients beta per target category, and their
 * covariance matrix.
 */
public abstract class GeneralRegressionModel extends BaseModel {

	/**
	 * The PMML PPMatrix: x_j is the product of its cells, a factor cell 1 when the predictor has
	 * the cell's category and 0 otherwise, a covariate cell the predictor's value to the cell's
	 * power; a parameter without cells is the intercept, 1.
	 */
	public static class PPMatrix {
		private final List<List<double[]>> cells = new ArrayList<List<double[]>>();

		public PPMatrix(int nEffects) {
			for (int i = 0; i < nEffects; i++) {
				cells.add(new ArrayList<double[]>());
			}
		}

		/**
		 * @param parameter the parameter index
		 * @param predictor the predictor's position among the model's predictors
		 * @param value the encoded category of a factor, or the power of a covariate
		 * @param isFactor whether the predictor is a factor
		 */
		public void addCell(int parameter, int predictor, double value, boolean isFactor) {
			cells.get(parameter).add(new double[] { predictor, value, isFactor ? 1.0 : 0.0 });
		}

		public int getNEffects() {
			return cells.size();
		}

		double getX(int parameter, double[] predictors) {
			double x = 1.0;
			for (double[] cell : cells.get(parameter)) {
				double v = predictors[(int) cell[0]];
				x *= cell[2] == 1.0 ? (v == cell[1] ? 1.0 : 0.0) : Math.pow(v, cell[1]);
			}
			return x;
		}
	}

	protected PPMatrix ppMatrix;
	protected PCovMatrix PCovMatrix;
	/** Coefficients per target category (row 0 for one linear predictor), indexed by parameter. */
	protected double[][] betaArray;
	protected int[] indexes_X;
	protected double[] values_X;
	protected EncodedRecord encodedRecord;
	protected HashMap<Integer, HashMap<DataVal, Integer>> factorToCategoryIndicesMap;
	protected Map<Integer, double[][]> contrastMatricesMap;
	protected int parameterCount;
	protected double cutoff = MissingValue.getMissing();

	protected LinkFunctionType linkFuncType = LinkFunctionType.UNKNOWN;
	protected LinkFunctionType cumulativeLinkType;
	protected double linkParameter = MissingValue.getMissing();
	protected DistributionType distributionType;
	protected double distParameter = MissingValue.getMissing();
	protected boolean useOffsetVarialbe = false;
	protected int offsetVariableIndex = -1;
	protected boolean useOffsetValue = false;
	protected double offsetValue;
	protected boolean useTrialsVariable = false;
	protected int trialsVariableIndex = -1;
	protected boolean useTrialsValue = false;
	protected int trialsValue;
	protected int targetReferenceCategory = -1;

	public GeneralRegressionModel(ScoreModel parent) {
		super(parent);
	}

	@Override
	public boolean finishSetup() {
		if (!super.finishSetup()) {
			return false;
		}
		encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
		return true;
	}

	/**
	 * @return the encoded values of the predictors, in predictor order, or null when one is missing
	 */
	protected double[] convertRecordToPredictor(Record inputRecord, boolean isEncoded, double[] encoded) {
		List<Variable> predictorList = getPredictors();
		double[] result = new double[predictorList.size()];
		for (int i = 0; i < result.length; i++) {
			int index = predictorList.get(i).getValueIndex();
			double v = index >= 0 && index < encoded.length ? encoded[index] : MissingValue.getMissing();
			if (MissingValue.isMissing(v)) {
				return null;
			}
			result[i] = v;
		}
		return result;
	}

	/** Fills indexes_X and values_X with the parameter vector x of the predictors. */
	protected boolean getXVector(double[] predictors) {
		for (int j = 0; j < indexes_X.length; j++) {
			indexes_X[j] = j;
			values_X[j] = ppMatrix.getX(j, predictors);
			if (Double.isNaN(values_X[j])) {
				return false;
			}
		}
		return true;
	}

	/** @return sum of x * beta over the given parameters */
	public static double XMultiplyBeta(int[] indexes, double[] values, double[] beta) {
		double result = 0.0;
		for (int i = 0; i < indexes.length; i++) {
			result += values[i] * beta[indexes[i]];
		}
		return result;
	}

	/** @return the highest probability less the second highest; sorts its argument */
	public static double getConfidenceOnIncrease(double[] probs) {
		Arrays.sort(probs);
		return probs.length < 2 ? probs[probs.length - 1] : probs[probs.length - 1] - probs[probs.length - 2];
	}

	protected Record getOutputRecordWihtMissingValue() {
		OutputRecord record = getOutputRecord();
		record.clear();
		return record;
	}

	/** The raw propensity is output with all results of a classification of a flag target. */
	protected boolean outputPropesity() {
		return settings.isOutputAll() && MiningFunction.classification == getFunctionName()
				&& target.getMeasureLevel() == MeasureLevel.Flag;
	}

	@Override
	public ModelType getType() {
		return ModelType.GeneralRegressionModel;
	}

	public PPMatrix getPPMatrix() { return ppMatrix; }
	public void setPPMatrix(PPMatrix ppMatrix) { this.ppMatrix = ppMatrix; }
	public PCovMatrix getPCovMatrix() { return PCovMatrix; }
	public void setPCovMatrix(PCovMatrix matrix) { this.PCovMatrix = matrix; }
	public double[][] getBetaArray() { return betaArray; }
	public void setBetaArray(double[][] betaArray) { this.betaArray = betaArray; }
	public double getCutoff() { return cutoff; }
	public void setCutoff(double cutoff) { this.cutoff = cutoff; }

	public HashMap<Integer, HashMap<DataVal, Integer>> getFactorToCategoryIndicesMap() { return factorToCategoryIndicesMap; }
	public void setFactorToCategoryIndicesMap(HashMap<Integer, HashMap<DataVal, Integer>> map) { factorToCategoryIndicesMap = map; }
	public void setTargetReferenceCategory(int category) { targetReferenceCategory = category; }
	public int getTargetReferenceCategory() { return targetReferenceCategory; }
	public boolean isUseOffsetVariable() { return useOffsetVarialbe; }
	public boolean isUseOffsetVal() { return useOffsetValue; }
	public void setUseOffsetVariable(boolean tag) { useOffsetVarialbe = tag; }
	public void setOffsetVariableIndex(int index) { offsetVariableIndex = index; }
	public int getOffsetVariableIndex() { return offsetVariableIndex; }
	public void setUseOffsetValue(boolean useOffsetValue) { this.useOffsetValue = useOffsetValue; }
	public void setOffsetValue(double offsetValue) { this.offsetValue = offsetValue; }
	public double getOffsetValue() { return offsetValue; }
	public LinkFunctionType getLinkFuncType() { return linkFuncType; }
	public void setLinkFuncType(LinkFunctionType type) { linkFuncType = type; }
	public void setCumulativeLinkFunctonType(LinkFunctionType type) { cumulativeLinkType = type; }
	public LinkFunctionType getCumulativeLinkFunctonType() { return cumulativeLinkType; }
	public void setLinkParameter(double param) { linkParameter = param; }
	public double getLinkParameter() { return linkParameter; }
	public void setTrialsVariableIndex(int index) { trialsVariableIndex = index; }
	public int getTrialsVariableIndex() { return trialsVariableIndex; }
	public void setTrialsValue(int value) { trialsValue = value; }
	public int getTrialsValue() { return trialsValue; }
	public DistributionType getDistributionType() { return distributionType; }
	public void setDistributionType(DistributionType type) { distributionType = type; }
	public void setDistributionParameter(double param) { distParameter = param; }
	public double getDistributionParameter() { return distParameter; }
	public boolean isUseTrialsVariable() { return useTrialsVariable; }
	public void setUseTrialsVariable(boolean useTrialsVariable) { this.useTrialsVariable = useTrialsVariable; }
	public boolean isUseTrialsValue() { return useTrialsValue; }
	public void setUseTrialsValue(boolean useTrialsValue) { this.useTrialsValue = useTrialsValue; }
}
