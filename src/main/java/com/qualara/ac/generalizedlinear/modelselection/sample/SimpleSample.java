/*
 * Plans a map-reduce job that draws a simple random sample for generalized linear model selection,
 * sized by the variable-selection settings. In the map stream each record passes through
 * gleFilterRecords, then a field filter that keeps only the variables the model uses, then the
 * mrsampling mapper. The mrsampling reducer gets the same sampling parameters. The constructor
 * computes the sampling ratio once, while getMapStream builds the field list and the sampling
 * parameters each time it is called.
 */
package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SimpleSample implements DataParallelPlan {
	
	double samplingRatio;
	int simpleSampleSize;
	int randomSeed;
	
	private static Logger log = Logger.getLogger(SimpleSample.class);
	
	protected GLESettings settings = null;
	protected VarList varList = null;
	protected Parameters filterFieldSettings = null;
	protected Parameters samplingSettings = null;
	protected Parameters gleSettings = null;
	
	public SimpleSample(MutableParameters pars,GLESettings settings,VarList varList, double caseCount) {
		this.gleSettings = pars;
		this.settings = settings;
		this.varList = varList;
		// The configured sample size is both the numerator of the ratio and the maximumSample sent
		// to the sampler.
		this.simpleSampleSize = settings.getVarSelectSettings().getSimpleSampleSize();
		
		// simpleSampleSize is widened to double, so this is real division. A size of 1000 with
		// 50000 cases gives 0.02, and a caseCount of 0 gives Infinity.
		samplingRatio = simpleSampleSize / caseCount;
		// The seed is fixed, so every plan built this way passes the same seed to the sampler.
		randomSeed = 12345;
	}

	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
				
		// Component 0 feeds the field filter, which feeds the sampler, which feeds the
		// application, as in StratifiedSample.
		Set<String> dataConnectionDests = new HashSet<String>();
		dataConnectionDests.add("1");
		
		// This is rebuilt on every call from the current settings and variable list.
		filterFieldSettings = new Parameters(
	            new Parameter("fieldList", new ListParamValue(getUsedFields()))
	        );
		
		// samplingSettings is also read by getReduceStream. The reducer therefore gets null
		// parameters unless getMapStream has run first.
		samplingSettings = new Parameters(   
				Parameter.makeRealParam("samplingRatio", samplingRatio),
				Parameter.makeIntParam("randomSeed", randomSeed),
				Parameter.makeIntParam("maximumSample", simpleSampleSize),
				Parameter.makeBoolParam("discard", false));
		
		return new ExecutionStream("MAP", new Components(
				new StreamComponent() {{
					id = "0"; 
					componentId="gleFilterRecords";
					moduleId = "gleFilterRecords";
					parameters = SimpleSample.this.gleSettings; 
				}},
				new StreamComponent() {{
					id = "1"; 
					componentId="filterFields";
					moduleId = "filterFields";
					parameters = SimpleSample.this.filterFieldSettings; 
				}},
				new StreamComponent() {{
					id = "2"; 
					componentId = "mapper";
					moduleId = "mrsampling";
					parameters = SimpleSample.this.samplingSettings; 
				}}),
				new DataConnections()
				.connect("0",dataConnectionDests)
				.connect("1","2")
				.connect("2","application"),
				null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
		return new ExecutionStream("REDUCE", new Components(
				new StreamComponent() {{
					id = "0"; 
					componentId = "reducer";
					moduleId = "mrsampling";
					// This reads samplingSettings, which getMapStream assigns. Request the map
					// stream before this one so the reducer gets its parameters.
					parameters = SimpleSample.this.samplingSettings; 
				}}),
				new DataConnections().connect("0", "application"),
				null);
	}
	
	/**
	 * Lists field names in a fixed order: target, frequency weight, regression weight, every
	 * input, offset, trials, record id. Each optional field is looked up in varList by index and
	 * skipped when its setting is -1. Names are not deduplicated, so a variable that plays two
	 * roles appears twice.
	 */
	private List<ParamValue> getUsedFields(){
		List<ParamValue> usedVarList = new ArrayList<ParamValue>();
		usedVarList.add(new StringParamValue(varList.getTarget().getName()));
		int freqVar = settings.getFrequencyWeightVar();
		if(freqVar!=-1)
			usedVarList.add(new StringParamValue(varList.getVar(freqVar).getName()));
		int regVar = settings.getRegrWeightVar();
		if(regVar!=-1)
			usedVarList.add(new StringParamValue(varList.getVar(regVar).getName()));
		List<Variable> inputList = varList.getInputs();
		for(Variable  var : inputList){
			usedVarList.add(new StringParamValue(var.getName()));
		}
	    int offsetVar = settings.getOffsetField();
	    if(offsetVar!=-1)
	    	usedVarList.add(new StringParamValue(varList.getVar(offsetVar).getName()));
	    int trialsVar = settings.getTrialsField();
	    if(trialsVar!=-1)
	    	usedVarList.add(new StringParamValue(varList.getVar(trialsVar).getName()));
	    int recordIdVar = settings.getRecordIdField();
	    if(recordIdVar!=-1)
	    	usedVarList.add(new StringParamValue(varList.getVar(recordIdVar).getName()));
	    return usedVarList;
	}
}
