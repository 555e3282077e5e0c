package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for PMML Regression
 * 
 */
public class RegressionModel extends GeneralRegressionModel {
	/**
	 * Constructor of <code>RegressionModel</code>
	 * @param GRModel the model this <code>RegressionModel</code> is constructed from
	 * @see GeneralRegressionModel
	 */
	public RegressionModel(ScoreModel GRModel) {
		super(GRModel);
	}
	
	/**
	 * Calculate predicted values
	 * @param inputRecord the record used to predict
	 * @param isEncoded whether the input record is already encoded
	 * @return the calculated values according to its predictor list.
	 * @see com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel#score score
	 */
	@Override
	public Record score(Record inputRecord, boolean isEncoded){
		//encode data fields before using
		//data are captured in var encodedRecord
		inputRecord = super.score(inputRecord, isEncoded);
		// Must follow the superclass score, which fills encodedRecord.
		double[] record = encodedRecord.encode(inputRecord, isEncoded);
		OutputRecord outputRecord = getOutputRecord();
		double[] predictors = convertRecordToPredictor(inputRecord, true, record);
		if(null == predictors){
			// Missing predictors make every output missing instead of a partial prediction.
			return getOutputRecordWihtMissingValue();
		}
		//construct x vector.
		if(!getXVector(predictors)){
			//fail to construct x vector, all missing value
			return getOutputRecordWihtMissingValue();
		}
		double result = Double.NaN;
		// The prediction is taken before the loop below changes values_X, so zeroing x values
		// cannot affect it.
		result = XMultiplyBeta(indexes_X, values_X, betaArray[0]);
		// The result goes through its string form so the output DataVal matches the target's
		// storage type.
		DataVal predictedVal = ScoreUtils.makeDataValFromString(target.getStorage(), Double.toString(result));
		
		//zero the x values whose beta is 0
		for(int i = 0; i < indexes_X.length; i ++){
			// x values whose coefficient is exactly 0 are cleared so those effects add nothing to
			// the variance x'Vx.
			if(0.0d == betaArray[0][indexes_X[i]]){
				values_X[i] = 0.0d;
			}
		}		

		//calculate standardError

		double standardError = 0.0d;
		// A standard error is only computed for the regression mining function. Otherwise it stays
		// 0.
		if (MiningFunction.regression == getFunctionName() ) {
			if(null != PCovMatrix) {
				standardError = PCovMatrix.computeVSV(indexes_X, values_X);
				// A slightly negative quadratic form from rounding is clamped to 0 so sqrt does
				// not return NaN.
				standardError = (standardError < 0) ? 0.0d : standardError;
				standardError = Math.sqrt(standardError);
			} else {
				// With no covariance matrix the standard error is reported as NaN rather than 0.
				standardError = Double.NaN;
			}
		} 

		//put result to outputRecord
		if(outputRecord.contains(ScoreResultType.PredictedValue)){
			outputRecord.setPrediction(predictedVal);
		}
		if(outputRecord.contains(ScoreResultType.StandardError)) {
			outputRecord.setStdDev(standardError);
		}
		return outputRecord;
	}	
	
	/**
	 * Get the <code>ScoreResultDescriptor</code>s that this model will output
	 * @return the <code>ScoreResultDescriptor</code>s that this model will output
	 * @see ScoreResultDescriptor
	 */
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
		if (result != null) {
			List<ScoreResultDescriptor> possibleResultDescriptors = new ArrayList<ScoreResultDescriptor>();
			for (ScoreResultDescriptor descriptor : result) {
				ScoreResultType type = descriptor.getResultType();
				//just add PREDICT or STDDEV to output descriptors
				if ((type == ScoreResultType.PredictedValue) || (type == ScoreResultType.StandardError)) {
					possibleResultDescriptors.add(descriptor);
				}
			}
			// Only the filtered list is registered and returned.
			setResultDescriptors(possibleResultDescriptors);
			result = possibleResultDescriptors;
		} else {
			//no descriptors from the super class, use its own descriptor
			result = new ArrayList<ScoreResultDescriptor>();
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				result.add(
					new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage())
				);
			}
			if (settings.isOutputStandardDeviation() || settings.isOutputAll()) {
				// A standard error descriptor is only offered when a covariance matrix exists to
				// compute it from.
				if (null != getPCovMatrix()) {
					result.add(
						new ScoreResultDescriptor(ScoreResultType.StandardError, target.getName(), VariableStorage.Real)
					);
				}
			}			
		}
		return result;
	}

	@Override
	public boolean finishSetup() {
		if(super.finishSetup()){
			//finish data preparation			
			int size = getPPMatrix().getNEffects();
			// Buffers sized to the number of effects are reused by every score call on this
			// instance.
			indexes_X = new int[size];
			values_X = new double[size];
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the sub type of this model
	 * @return the sub type of this model
	 * @see ScoreModel#getSubType getSubType
	 */
	@Override
	public String getSubType() {
		return "LR";
	}
}
