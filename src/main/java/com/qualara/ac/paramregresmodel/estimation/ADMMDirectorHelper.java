package com.qualara.ac.paramregresmodel.estimation;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.JsonReader;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.paramregresmodel.base.IterableParamValues;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A helper class to generate MutableParameters and execution plan for ADMM module call.
 */
public class ADMMDirectorHelper {
	
	/**
	 * Generate MutableParameters based on user's MutableParameters and some other 
	 * parameters needed for execution, like initial values, group info, and reduandency
	 * @param parameters User's MutableParameters
	 * @param initParam Estimates of fast stats module
	 * @param initRedun Redun of fast stats module
	 * @param stratumSize group size
	 * @param distNames distribution names; one set of parameters is generated per distribution
	 * @param designMatrix design matrix used to build the penalty groups
	 * @return one set of ADMM parameters per distribution
	 */
	public static List<MutableParameters> generateMulParam(MutableParameters parameters,		
			List<Double> initParam, CCBitSet initRedun, 
			int stratumSize, List<DistributionType> distNames, LiteDesignMatrix designMatrix){
		
		// A non-empty subjectField marks the data as recurrent (RLT); otherwise it is treated as
		// AFT, and this flag drives every index rule below.
		Boolean isRecurrent = false;
		String subjectIDField = ParamParser.getParser(parameters).getString("subjectField");
		if(null!=subjectIDField && !subjectIDField.isEmpty()){
			isRecurrent = true;
		}
		
		//the size of distribution list
		int numOfParams = distNames.size();
		List<MutableParameters> mulParam = new ArrayList<MutableParameters>(numOfParams);

		for(DistributionType dist: distNames){
			MutableParameters admmParams = new MutableParameters();
			if(!isRecurrent){		
				// This writes into the caller's parameters object, which is then wrapped as
				// clientParameter, so every distribution's set shares and mutates the same
				// instance.
				parameters.setParameter(new Parameter("_AFTRLTTTYPE", new StringParamValue("AFT")));
			}else{
				parameters.setParameter(new Parameter("_AFTRLTTTYPE", new StringParamValue("RLT")));
			}
			
			/**
			 * 1. Fixing parameters and export parameters. 
			 */			
			//when there are more than one distribution, choose one for current ADMM module call
			if (distNames.size() > 1) {
				// The shared parameters are overwritten once per distribution, so they end up
				// holding the last distribution in the list; each admmParams captures the same
				// object.
				parameters.removeParameter("distribution");
				switch (dist) {
				case WEIBULL:
					parameters.setParameter(new Parameter("distribution", new StringParamValue("Weibull")));
					break;
				case EXPONENTIAL:
					parameters.setParameter(new Parameter("distribution", new StringParamValue("Exponential")));
					break;
				case LOGLOGISTIC:
					parameters.setParameter(new Parameter("distribution", new StringParamValue("LogLogistic")));
					break;
				case LOGNORMAL:
					parameters.setParameter(new Parameter("distribution", new StringParamValue("LogNormal")));
					break;
				}

			}
			// clientParameter wraps the same parameters instance that later loop passes modify.
			admmParams.setParameter(new Parameter("clientParameter", new StructParamValue(parameters)));
			admmParams.setParameter(new Parameter("clientModuleID", new StringParamValue("lta")));
			admmParams.setParameter(new Parameter("clientMapperComponentID", new StringParamValue("prm_map")));
			
			// Only options the user supplied are forwarded, some under new names (for example
			// maxIter becomes maxNumOfOuterIterations). A value of the wrong ParamValue type
			// throws ClassCastException.
			Parameter param = parameters.getParameter("predictorNumThreshold");
			if (param != null) {
				Long threshold4PredictorNum = ((IntParamValue) param.getValue()).getValue();
				admmParams.setParameter(new Parameter("threshold4LargeP", new IntParamValue(threshold4PredictorNum)));
			}
			param = parameters.getParameter("maxIter");
			if (param != null) {
				Long max_iteration = ((IntParamValue) param.getValue()).getValue();
				admmParams.setParameter(new Parameter("maxNumOfOuterIterations", new IntParamValue(max_iteration)));
			}
			param = parameters.getParameter("epsilonAbs");
			if (param != null) {
				admmParams.setParameter(new Parameter("epsilonAbs",
						new RealParamValue(((RealParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("epsilonRel");
			if (param != null) {
				admmParams.setParameter(new Parameter("epsilonRel",
						new RealParamValue(((RealParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("checkObjFunCrit");
			if (param != null) {
				admmParams.setParameter(new Parameter("checkObjFunCrit",
						new BoolParamValue(((BoolParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("checkParamCrit");
			if (param != null) {
				admmParams.setParameter(new Parameter("checkParamCrit",
						new BoolParamValue(((BoolParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("checkHessianCrit");
			if (param != null) {
				admmParams.setParameter(new Parameter("checkHessianCrit",
						new BoolParamValue(((BoolParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("objFunCriteriaChangeType");
			if (param != null) {
				admmParams.setParameter(new Parameter("objFunCriteriaChangeType",
						new StringParamValue(((StringParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("paramCriteriaChangeType");
			if (param != null) {
				admmParams.setParameter(new Parameter("paramCriteriaChangeType",
						new StringParamValue(((StringParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("hessianCriteriaChangeType");
			if (param != null) {
				admmParams.setParameter(new Parameter("hessianCriteriaChangeType",
						new StringParamValue(((StringParamValue) param.getValue()).getValue())));
			}
			// The convergence criteria are renamed to epsilonF, epsilonP and epsilonH.
			param = parameters.getParameter("objFunConverCrit");
			if (param != null) {
				admmParams.setParameter(new Parameter("epsilonF",
						new RealParamValue(((RealParamValue) param.getValue()).getValue())));
			}
			param = parameters.getParameter("paramConverCrit");
			if (param != null) {
				admmParams.setParameter(new Parameter("epsilonP",
						new RealParamValue(((RealParamValue) param.getValue()).getValue())));
			}

			param = parameters.getParameter("hessianConverCrit");
			if (param != null) {
				admmParams.setParameter(new Parameter("epsilonH",
						new RealParamValue(((RealParamValue) param.getValue()).getValue())));
			}
			
			admmParams.setParameter(new Parameter("objectiveFunction", new StringParamValue("Analytic")));
			admmParams.setParameter(new Parameter("ifExportsIterHistory", new BoolParamValue(true)));
			String containerName = "";
			if(!isRecurrent){
				// The entry name embeds the distribution and AFT/RLT, for example
				// admmOutput_WEIBULL_AFT.json.
				containerName = "admmOutput_" + dist + "_" + "AFT" + ".json";
			}else{
				containerName = "admmOutput_" + dist + "_" + "RLT" + ".json";
			}
			admmParams.setParameter(new Parameter("containerEntryName", new StringParamValue(containerName)));
			
			/**
			 * 2. set initial parameters and initial redundancy info 
			 */
			List<ParamValue> listParam = new ArrayList<ParamValue>();
			for(int i = 0; i < initParam.size(); i++){
				Double d = initParam.get(i);
				//scale parameter transform
				if(!isRecurrent){
					// For AFT, the last stratumSize values are per-stratum scale terms and are
					// square-rooted, except for Exponential, which has none. With 5 values and
					// stratumSize 2, indices 3 and 4 are transformed.
					if(i >= (initParam.size() - stratumSize)&&dist != DistributionType.EXPONENTIAL){
						d = Math.sqrt(d);
					}				
				}else{
					if(dist != DistributionType.EXPONENTIAL){
						// For recurrent non-Exponential models the last two values are
						// log-transformed; Exponential logs only the last one.
						if(i == initParam.size() - 2 || i == initParam.size() -1){
							d = Math.log(d);
						}		
					}else{
						//there is only one variance parameter
						if(i == initParam.size() -1){
							d = Math.log(d);
						}	
					}	
					
				}
				
				ParamValue paramVal = new RealParamValue(d);
				listParam.add(paramVal);
			}			
			//when it comes to model selection stage, need to remove initial value when there are 
			//mulitiple distributions
			if (dist.equals(DistributionType.EXPONENTIAL) && distNames.size() > 1) {
				if (isRecurrent) {
					listParam.remove(listParam.size() - 2);
				} else {
					for (int i = 0; i < stratumSize; i++) {
						listParam.remove(listParam.size() - 1);
					}
				}
			}
			// numOfParameters must equal the trimmed list length.
			admmParams.setParameter(new Parameter("numOfParameters", new IntParamValue(listParam.size())));
			admmParams.setParameter(new Parameter("ifSetInitialParams", new BoolParamValue(true)));
			admmParams.setParameter(new Parameter("initialParameters", new ListParamValue(new IterableParamValues(listParam))));
			
			if (initRedun != null) {
				List<ParamValue> listRedun  = new ArrayList<ParamValue>();
				for (int i = 0; i< initRedun.size(); i++) {
					ParamValue paramVal = new BoolParamValue(initRedun.get(i));
					listRedun.add(paramVal);
				}
				admmParams.setParameter(new Parameter("ifSetInitRedundancyInfo", new BoolParamValue(true)));
				//when it comes to model selection stage, need to remove initial redundancy info when there are 
				//mulitiple distributions
				if (dist.equals(DistributionType.EXPONENTIAL)&&distNames.size()>1) {
					if (isRecurrent) {
						listRedun.remove(listRedun.size()-2);
					} else {
						for (int i=0 ; i<stratumSize; i++) 
						{
							listRedun.remove(listRedun.size()-1);
						}
					}
				}
				admmParams.setParameter(new Parameter("initRedundancyInfo", new ListParamValue(new IterableParamValues(listRedun))));
			}	
			
			/**
			 * 3. set the feature selection parameter
			 */
			boolean useFS = false;
			param = parameters.getParameter("featureSelection");
			if ( param != null && param.getValue() != null && param.getValue() instanceof BoolParamValue ){
				 useFS = (boolean) ((BoolParamValue) param.getValue()).getValue();
			}
			
			/**
			 * 4. set the penalty function and its groups
			 */
			if (useFS){
				// The distribution is read back from the shared parameters, which may differ from
				// dist when several distributions are given.
				DistributionType distType = DistributionType.fromString( ParamParser.getParser(parameters).getString("distribution"));
				setPenaltyFunction(admmParams,designMatrix, stratumSize,isRecurrent,distType);
			}
			mulParam.add(admmParams);
		}	
		return mulParam;
	}
	
	/**
	 * We need to make a penalty function with groups for feature selection purpose.
	 * Because intercept term and initial variance parameter(for Weibull, LogLogistic and LogNormal) are not needed to be penalized,
	 * we should put them into noPenaltyGroupStartingParams
	 * @param parameters
	 * @param designMatrix
	 * @param stratumSize
	 * @param isRecurrent
	 * @param distType
	 */
	private static void setPenaltyFunction(MutableParameters parameters, LiteDesignMatrix designMatrix, int stratumSize, boolean isRecurrent, DistributionType distType) {
		// use L1 penalty function
		// set lambda
		parameters.setParameter(new Parameter("penaltyFunction", new StringParamValue("L1")));
		parameters.setParameter(new Parameter("lambda", new RealParamValue(1.0)));

		// penalty group and its starting indices
		List<ModelEffect> effects = designMatrix.getModelEffects();
		int[] startingIndices = null;
		if (!isRecurrent) {
			if (distType != DistributionType.EXPONENTIAL) {
				// There is one group per effect, plus one scale group per non-Exponential AFT
				// model, or plus two for recurrent (one if Exponential).
				startingIndices = new int[effects.size() + 1];
			} else {
				startingIndices = new int[effects.size()];
			}
		} else {
			if (distType != DistributionType.EXPONENTIAL) {
				startingIndices = new int[effects.size() + 2];
			} else {
				startingIndices = new int[effects.size() + 1];
			}
		}

		startingIndices[0] = 0;
		int pos = 0;
		// Starting at stratumSize - 1 offsets the effect boundaries by the extra stratum intercept
		// columns. Only effects.size() - 1 boundaries are filled after index 0.
		int start = stratumSize - 1;
		for (int i = 0; i < effects.size() - 1; i++) {
			startingIndices[pos + 1] = start + designMatrix.getNParams4Effect(i);
			start = startingIndices[pos + 1];
			pos++;
		}

		if (!isRecurrent) {
			if (distType != DistributionType.EXPONENTIAL) {
				// The AFT scale group starts after all design parameters and the extra stratum
				// terms.
				startingIndices[startingIndices.length - 1] = designMatrix.getNParameters() + stratumSize - 1;
			}
		} else {
			if (distType != DistributionType.EXPONENTIAL) {
				startingIndices[startingIndices.length - 2] = designMatrix.getNParameters();
				startingIndices[startingIndices.length - 1] = designMatrix.getNParameters() + 1;
			} else {
				startingIndices[startingIndices.length - 1] = designMatrix.getNParameters();
			}
		}

		List<ParamValue> groupParams = new ArrayList<ParamValue>();
		for (int startInd = 0; startInd < startingIndices.length; startInd++) {
			ParamValue paramVal = new IntParamValue(startingIndices[startInd]);
			groupParams.add(paramVal);
		}
		parameters.setParameter(new Parameter("penaltyGroupStartingParams", new ListParamValue(new IterableParamValues(groupParams))));

		// set intercept and scale parameter into noPenaltyGroupStartingParams
		List<ParamValue> npListParam = new ArrayList<ParamValue>();
		// Index 0 is a group index, the intercept group. The remaining entries are the trailing
		// scale groups, which are also left unpenalized.
		ParamValue npParamVal = new IntParamValue(0);
		npListParam.add(npParamVal);
		if (!isRecurrent) {
			if (distType != DistributionType.EXPONENTIAL) {
				npParamVal = new IntParamValue(startingIndices.length - 1);
				npListParam.add(npParamVal);
			}
		} else {
			if (distType != DistributionType.EXPONENTIAL) {
				npParamVal = new IntParamValue(startingIndices.length - 2);
				npListParam.add(npParamVal);
				npParamVal = new IntParamValue(startingIndices.length - 1);
				npListParam.add(npParamVal);
			} else {
				npParamVal = new IntParamValue(startingIndices.length - 1);
				npListParam.add(npParamVal);
			}
		}
		parameters.setParameter(new Parameter("noPenaltyGroupStartingParams", new ListParamValue(new IterableParamValues(npListParam))));
	}
	
	/**
	 * Generate multiple parallel execution plans.
	 * Each plan represents one distribution for model selection
	 * @param mulParams
	 * @param isOrigData
	 * @return
	 */
	public static ExecutionPlan getMulParalEstimatePlan(
			List<MutableParameters> mulParams, boolean isOrigData){
		List<ExecutionPlan> plans = new ArrayList<ExecutionPlan>();
		for (int i = 0; i < mulParams.size(); i++) {
			plans.add(getEstimatePlan(mulParams.get(i)));
		}
		return new ADMMPlan(plans,isOrigData);
	}
	
	/**
	 * Generate the execution plan for a specific parameters
	 * @param parameters
	 * @return
	 */
	private static ExecutionPlan getEstimatePlan(final MutableParameters parameters) {
		ExecutionPlan plan = new DelegateExecutionPlan() {
			
			@Override
			public String getModuleId() {
				return "admm";
			}
			
			@Override
			public String getDirectorId() {
				return "admm";
			}	
			
			@Override
			public Parameters getParameters() {				
				return parameters;
			}

			@Override
			public ContainerChannel getInputContainers() {				
				return null;
			}		
			
		};
		return plan;
	}
	/**
	 * Extract ADMM results from DirectorExecutionResults
	 * @param results
	 * @return
	 */
	public static List<Tuple3<String,ADMMOptimHistory,Boolean>> extractResultFromADMM(DirectorExecutionResults results){
		List<Tuple3<String,ADMMOptimHistory,Boolean>> admmResults = new ArrayList<Tuple3<String,ADMMOptimHistory,Boolean>>();
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		
		// This check is redundant with the while loop, and an empty result gives an empty list.
		if (it.hasNext()) {
			while(it.hasNext()){
				DirectorExecutionResults.Result result = it.next();
				if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
					ContainerIterator inContainerIterator = result.asContainerChannel().getContainerIterator();
					while (inContainerIterator.hasNext()) {
						ReadableContainer container = inContainerIterator.next();
						container.open();
						try{
							String containerName = container.getName();
							// Each container entry is always read as admmOutput.json, not the
							// per-distribution containerEntryName, and a missing entry aborts
							// everything.
							ContainerReadEntry entry = container.getEntry("admmOutput.json");
							if (entry == null)
								throw new ACException(ACMessages.JSON_NOT_EXISTING);
								
							InputStream inputStream = entry.getData();
							// A null stream silently skips that container.
							if (inputStream != null) {
								try {
									JSONObject obj = JSONObject.parse(inputStream);
									JsonReader jsonReader = new JsonReader(Persistence.PersistenceProfile.storage);	
									//an optional isInternalValid property in "admmOutput.json" tells whether
									//the data passed ADMM's internal check; it defaults to valid
									Boolean admmInternalValid = true;
									if(obj.containsKey("isInternalValid")) {
										// This cast fails if the property is present but not a
										// Boolean.
										admmInternalValid = (Boolean)obj.get("isInternalValid");
									}
									ADMMOptimHistory hist = jsonReader.readJson(ADMMOptimHistory.class, obj); 			
									admmResults.add(new Tuple3<String,ADMMOptimHistory,Boolean>(containerName, hist,admmInternalValid));
								} catch (IOException e) {
									throw new ACException(ACMessages.JSON_PARSE_ERROR);
								}
							}
						}finally{
							// The container is closed even when parsing throws.
							IOUtils.close(container);
						}					
					}						
				}
			}	
		}
		return admmResults;
	}
	
	/**
	 * Generate output effects and their estimates. 
	 * In some scenarios, only some terms show up in model though there are multiple terms in design matrix.
	 * ADMM module could select features(model parameters), the output effects are based on output parameters.
	 * @param designMatrix
	 * @param estParams
	 * @param stratumSize
	 * @param scaleParamSize
	 * @return Tuple3<ArrayList<ModelEffect>, ArrayList<Double>,ArrayList<Integer>>
	 */
	public static Tuple3<ArrayList<ModelEffect>,ArrayList<Double>,ArrayList<Integer>> generateOutputEffects(
			LiteDesignMatrix designMatrix, List<Double> estParams,  int stratumSize, int scaleParamSize) {
		ArrayList<ModelEffect> selectedEffects = new ArrayList<ModelEffect>();
		ArrayList<Double> selectedEstParams = new ArrayList<Double>();
		ArrayList<Integer> selectedIndex = new ArrayList<Integer>();		
		int[] numParams = designMatrix.getvNEffectParams();
		List<ModelEffect> effects = designMatrix.getModelEffects();
		
		int starting = stratumSize;
		// The first stratumSize estimates are the intercepts and are always kept. The effect at
		// index 0 is therefore skipped in the term loop.
		for (int i = 0; i < stratumSize; i++) {
			selectedEstParams.add(estParams.get(i));
			selectedIndex.add(i);
		}
		//the intercept parameters (first stratumSize) are always kept; the first term is skipped below
		for (int i = 1; i < numParams.length; i++) {// for each dummy term or
													// interaction term(only
													// continuous predictor)
			int numParam = numParams[i];
			boolean allZero = true;
			for (int j = 0; j < numParam; j++) {// check if all estimates for
												// current dummy term are zero
				int ind = starting + j;
				// A term is kept if any estimate has magnitude of at least 1e-12, and then all of
				// its parameters are copied. For example, numParam 3 with values (0, 0.2, 0) keeps
				// all three.
				if (Math.abs(estParams.get(ind)) >= 1e-12) {
					allZero = false;
					for (int k = starting; k < starting + (numParam); k++) {
						selectedEstParams.add(estParams.get(k));
						selectedIndex.add(k);
					}
					break;
				}
			}
			// This advances past the term whether it is kept or not, so later indices stay aligned
			// with estParams.
			starting += numParam;
			// all estimated for current term are zero, which is considered to be the reference category
			// so don't add Effect in result
			if (!allZero) {
				selectedEffects.add((ModelEffect) effects.get(i).clone());
			}
		}
		//append variance
		for (int count = scaleParamSize; count > 0; count--) {
			// The last scaleParamSize estimates are appended in their original order.
			selectedEstParams.add(estParams.get(estParams.size() - count));
			selectedIndex.add(estParams.size() - count);
		}
		
		return new Tuple3<ArrayList<ModelEffect>,ArrayList<Double>, ArrayList<Integer>>(selectedEffects, selectedEstParams, selectedIndex);
	}
}
