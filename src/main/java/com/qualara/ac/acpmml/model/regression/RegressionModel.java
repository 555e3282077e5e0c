/*
 * Scores a record with a PMML regression model, where each regression table sums an intercept and
 * one term per predictor over an encoded input vector. For regression, only the first table is
 * used, and its sum is passed through the model's normalization method. For classification, every
 * table is evaluated untransformed. The per-category sums go to a RegressionNormalization object,
 * which gives the probabilities and the most probable category. finishSetup must run before score,
 * because it picks the result descriptors and builds the encodedRecord that score reads. score
 * writes the prediction, output fields, probabilities and confidence into the base model's shared
 * output record.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegressionModel extends BaseModel {
	private RegressionModelType regressionModelType = RegressionModelType.unknown;
	/**
	 * Built in the constructor from normalizationMethod and the target; it can be replaced through
	 * setNormalization, and only the classification branch of score reads it.
	 */
	private RegressionNormalization normalization = null;		//normalization method (may change in doscoring stage)
	/**
	 * Applied to the summed table value only for regression, in getEvaluationOfRegressionTable.
	 */
	private RegressionNormalizationMethod normalizationMethod = RegressionNormalizationMethod.none;	//regression normalization method (in the unit of model)
	/**
	 * Classification evaluates every table, one per target category, while regression reads only
	 * index 0.
	 */
	private List<RegressionTable> regressionTables = new ArrayList<RegressionTable>();
	
	//this vairable is only used to print and setup model only
	List<ScoreResultDescriptor> scoreResultDescriptors = null;
	/**
	 * Null until finishSetup succeeds, so calling score earlier throws NullPointerException.
	 */
	protected EncodedRecord encodedRecord;
	
	public RegressionModel(ScoreModel parent) {
		super(parent);
	}
	
	public RegressionModel(
			String modelName,
			MiningFunction function, 
			String algorithmName,
			RegressionModelType regressionModelType,
            String targetFiledName,
            RegressionNormalizationMethod normalizationMethod,
            ScoreModel parent) {
		super(parent);
		
    	setModelName(modelName);
    	setFunctionName(function);
    	setAlgorithmName(algorithmName);
    	setRegressionModelType(regressionModelType);
    	
    	// parent must be non-null here, and targetFiledName must name a variable in its VarList.
    	VarList vars = parent.getVarList();
    	Variable target = vars.getVar(targetFiledName);
    	addTarget(target);
    	
    	// The target is added first because the normalization object below is built from it.
    	setNormalizationMethod(normalizationMethod);
    	normalization = RegressionNormalizationMethod.getNormalizationFromName(normalizationMethod, target);
	}
	
	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors(){
		// When the base class supplies descriptors, only predicted-value, probability, confidence
		// and transformed-value ones are kept and stored back; otherwise defaults are built from
		// the settings.
		List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
		if(result != null){
			List<ScoreResultDescriptor> possibleResultDescriptors = new ArrayList<ScoreResultDescriptor>();
			
			//filter out the result descriptor
			for (ScoreResultDescriptor descriptor : result) {
				ScoreResultType type = descriptor.getResultType();
				if(ScoreResultType.PredictedValue == type || ScoreResultType.Probability == type || ScoreResultType.Confidence == type || ScoreResultType.transformedValue == type){
					possibleResultDescriptors.add(descriptor);
				}
			}
			setResultDescriptors(possibleResultDescriptors);
			result = possibleResultDescriptors;
			
			
		}else{
			// Default descriptors start with the predicted value, if the settings ask for
			// prediction or everything.
			result = new ArrayList<ScoreResultDescriptor>();
			MiningFunction function = getFunctionName();
			Variable target = getTarget();
			
			//create default output result descriptor
			ScoreResultDescriptor descriptor = null;
			//---add predicated target
			if(settings.isOutputPrediction() || settings.isOutputAll()){
				descriptor = new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage());
				result.add(descriptor);
			}
			
			//only output the confidence and the probability if it is the classification model
			if(MiningFunction.classification == function){
				//add confidence
				if(settings.isOutputConfidence() || settings.isOutputAll()){
					descriptor = new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(), target.getStorage());
					//set tag to be "confidence"
					descriptor.setTag("confidence");
					result.add(descriptor);
				}
			
				//add output probability
				if(settings.isOutputProbabilityCategory() || settings.isOutputAll()){
					// Adds one Probability descriptor per target category, in encoder index order;
					// with 3 categories, codes 0, 1 and 2 are decoded to their category values.
					Encoder targetEncoder = this.target.getEncoder();
					int targetCategoryCount = targetEncoder.getNumOfCategories();
					for(int i = 0; i < targetCategoryCount; i++){
						DataVal dv = targetEncoder.decode(i);
						descriptor = new ScoreResultDescriptor(ScoreResultType.Probability, 
								target.getName(), 
								target.getStorage(),
								dv);
						result.add(descriptor);
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean finishSetup() {
		Variable target = getTarget();
		// Without a target, one is made up: "Survival", continuous and real, unless an output
		// section supplies its first PredictedValue field's name, level and storage.
		if(null == target){
			//the target field has not set, try the verbose mode, that is taking the regression information
			String expectedTargetName = "Survival";
			MeasureLevel level = MeasureLevel.Continuous;
			VariableStorage storage = VariableStorage.Real;
			if(null != output){
				// When output is present, it needs at least one PredictedValue field, since get(0)
				// is read unconditionally.
				List<OutputField> predictedValueList = output.getFieldsByResultFeature(ScoreResultType.PredictedValue);
				OutputField predictedField = predictedValueList.get(0);
				expectedTargetName = predictedField.getName();
				level = predictedField.getMeasureLevel();
				storage = predictedField.getStorage();
			}
			makeUpTarget(expectedTargetName, level,storage);
		}
		if(super.finishSetup()){
			// Descriptors, missing handling and the encoder are set only when the base setup
			// succeeds; on false, encodedRecord stays null.
			scoreResultDescriptors = getPossibleResultDescriptors();
			
			//init missing handler
			boolean isHandleMissing = false;
			// Missing-value handling is switched on if any predictor's encoder has a replacement
			// value; the first one found ends the search.
			for (Variable variable : this.getPredictors()){
				DataVal dataVal = variable.getEncoder().getMissingValueReplacement();
				if(dataVal != null){
					isHandleMissing = true;
					break;
				}
			}
			// Outlier and factor-missing handling are always off for this model.
			this.missingOutlierHandler.setHandleMissing(isHandleMissing).setHandleOutlier(false).setHandleFactorMissing(false);
			
			//init encoded record
			this.encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
			
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		//invoke the base class's hook function
		inputRecord = super.score(inputRecord,isEncoded);
		
		//encode the input record
		double[] encodedRecord = this.encodedRecord.encode(inputRecord, isEncoded);

		int fieldIndex = 0;
		Encoder encoder = target.getEncoder(); 
		double probabilities[] = null;	//calculated probability (key: index)
		MiningFunction functionName = getFunctionName();
		VariableStorage targetStorage = getTarget().getStorage();
		DataVal predicted = null;
		OutputRecord record = getOutputRecord();
		// An integer target still gets a real-valued null prediction, because the regression sum
		// is a double.
		if (VariableStorage.Integer == targetStorage){
			predicted = ScoreUtils.makeNullVal(VariableStorage.Real);
		}else{
			predicted = ScoreUtils.makeNullVal(targetStorage);
		}
		RegressionNormalizationMethod method = getNormalizationMethod();
		double evaluation = MissingValue.getMissing();
		if (MiningFunction.regression == functionName){
			RegressionTable regTable = regressionTables.get(0);	//for regression, only one table is enough
			evaluation = getEvaluationOfRegressionTable(encodedRecord, regTable, method,false);
			// A missing sum leaves predicted as the null value made above, not an error.
			if(!MissingValue.isMissing(evaluation)){
				predicted = new RealVal(evaluation);
			}
		}
		else if(MiningFunction.classification == functionName){
			//map from category to normalization evaluation
			Map<Double, Double> categoryToEvaluation = new HashMap<Double, Double>();
			for(RegressionTable regTable : regressionTables) {
				double targetCategory = regTable.getTargetCategory();
				evaluation = getEvaluationOfRegressionTable(encodedRecord, regTable, method,true);
				categoryToEvaluation.put(targetCategory, evaluation);
				
				//any evalution is missing would lead the finally predication to be missing
				if(MissingValue.isMissing(evaluation)){
					return getOutputRecordWihtMissingValue();
				}
			}
			// probabilities stay null on the regression path and are filled only here.
			probabilities = normalization.getProbabilities(target,categoryToEvaluation);
			predicted = normalization.getCategoryWithMaxProbability();
		}
		
		//handle output field
		if(null != output){
			output.setInputRecode(inputRecord);
			int size = output.size();
			ScoreRecord outputFieldRecord = output.getOutputFieldsRecord();
			// Output field value indices continue after the input columns; with 4 input fields,
			// the first filled output field gets index 4.
			int valIndex = inputRecord.getNumFields();
			DataVal fieldValue = null;
			ScoreResultType feature = null;
			OutputField outputField = null;
			for(int i = 0; i < size; i++){
				outputField = (OutputField) output.getVar(i);
				feature = outputField.getResultFeature();
				// Only predicted-value and transformed-value fields are filled; any other feature
				// is skipped by continue, without advancing valIndex or fieldIndex.
				switch(feature){
				case PredictedValue:
					fieldValue = predicted;
					break;
				case transformedValue:
					{
						//we may meet the chained reference
						Record tempRecord = inputRecord;
						// A transformed value may refer to another output field, so a nested
						// reference is evaluated against the chained record instead of the raw
						// input.
						if (output.isNestedReference()) {
							tempRecord = output.getChainedRecord();
						}
						fieldValue = ((OutputField)outputField).getValue(tempRecord);
					}
					break;
				default:
					continue;
				}
				outputFieldRecord.setField(i, fieldValue);
				outputField.setValueIndex(valIndex++);
				// Final-result fields are packed into the output record from position 0, in
				// output-field order.
				if(outputField.isFinalResult()){
					record.setField(fieldIndex++,fieldValue);
				}
			}
		}
		//set the prediction
		record.setPrediction(predicted);
		if(record.containsProbablityMap()){
			// categories and probabilities are paired by index, so both must list the categories
			// in the same order.
			for(int j = 0; j < categories.length; j++){
				record.setProbability(categories[j], probabilities[j]);
			}
		}
		if(probabilities != null && probabilities.length != 0){
			// Confidence is the largest probability, for example 0.7 for {0.2, 0.7, 0.1}; a
			// maximum of -Double.MAX_VALUE is reported as NaN.
			double confidence = ArrayUtils.max(probabilities);
			if(confidence == -Double.MAX_VALUE){
				confidence = Double.NaN;
			}
			
			record.setConfidence(confidence);
		}
		return record;
	}
	
	private Record getOutputRecordWihtMissingValue(){
		// Returns the same shared record that score fills, emptied of earlier values.
		OutputRecord outputRecord = getOutputRecord();
		outputRecord.clear();
		return outputRecord;
	}
	
	@Override
    public ModelType getType() {
        return ModelType.RegressionModel;
    }
    
    @Override
    public String getSubType() {
        // Any mining function other than regression or classification gives an empty subtype.
        String subType = "";
        if (functionName == MiningFunction.regression)
            subType = "REG_REG";
        else if (functionName == MiningFunction.classification)
            subType = "REG_CLS";
        return subType;
    }
    
    public RegressionModelType getRegressionModelType() {
        return regressionModelType;
    }

    public void setRegressionModelType(RegressionModelType modelType) {
        this.regressionModelType = modelType;
    }

	public RegressionNormalizationMethod getNormalizationMethod() {
		return normalizationMethod;
	}

	public void  setNormalizationMethod(RegressionNormalizationMethod normalizationMethod) {
		this.normalizationMethod  = normalizationMethod;
	}
	
	public List<RegressionTable> getRegressionTables(){
		return this.regressionTables;
	}
	
	private static double getEvaluationOfRegressionTable(double[] encodedInputRecord, RegressionTable regTable, RegressionNormalizationMethod method,boolean isClassfication){
		// The result is the intercept plus every predictor term; for example, intercept 1.5 with
		// terms 2.0 and -0.5 gives 3.0.
		double intercept = regTable.getIntercept();
		List<Predictor> predictors = regTable.getPredictors();
		double predictedVal = intercept;
		double temp = 0d;
		for (Predictor p : predictors){
			temp = p.getEvaluation(encodedInputRecord, isClassfication);
			// The first missing term makes the whole table missing and stops the loop, so later
			// predictors are not evaluated.
			if(MissingValue.isMissing(temp)){
				
				//we return missing if any missing exists
				predictedVal = MissingValue.getMissing();
				break;
			}else{
				predictedVal += temp;
			}
			
		}
		
		//we shoud not do transformation for classification
		if(!MissingValue.isMissing(predictedVal) && !isClassfication){
			// Transforms regression sums only, so classification sums reach the normalization
			// object raw.
			switch(method){
			case none:
				// do nothing 
				break;
			case softmax:
			// softmax and logit both apply the logistic curve to a single value; a sum of 3.0
			// becomes 1/(1+e^-3), about 0.953.
			case logit:
				predictedVal = 1 / (1 + java.lang.Math.exp(-1 * predictedVal));
				break;
			case exp:
				// A sum of 3.0 becomes e^3, about 20.09.
				predictedVal = java.lang.Math.exp(predictedVal);
				break;
			// Any other normalization method makes the prediction missing instead of returning the
			// raw sum.
			default:
				//the normalization method has not been defined
				predictedVal = MissingValue.getMissing();
			}
		}
		
		//return predicated value
		return predictedVal;
	}

	public RegressionNormalization getNormalization(){
		return this.normalization;
	}
	
	public void setNormalization(RegressionNormalization normalization){
		this.normalization = normalization;
	}
}
