package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The regression of a PPM model. A record whose time lies more than the settings' future time
 * steps after the model's last time gets no prediction; each prediction gets the lower and upper
 * bounds of its prediction interval at the settings' confidence level, prediction -/+ z times the
 * root of the mean squared error plus x'Cx, C the covariance of the coefficients, intercept first.
 */
public class PPMModel extends RegressionModel {

	private static final NormalDistribution STANDARD_NORMAL = new NormalDistribution(0.0, 1.0);

	private Variable timeField;
	private double lastTime;
	private double meanSquaredError;
	private double[] covariance;

	public PPMModel(ScoreModel parent) {
		super(parent);
	}

	/** Sets the time field and its last time, the mean squared error and the coefficient covariance. */
	public void setPPM(Variable timeField, double lastTime, double meanSquaredError, double[] covariance) {
		this.timeField = timeField;
		this.lastTime = lastTime;
		this.meanSquaredError = meanSquaredError;
		this.covariance = covariance;
	}

	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
		if (!result.isEmpty() && result.get(0).getResultType() == ScoreResultType.PredictedValue) {
			result.add(new ScoreResultDescriptor(ScoreResultType.LowerBound, target.getName(), VariableStorage.Real));
			result.add(new ScoreResultDescriptor(ScoreResultType.UpperBound, target.getName(), VariableStorage.Real));
		}
		return result;
	}

	@Override
	public boolean preScore(VarList inputVarList) {
		if (inputVarList != null) {
			timeField.setValueIndex(inputVarList.indexOf(timeField.getName()));
		}
		return super.preScore(inputVarList);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		OutputRecord record = (OutputRecord) super.score(inputRecord, isEncoded);
		double time = ScoreUtils.doubleValue(inputRecord.getField(timeField.getValueIndex()));
		if (time - lastTime > settings.getFutureTimeSteps()) {
			record.clear();
			return record;
		}
		if (record.contains(ScoreResultType.UpperBound)) {
			int last = record.getResultDescriptors().size() - 1;
			List<Variable> inputs = getPredictors();
			double[] x = new double[inputs.size() + 1];
			x[0] = 1.0;
			for (int i = 1; i < x.length; i++) {
				x[i] = ScoreUtils.doubleValue(inputRecord.getField(inputs.get(i - 1).getValueIndex()));
			}
			double variance = meanSquaredError;
			for (int i = 0; covariance.length == x.length * x.length && i < x.length; i++) {
				for (int j = 0; j < x.length; j++) {
					variance += x[i] * covariance[i * x.length + j] * x[j];
				}
			}
			double half = STANDARD_NORMAL.inverseCumulativeProbability(1 - settings.getConfidenceLevel() / 2)
					* Math.sqrt(variance);
			double predicted = ScoreUtils.doubleValue(record.getPrediction());
			record.setField(last - 1, predicted - half);
			record.setField(last, predicted + half);
		}
		return record;
	}
}
