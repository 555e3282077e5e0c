/*
 * Scores an input record with a support vector machine, for classification or regression.
 * finishSetup builds the result descriptors and the record encoder. The first score call maps each
 * vector field, or each predictor when no vector dictionary exists, to a position in the encoded
 * record, and later calls reuse that mapping and overwrite one shared list of case values. Each
 * machine's score is either the kernel sum over its support vectors or one kernel call against its
 * coefficient list, plus its absolute value term. Classification passes every machine's score to
 * the voter, while regression uses only the first machine. setSVMKFEvaluate() and, for categorical
 * targets, setVoter must run before scoring.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class SVMModel extends BaseModel {

    // the resource data model information
    private SVMModelInfo modelInfo ;

    // the evaluator of kernel function
    private SVMKernelFunImpl kernelFunEvaluate;

    // case indices form
    private List<Integer> caseIndexes = new ArrayList<Integer>();
    // category values
    private List<Double> probabilityCategory;

    // case values
    private List<Double> caseValues = new ArrayList<Double>();

    /**
     * Set in finishSetup from getPossibleResultDescriptors.
     */
    List<ScoreResultDescriptor> scoreResultDescriptors = null;
    
    /**
     * Becomes true once the first score call has built caseIndexes and sized caseValues, so that
     * work runs once per model instance.
     */
    boolean init = false;

    /**
     * Chosen by setVoter from the target's category count and the extension check. It stays null
     * for non-categorical targets, so classification scoring and per-category descriptors need it
     * set first.
     */
    Voter voter = null;
    
    /**
     * Created in finishSetup over the possible predictors; encode returns an array addressed by
     * each predictor's value index, which is what caseIndexes point into.
     */
    protected EncodedRecord encodedRecord;


     /**
      * Starts with an empty SVMModelInfo that the caller fills through getModelInfo before setup
      * and scoring.
      */
     public SVMModel(ScoreModel parent) {
     	super(parent);
        modelInfo= new SVMModelInfo();
        

    }

    public SVMModelInfo getModelInfo() {
        return modelInfo;
    }

    /**
     * Must run after the kernel type and parameters are stored, because gamma, coef0 and degree
     * are passed as plain doubles when the evaluator is built, so later changes to the model info
     * do not reach it. A kernel type with no matching case leaves the previous evaluator in place.
     */
    public void setSVMKFEvaluate(){
    	//create a new reference to the object that can evaluate the kernel function
    	SVMKernelTypes kernelType = modelInfo.getKernelTypes();

         //depending on the type of kernel, set the evaluator of that kernel function
         switch ( kernelType ) {
             case LinearKernelType:
                 kernelFunEvaluate = new SVMKFLinear();
                 break;

             case PolynomialKernelType:
                 // double gamma, double coef0, double degree
                 kernelFunEvaluate = new SVMKFPolynomial(modelInfo.getKtGamma(), modelInfo.getKtCoef0(), modelInfo.getKtDegree());
                 break;

             case RadialBasisKernelType:
                 //double gamma
                 kernelFunEvaluate = new SVMKFRadialBasis(modelInfo.getKtGamma());
                 break;

             case SigmoidKernelType:
                 //double gamma, double coef0
                 kernelFunEvaluate = new SVMKFSigmoid(modelInfo.getKtGamma(), modelInfo.getKtCoef0());
                 break;
             default:
        }
    }

    @Override
    public ModelType getType() {
      return ModelType.SupportVectorMachineModel;
    }

    @Override
    public String getSubType() {
        // For a model named "m1" the result is the type's text followed by "_m1"; without a name
        // it is just the type's text.
        if (getModelName() != null) {
        	return getType() + "_" + getModelName();
        }
        return getType().toString();
    }


    @Override
    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // A non-null list from the superclass is returned as is, and only otherwise is the list
        // built here. The order is prediction, confidence, probability, then per-category
        // probabilities or standard error, and makeNullRecord relies on that order when it writes
        // fields by position.
        List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();

        if (null == result) {
            result = new ArrayList<ScoreResultDescriptor>();
            MiningFunction function = getFunctionName();
            Variable target = getTarget();
            ScoreResultDescriptor descriptor = null;
            
            // Add predicted value
            if (settings.isOutputPrediction() || settings.isOutputAll()) {
                descriptor = new ScoreResultDescriptor(ScoreResultType.PredictedValue,
                    target.getName(), target.getStorage());
                result.add(descriptor);
            }
            
            // Confidence and probability are left out for the OneAgainstAll method unless the
            // first machine carries extension data.
            if (MiningFunction.classification == function) {
                // Add output confidence
                if ((settings.isOutputConfidence() || settings.isOutputAll()) &&
                		(modelInfo.getSvmClsMethod() != SVMClassificationMethod.OneAgainstAll || isExtension())) {
                    descriptor = new ScoreResultDescriptor(
                        ScoreResultType.Confidence, target.getName(), target.getStorage());
                    result.add(descriptor);
                }

                // Add output probability
                if ((settings.isOutputProbability() || settings.isOutputAll()) &&
                		(modelInfo.getSvmClsMethod() != SVMClassificationMethod.OneAgainstAll || isExtension())) {
                    descriptor = new ScoreResultDescriptor(
                        ScoreResultType.Probability, target.getName(), target.getStorage());
                    result.add(descriptor);
                }

                // Add output probability for every category
                if (isExtension() && (settings.isOutputProbabilityCategory() || settings.isOutputAll()) &&
                		voter.getProbabilities() != null ) {
                	 // Adds one probability descriptor per target category, in encoder order: with
                	 // categories encoded 0, 1, 2 the loop decodes each code and adds three
                	 // descriptors. The condition above reads voter, so setVoter must have run.
                	 Encoder targetEncoder = this.target.getEncoder();
                     int targetCategoryCount = targetEncoder.getNumOfCategories();
                     for (int i=0; i< targetCategoryCount; i++){
                    	 DataVal dv = targetEncoder.decode(i);
                    	 descriptor = new ScoreResultDescriptor(ScoreResultType.Probability,
                                 target.getName(), target.getStorage(), dv);
                    	 result.add(descriptor);
                     }
                }
            } else if(target.isContinuous() && isExtension() &&
            		(settings.isOutputStandardDeviation() || settings.isOutputAll())){
            	
                // Standard error is offered only for continuous targets whose first machine has a
                // non-negative standard deviation.
                result.add(new ScoreResultDescriptor(ScoreResultType.StandardError, 
                		target.getName(), target.getStorage()));
            }
        }

        return result;
    }

    @Override
    public boolean finishSetup() {
        // Runs only when the base setup succeeds; otherwise nothing is built and false is
        // returned.
        if (super.finishSetup()) {
            // The constructor argument is a capacity, so the list starts empty with room for one
            // entry per target category.
            if (probabilityCategory == null) {
                probabilityCategory = new ArrayList<Double>(target.getEncoder()
                        .getNumOfCategories());
            }

            this.scoreResultDescriptors = this.getPossibleResultDescriptors();
            // Configures the shared missing/outlier handler before the encoder is built with it,
            // so encoding follows these settings: missing values are handled, while outliers and
            // factor missing values are not.
            this.missingOutlierHandler.setHandleMissing(true)
                    .setHandleOutlier(false).setHandleFactorMissing(false);

            this.encodedRecord = new EncodedRecord(this.getPossiblePredictors(),
                    this.missingOutlierHandler);
            return true;
        }
        return false;
    }

    /**
     * actual scoring
     *
     * @param inputRecord
     *            : input record
     * @param isEncoded
     *            : whether input record is encoded
     * @return : score result record
     */
    
    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
    	// Fetched before the base scoring step; the scoring methods below write prediction,
    	// confidence and probabilities into it.
    	OutputRecord record = getOutputRecord();
    	// The rest of the method works on the record returned by the base step, not the caller's
    	// original.
    	inputRecord = super.score(inputRecord, isEncoded);
    	

    	// Index mapping runs once. With a dictionary naming fields x and z, caseIndexes holds
    	// their value indices in that order. zeroFieldValues then gives caseValues one slot per
    	// index, so fillCaseRecord can set them by position.
    	if (!init) {
    		if (modelInfo.getVectorDictionary() != null) {
    			fillFieldIndexes(modelInfo.getVectorDictionary().getVectorFields());
    		} else {
    			// Without a dictionary the coefficients follow the predictors.
    			for (Variable var : getPossiblePredictors()) {
    				caseIndexes.add(var.getValueIndex());
    			}
    		}
    		zeroFieldValues();
    		init = true;
    	}

    	//find out if it is a classification or regression model
    	MiningFunction functionName = this.getFunctionName();

		// Returns false when any mapped value is missing; in that case every result field is set
		// to null instead of scoring.
		if ( fillCaseRecord(inputRecord, isEncoded) ) {
			// Both branches use the coefficient form only for a Coefficients representation with a
			// linear kernel and no vector dictionary. Every other combination goes through the
			// dictionary's support vectors, passing the vector-field indices that run from 1 to n.
			if (functionName == MiningFunction.classification){
				//call the classification scoring method,
				//it can be WeightedSumClassification or VotingClassification.
				//do that only if no vectors are defined
				if (modelInfo.getSvmRepresentation() == SVMRepresentation.Coefficients &&
						modelInfo.getKernelTypes() == SVMKernelTypes.LinearKernelType &&
						modelInfo.getVectorDictionary() == null ) {
					this.scoreSVMClsModel(caseValues, record);
				} else {
					this.scoreSVMClsModel(modelInfo.getVectorDictionary().getVectorFields()
							.getIndices(), caseValues, record);
				}
			}

			else if(functionName == MiningFunction.regression) {
				//call the regression method if there is weighted sum regression
				if (modelInfo.getSvmRepresentation() == SVMRepresentation.Coefficients &&
						modelInfo.getKernelTypes() == SVMKernelTypes.LinearKernelType &&
						modelInfo.getVectorDictionary() == null ) {
					this.scoreSVMRegModel(caseValues, record);
				} else {
					this.scoreSVMRegModel(modelInfo.getVectorDictionary().getVectorFields().getIndices(), caseValues, record);
				} 
			}
			// Converts a REAL prediction into an IntVal by truncating toward zero, so 3.7 becomes
			// 3, and writes the new value back as the prediction.
			if (target.getStorage() == VariableStorage.Integer) {
				DataVal value = record.getPrediction();
				if (value != null && value.getDataType() == DataVal.DataType.REAL) {
					int intValue = (int) ScoreUtils.doubleValue(value);
					value = new IntVal(intValue);
					record.setPrediction(value);
				}
			}
		} else {
			makeNullRecord(this.outputRecord);
		}

		return record;	
    }
    
	/**
	 * Computes the kernel sum for one machine: each coefficient multiplies the kernel of the case
	 * against the support vector it points to in the dictionary, and the absolute value is added
	 * at the end. With coefficients 0.5 and -2, kernel values 1.0 and 0.25, and absolute value
	 * 0.1, the result is 0.5 - 0.5 + 0.1 = 0.1. A null machine yields 0.0.
	 */
	private double setSVMKFEvaluate(List<Integer> vectorIndex, 
			List<Double> vectorValues, int iMachine){
		
		double scoreValue = 0.0;
	
		VectorMachine svm = modelInfo.getSupportVectorMachines().get(iMachine);
		
		if (svm != null){
			double coefficient = 0.0;
			double evaValue = 0.0;
			double absoluteVal = svm.getCoefficients().getAbsoluteValue();
			int vectorCount = svm.getCoefficients().getNumberOfCoefficients();
			
			for(int iVector = 0; iVector < vectorCount; iVector++){
				coefficient = svm.getCoefficients().getCoeValues().get(iVector);
				
				// Coefficient iVector belongs to the support vector at the same position in the
				// machine's index list, and that index selects the dictionary instance holding the
				// sparse values.
				Integer index = svm.getSupportVectors().getVectorIndices().get(iVector);
				
				RealSparseArray sparseArray = modelInfo.getVectorDictionary().getVectorInstance().get(index).getRealSparseArray();
				
				List<Integer> indices = sparseArray.getIndices();
				List<Double> entries = sparseArray.getRealEntries();
				
				evaValue = kernelFunEvaluate.evaluate(vectorIndex, vectorValues, indices, entries);
		
				scoreValue += coefficient * evaValue;
			}
			
			scoreValue += absoluteVal;
		}
		
		return scoreValue;
	}

	/**
	 * Linear coefficients form: evaluates the kernel once on the case and the full coefficient
	 * list, and adds the machine's absolute value.
	 */
	private double setSVMKFEvaluate( List<Double> vectorValues, int iMachine){
		double scoreValue = 0.0;
	
		VectorMachine svm = modelInfo.getSupportVectorMachines().get(iMachine);
		
		if (svm != null){
			double evaValue = 0.0;
			
			double absoluteVal = svm.getCoefficients().getAbsoluteValue();
			int vectorCount = svm.getCoefficients().getNumberOfCoefficients();
			
			// With no coefficients the kernel call is skipped and the score is only the absolute
			// value, so an absolute value of 0.3 gives 0.3.
			if (vectorCount > 0) {
				List<Double> coeffs = svm.getCoefficients().getCoeValues();
				
				evaValue = kernelFunEvaluate.evaluate(vectorValues, coeffs);
		
				scoreValue += evaValue;
			}
			
			scoreValue += absoluteVal;
		}
		
		return scoreValue;
	}
	
	/**
	 * Searches the predictors linearly by exact name; the first match wins, and null means the
	 * name is not a predictor.
	 */
	private Integer findFieldIndex(String name) {
		List<Variable> vars = getPossiblePredictors();
		for (Variable var : vars) {
			if (var.getName().equals(name)) {
				return var.getValueIndex();
			}
		}
		return null;
	}
	
	/**
	 * Appends one index per field reference in the dictionary's order, so position i of caseValues
	 * holds the i-th vector field. A name that does not resolve stops setup with an internal
	 * error.
	 */
	private void fillFieldIndexes(VectorFields fields) {
		for (FieldRef ref : fields.getFieldRef()) {
			String name = ref.getVar().getName();
			Integer index = findFieldIndex(name);
			if (index == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			caseIndexes.add(index);
		}
	}
	
	/**
	 * Adds one 0.0 per mapped index, giving caseValues the same length as caseIndexes.
	 */
	private void zeroFieldValues() {
		for (Integer index : caseIndexes) {
			caseValues.add(0.0);
		}
	}

	/**
	 * Encodes the whole record, then copies only the mapped entries into caseValues by position.
	 * On the first missing value it returns false at once, which leaves later slots holding values
	 * from the previous record; callers then do not score.
	 */
	private boolean fillCaseRecord(Record inputRecord, boolean isEncoded) {
		double[] encodedRecord = this.encodedRecord.encode(inputRecord, isEncoded);
		// Fill caseValues
		int i = 0;
		for (Integer index : caseIndexes) {
			double value = encodedRecord[index];
			if (MissingValue.isMissing(value)) {
				return false;
			}
			caseValues.set(i++, value);
		}
		return true;
	}
	
	
	
    /**
     * Score regression models
     *
     * @param vectorIndex
     *            the indexes of vector fields
     * @param vectorValues
     *            the values of vector fields
     * @param record
     *            : score output record
     */
	private void scoreSVMRegModel(List<Integer> vectorIndex, List<Double> vectorValues,
            OutputRecord record){
		//there will be only one machine for rehgression
		//check if we can score using the VectorDictionary and the vectorValues
		if ( !vectorIndex.isEmpty()){

			List<VectorMachine> machines = modelInfo.getSupportVectorMachines();

			// Only the first machine is scored for regression. Its value becomes the REAL
			// prediction, and in extension models its standard deviation is output as well.
			double value = setSVMKFEvaluate(vectorIndex, vectorValues, 0);
			
			record.setPrediction(new RealVal(value));
			
			if (isExtension()){
				double stdandardDeviation = machines.get(0).getStandardDeviation();
				record.setStdDev(stdandardDeviation);
			}
			
		} 
	}

    /**
     * Score regression models.
     *
     * @param vectorValues the values of vector fields.
     * @param record the output record.
     */
	private void scoreSVMRegModel(List<Double> vectorValues, OutputRecord record){

        // An empty case value list leaves the prediction unset.
        if(!vectorValues.isEmpty()){
            List<VectorMachine> machines = modelInfo.getSupportVectorMachines();

            double value = setSVMKFEvaluate(vectorValues, 0);
            
            record.setPrediction(new RealVal(value));

            if (isExtension()) {
                double stdandardDeviation =  machines.get(0).getStandardDeviation();
                record.setStdDev(stdandardDeviation);
            }
            
        }
    }

    /**
     * Score classification models
     *
     * @param vectorIndex
     *            the indexes of vector fields
     * @param vectorValues
     *            the values of vector fields
     *
     * @param record
     *            : score output record
     */
	private void scoreSVMClsModel(List<Integer> vectorIndex, List<Double> vectorValues,
            OutputRecord record){
		//check if we can score using the VectorDictionary and the vectorValues
		if ( !vectorIndex.isEmpty() ){

			List<VectorMachine> machines = modelInfo.getSupportVectorMachines();

			// With no machines, nothing is written to the record.
			if ( !machines.isEmpty() ){
				List<Double> values = new ArrayList<Double>();
				// Scores are added in machine order, so values.get(i) pairs with machines.get(i)
				// in the voter.
				for( int iMachine = 0; iMachine < machines.size(); iMachine++ ){
					double scoreValue = setSVMKFEvaluate(vectorIndex, vectorValues, iMachine);
					values.add(scoreValue);
				}

				vote(machines, values, record);
			} 
		} 
	}

    /**
     * Score classification models.
     *
     * @param vectorValues the values of vector fields.
     * @param record the output record.
     */
    private void scoreSVMClsModel(List<Double> vectorValues, OutputRecord record){
        if(!vectorValues.isEmpty()){
            List<VectorMachine> machines = modelInfo.getSupportVectorMachines();

            if(!machines.isEmpty()){
                List<Double> values = new ArrayList<Double>();
                for(int iMachine = 0; iMachine < machines.size(); iMachine++ ){
                    double scoreValue = setSVMKFEvaluate(vectorValues, iMachine);
                    values.add(scoreValue);
                }

                vote(machines, values, record);
            }
        }
    }
    
    private void vote(List<VectorMachine> machines, List<Double> values, OutputRecord record){
    	
        // The voter's prediction is a category code, truncated to int and decoded back to the
        // target's value.
        int category = (int)voter.predict(machines,values);
        
        record.setPrediction(target.getEncoder().decode(category));
        
        double confidence = voter.getConfidence();
        
        // The same confidence value fills both the confidence and the probability outputs.
        outputRecord.setConfidence(confidence);
    	outputRecord.setProbability(confidence);
        
        double[] probablilities = voter.getProbabilities();
        // Per-category probabilities are written only when the voter provides them and the record
        // holds a probability map, and the array must have at least as many entries as categories.
        if (probablilities != null && outputRecord.containsProbablityMap()) {
			for (int j = 0; j < categories.length; j++) {
				
				outputRecord.setProbability(categories[j], probablilities[j]);
			}
        }
    }

	/**
	 * Writes a null of each descriptor's storage type to the field at the same position, so field
	 * i matches the i-th descriptor.
	 */
	private void makeNullRecord(OutputRecord record) {
		int i = 0;
		for (ScoreResultDescriptor rs : getPossibleResultDescriptors()) {
			record.setField(i++, ScoreUtils.makeNullVal(rs.getStorage()));
		}
	}

    public Voter getVoter() {
        return voter;
    }

    /**
     * Set the voting machine.
     *
     * @param clsMethod classification type(as defined in PMML file.),such as OneAgainstAll
     * @param target the dependent variable.
     */
    public void setVoter(SVMClassificationMethod clsMethod, Variable target){
        // Non-categorical targets leave the voter unchanged. Three categories without extension
        // data and the OneAgainstAll method give an AgainstAllVoter, while two categories give a
        // BinaryClassifier whatever the method. clsMethod matters only in that non-extension,
        // multi-category case.
        if(target.isCategorical()){
            if(isExtension()){
                if(target.getEncoder().getNumOfCategories() > 2){
                    voter = new SpssMultiAgainstOneVoter(target);
                }else {
                    voter = new SpssBinaryAgainstOneVoter(target);
                }
            } else{

                if(target.getEncoder().getNumOfCategories() > 2){
                    if(clsMethod == SVMClassificationMethod.OneAgainstAll){
                        voter = new AgainstAllVoter(target);
                    } else {
                        voter = new MultiAgainstOneVoter(target);
                    }
                } else{
                    voter = new BinaryClassifier();
                }
            }
        }
    }

    public boolean isExtension() {
        // Extension data is decided from the first machine alone: a response category of -1 gives
        // false and 0 or more gives true, and for other targets the standard deviation decides the
        // same way. The machine list must not be empty.
        if(target.isCategorical()){
            return this.modelInfo.getSupportVectorMachines().get(0).getResponseCategory() >= 0;
        } else {
        	return this.modelInfo.getSupportVectorMachines().get(0).getStandardDeviation() >= 0;
        }
    }
}
