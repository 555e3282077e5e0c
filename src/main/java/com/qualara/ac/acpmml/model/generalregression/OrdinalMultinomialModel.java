package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model class for PMML Ordinal Multinomial General Regression Model 
 */
public class OrdinalMultinomialModel extends MultinomialModel {
	/**
	 * <code>intercept</code> index in the predictor list
	 */
	protected int interceptIndex = -1;
		
	/**
	 * Indicate that whether the beta value of ordinal predictor(s) will need to change sign or not.
	 * @see #isOrdinalSignChanged isOrdinalSignChanged
	 * 
	 */
	private boolean ordinalSignChanged = true;
	
	/**
	 * Get whether the sign of ordinal predictor beta values is changed
	 * @return the <code>ordinalSignChanged</code> flag of this model
	 * @see #ordinalSignChanged ordinalSignChanged
	 * @see #setOrdinalSignChanged setOrdinalSignChanged
	 */
	public boolean isOrdinalSignChanged() {
		return ordinalSignChanged;
	}	
	
	/**
	 * Set whether the sign of ordinal predictor beta values is changed
	 * @param ordinalSignChanged the <code>ordinalSignChanged</code> flag to set
	 * @see #ordinalSignChanged ordinalSignChanged
	 * @see #isOrdinalSignChanged isOrdinalSignChanged
	 */
	public void setOrdinalSignChanged(boolean ordinalSignChanged) {
		this.ordinalSignChanged = ordinalSignChanged;
	}
	
	/**
	 * Constructor of <code>OrdinalMultinomialModel</code>
	 * @param other the model this <code>OrdinalMultinomialModel</code> is constructed from
	 */
	public OrdinalMultinomialModel(ScoreModel other) {
		super(other);
	}
	
	/**
	 * Calculate predicted values
	 * @param inputRecord the record used to predict
	 * @param isEncoded whether the input record is already encoded
	 * @return the calculated values according to its predictor list.
	 * @see com.qualara.ac.acpmml.model.generalregression.MultinomialModel#score score
	 */
	@Override
	public Record score(Record inputRecord, boolean isEncoded){
		// Running maximum of the category probabilities; the index is the category reported as the
		// prediction.
		double maxProb = 0;
		int    maxProbIndex = -1;
		List<Variable> predictorList = this.getPredictors();
		int targetCategoryCount = getTargetCategoryCount();				

		//encode data fields before using
		//data are captured in var encodedRecord
		inputRecord = super.score(inputRecord, isEncoded);

		//construct vector x from current input record
		double[] record = encodedRecord.encode(inputRecord, isEncoded);
		double[] predictors = convertRecordToPredictor(inputRecord, true, record);
		if(null == predictors){
			// Any predictor that cannot be converted gives all outputs as missing, not a partial
			// result.
			return getOutputRecordWihtMissingValue();
		}
		
		//construct x vector.
		if(!getXVector(predictors)){
			//fail to construct x vector, all missing value
			return getOutputRecordWihtMissingValue();
		}

		double offsetAdjustment = 0.0d;
		if(useOffsetVarialbe){
			Variable offsetVariable = predictorList.get(offsetVariableIndex);
			int valueIndex = offsetVariable.getValueIndex();
			DataVal offset = inputRecord.getField(valueIndex);
			offsetAdjustment = ACUtils.doubleValue(offset);
		}
		
		if(!useOffsetVarialbe){
			offsetAdjustment = offsetValue;
		}
		
		//do prediction
		int missingCategory = -1; //flag of missing target category, if not exist, -1.
		double beta = 0.0;
		double x = 0.0;
		int index = 0;

		//calculate y vector
		for(int category = 0; category < targetCategoryCount; category ++){
			//y vector
			y[category] = 0.0d;
			// A missing value in row 0 marks the category with no threshold. It is skipped here
			// and later gets the remaining probability. The check after the loop requires it to be
			// the last category.
			if(MissingValue.isMissing(betaArray[0][category])){
				missingCategory = category;
				continue;
			} else {
				for(int i = 0; i < indexes_X.length; i ++){
					index = indexes_X[i];
					x = values_X[i];
					// The intercept column takes the threshold of the current category from row 0.
					// Every other effect shares its single coefficient in row 1, which gives the
					// parallel-lines form of the ordinal model.
					if(getInterceptIndex() == index){
						beta = betaArray[0][category];
					} else {
						beta = betaArray[1][index];												
					}
					y[category] += x * beta;
				}
				y[category] += offsetAdjustment;
			}
		}		
		
		// Also fires when no category is missing (missingCategory stays -1), because the last
		// category must be the one left without a threshold.
		if (missingCategory != (targetCategoryCount - 1)){
			//not the last category, process exception.
			throw new ACException(Messages.MISSING_TARGET_CATEGORY_NOT_THE_LAST_ONE);
		}

		//calculate probability vector
		probability[0] = linkFunc.getInverseValue(y[0]);
		maxProb = probability[0];
		maxProbIndex = 0;		
		double prev = probability[0];
		for(int j = 1; j < (targetCategoryCount - 1); j ++) {
			double t = linkFunc.getInverseValue(y[j]);
			// A missing or decreasing cumulative value is held at the previous one. The category
			// then gets probability 0 rather than a negative value, and the running total never
			// goes down.
			if (MissingValue.isMissing(t) || (t < prev)) {
				t = prev;
				probability[j] = 0.0d;
			} else {
				probability[j] = t - prev;
			}
			if (maxProb < probability[j]) {
				maxProb = probability[j]; 
				maxProbIndex = j;				
			}
			prev = t;
		}
		// The last category takes whatever the cumulative values leave, so all probabilities sum
		// to 1.
		probability[missingCategory] = 1.0-prev;
		if (maxProb < probability[missingCategory]) {
			maxProb = probability[missingCategory]; 
			maxProbIndex = missingCategory;				
		}
		
		//output result
		OutputRecord outputRecord = getOutputRecord();
		// Fields are written in the same order that getPossibleResultDescriptors adds descriptors.
		// Both methods must change together.
		index = 0;
		if(settings.isOutputPrediction() || settings.isOutputAll()){
			//output predicted result
			DataVal predictedVal = target.getEncoder().decode(maxProbIndex);
			outputRecord.setField(index ++, predictedVal);
		}
		
		if(settings.isOutputConfidence() || settings.isOutputAll()){
			double confidence = maxProb;
			if(settings.getConfidencePolicy() == ConfidencePolicy.onIncrease){
				// A copy is passed so the per-category probabilities written below stay as
				// computed, whatever the confidence calculation does to its argument.
				double[] probs = Arrays.copyOf(probability, probability.length);
				confidence = GeneralRegressionModel.getConfidenceOnIncrease(probs);
			}
			//output confidence
			outputRecord.setField(index ++, confidence);
		}
		if(settings.isOutputProbability() || settings.isOutputAll()){
			//output probability
			double probability = this.probability[maxProbIndex];
			outputRecord.setField(index ++, probability);
		}
		if(settings.isOutputProbabilityCategory() || settings.isOutputAll()){
			//output probability of each category
			for(int categoryIndex = 0; categoryIndex < targetCategoryCount; categoryIndex ++){
				// One field per category, matching the per-category descriptors.
				outputRecord.setField(index ++, this.probability[categoryIndex]);
			}
		}
		
		return outputRecord;
	}
	
	/**
	 * Built in finishSetup. It stays null until setup succeeds, so score needs finishSetup first.
	 */
	LinkFunction linkFunc = null; //link function used.
	@Override
	public void setCumulativeLinkFunctonType(LinkFunctionType type) {
		cumulativeLinkType = type;
	}
	@Override
	public LinkFunctionType getCumulativeLinkFunctonType() {
		return cumulativeLinkType;
	}	
	protected LinkFunctionType cumulativeLinkType; //Type of link function used. Used before getting the linkFunc. 

	public int getInterceptIndex() {
		return interceptIndex;
	}

	public void setInterceptIndex(int interceptIndex) {
		this.interceptIndex = interceptIndex;
	}
	
	/**
	 * Get the <code>ScoreResultDescriptor</code>s that this model will output
	 * @return the <code>ScoreResultDescriptor</code>s that this model will output
	 * @see ScoreResultDescriptor
	 */
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();
		String targetName = target.getName();
		VariableStorage targetStorage = target.getStorage();
		Encoder targetEncoder = target.getEncoder();
		if (settings.isOutputPrediction() || settings.isOutputAll()) {
			descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName, targetStorage));
		}
		if (settings.isOutputConfidence() || settings.isOutputAll()) {			
			descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence, targetName, targetStorage));
		}
		if (settings.isOutputProbability() || settings.isOutputAll()) {
			ScoreResultDescriptor des = 
					new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage);
			des.setLabel("Predicted Probability");
			descriptors.add(des);
		}
		if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
			// One descriptor per column of beta row 0, which holds one threshold per target
			// category.
			for (int i = 0; i < this.betaArray[0].length; i ++) {
				DataVal dv = targetEncoder.decode(i);
				descriptors.add(
					new ScoreResultDescriptor(ScoreResultType.Probability, targetName,targetStorage, dv)
				);
			}
		}
		return descriptors;
	}

	@Override
	public int getTargetCategoryCount() {
		int targetCategoryCount = 0;
		Encoder targetEncoder = getTarget().getEncoder();
		if(targetEncoder.hasValueList()){
			targetCategoryCount = targetEncoder.getNumOfCategories();
		} else {
			// Without a value list the encoder's count is one short, so one more category is added
			// for the last category.
			targetCategoryCount = targetEncoder.getNumOfCategories() + 1;
		}
		return targetCategoryCount;
	}


	@Override
	public boolean finishSetup() {
		if(super.finishSetup()){
			//finish setup  
			int size = getPPMatrix().getNEffects();
			// These buffers are fields reused by every score call, so calls on one instance share
			// them.
			indexes_X = new int[size];
			values_X = new double[size];
			int targetCategoryCount = getTargetCategoryCount();
			probability = new double[targetCategoryCount];
			y = new double[targetCategoryCount];
			LinkFunctionType linkType = this.cumulativeLinkType;
			// The cumulative link type takes priority. The general link type is only a fallback,
			// and setup fails if neither is known.
			if ((null == linkType) || (LinkFunctionType.UNKNOWN == linkType)) linkType = getLinkFuncType();
			if ((null == linkType) || (LinkFunctionType.UNKNOWN == linkType)) {
				throw new ACException(Messages.MISSING_CUMULATIVE_FUNC_FOR_ORDINAL_MULTINOMIAL);
			}			
			// Created once here rather than per record.
			linkFunc = LinkFunctionFactory.createLinkFunction(linkType, 0.0);				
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
		return "OR"; //ordinal multinomial regression
	}

	@Override
	public void setLinkFuncType(LinkFunctionType type) {
		// Routed to the cumulative link, so this setter and setCumulativeLinkFunctonType store the
		// same field.
		cumulativeLinkType = type;
	}
}
