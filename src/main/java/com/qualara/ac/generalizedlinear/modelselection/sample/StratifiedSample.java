/*
 * Plans a map-reduce job that draws a sample for generalized linear model selection, stratified by
 * the values of the target field. The constructor turns each target category and its record count
 * into a stratum with a proportional sampling count. It packs these strata, the seed, the
 * repeatable flag and an optional frequency field into sampleParam. Records flow through
 * gleFilterRecords, a field filter restricted to the model's variables, and the complexSampling
 * mapper; the complexSampling reducer reads the same sampleParam. As a SortSpec, the plan sorts by
 * target value and adds secondary keys when the record count is missing or the sample must be
 * repeatable.
 */
package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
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
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class StratifiedSample implements DataParallelPlan, SortSpec{
	
	/**
	 * Adapts a list to Iterable by reading it by index each time iterator() is called, so later
	 * changes to the list are seen. remove does nothing.
	 */
	private class IterParam implements Iterable<ParamValue>{
		private List<ParamValue> content = null;
		
		public IterParam(List<ParamValue> content) {
			this.content = content;
		}

		@Override
		public Iterator<ParamValue> iterator() {
			return new Iterator<ParamValue>() {
				private int ind = 0;
				
				@Override
				public boolean hasNext() {
					return ind < content.size();
				}

				@Override
				public ParamValue next() {
					// Calling next after hasNext is false makes content.get throw
					// IndexOutOfBoundsException.
					ParamValue val = content.get(ind);
					ind++;
					return val;
				}
				
				@Override
				public void remove() {
				}
			};
		}
	}

	/**
	 * Holds one stratum: its key values, how many records to draw, and how many records exist.
	 */
	private class StrataParam{
		private double samplingCount = 0;
		private double recordCount = 0;
		private List<ParamValue> keyVals = null;
		public StrataParam(final DataVal[] keyVals,double samplingCount, double recordCount) {//keyVals:only one key field
			this.keyVals = new ArrayList<ParamValue>();
			// Null or empty keys leave keyVals null, which makes getParamValue return null.
			if(keyVals == null || keyVals.length == 0){
				this.keyVals = null;
			}else{
				//param type: only allow string, int, real
				if(DataVal.DataType.INT == keyVals[0].getDataType()){
					for(int i=0;i<keyVals.length;i++){
						this.keyVals.add(new ExpectIntParam(((IntVal)keyVals[i]).getVal()));
					}
				}else if(DataVal.DataType.REAL == keyVals[0].getDataType() ||
						 DataVal.DataType.TIME == keyVals[0].getDataType() ||
						 DataVal.DataType.DATE == keyVals[0].getDataType() ||
						 DataVal.DataType.TIMESTAMP == keyVals[0].getDataType()){
					// TIME, DATE and TIMESTAMP values are cast to RealVal as well and sent as real
					// parameters.
					for(int i=0;i<keyVals.length;i++){
						this.keyVals.add(new ExpectRealParam(((RealVal)keyVals[i]).getVal()));
					}
				}else if(DataVal.DataType.STRING == keyVals[0].getDataType()){
					for(int i=0;i<keyVals.length;i++){
						this.keyVals.add(new ExpectStringParam(((StringVal)keyVals[i]).getVal()));
					}
				}else{
					// Any other type also leaves keyVals null, so this stratum becomes null in
					// getParamValue.
					this.keyVals = null;
				}
			}
			this.samplingCount = samplingCount;
			this.recordCount = recordCount;
		}

		public ExpectStructParam getParamValue(){
			if(keyVals==null)
				return null;
			// Both counts are truncated to long. A NaN count becomes 0 under Java's cast rules.
			return new ExpectStructParam(
					Parameter.makeIntParam("samplingCount", (long)samplingCount),
					Parameter.makeIntParam("recordCount", (long)recordCount),
					new Parameter("key", new ExpectListParam(new IterParam(keyVals))));
		}
	}
	
	private static Logger log = Logger.getLogger(StratifiedSample.class);
	
	protected GLESettings settings = null;
	protected VarList varList = null;
	
	/**
	 * Built once in the constructor and shared by the map and reduce sampling components.
	 */
	private List<Parameter> sampleParam = null;
	
	private List<ParamValue> keyFields = null;

	/**
	 * Holds one struct per target category, in the order of tgtCatValues. An entry is null when
	 * its key type is not supported.
	 */
	private List<ParamValue> strata = null;
	private String tgtField = null;
	private boolean repeatable = false;
	/**
	 * Stays NaN unless the constructor sets it; getSecondarySortingFields tests it with
	 * MissingValue.
	 */
	private double recordCount = Double.NaN;
	
	protected Parameters filterFieldSettings = null;
	protected Parameters gleSettings = null;
	
	public StratifiedSample(MutableParameters pars,GLESettings settings,VarList varList, final String tgtField ,final String freqField, final DataVal[] tgtCatValues, final double[] tgtCatCounts, 
							long randomSeed, boolean repeatable, double samplingCount, double recordCount) {
		// Every category value needs a count at the same index; otherwise construction fails.
		if(tgtCatValues ==null ||tgtCatCounts==null ||tgtCatCounts.length!=tgtCatValues.length){
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		this.gleSettings = pars;
		this.settings = settings;
		this.varList = varList;
		this.tgtField = tgtField;
		this.repeatable = repeatable;
		this.recordCount = recordCount;
		
		sampleParam = new ArrayList<Parameter>();
		ExpectStructParam stratiPara = null;
		keyFields = new ArrayList<ParamValue>();
		keyFields.add(new ExpectStringParam(tgtField));
		strata = new ArrayList<ParamValue>();
		// One rate is applied to every stratum's count; for example, 1000 / 50000 gives 0.02.
		double rate = samplingCount / recordCount;
		for(int i=0;i<tgtCatCounts.length;i++){
			DataVal[] tgtICatVal = new DataVal[1];
			tgtICatVal[0] = tgtCatValues[i];
			// each stratum gets its proportional share, at least one record
			double iSamplingCount = tgtCatCounts[i] * rate;
			// With a rate of 0.02, a stratum of 120 records gives 2.4, floored to 2. A stratum of
			// 30 gives 0.6, floored to 0 and then raised to 1. A NaN rate stays NaN, because NaN <
			// 1 is false.
			iSamplingCount = Math.floor(iSamplingCount);
			if(iSamplingCount<1){
				iSamplingCount = 1;
			}
			// Each stratum gets a one-element key array holding its category value.
			strata.add(new StrataParam(tgtICatVal,iSamplingCount,tgtCatCounts[i]).getParamValue());
		}
				
		// keyFields names only the target field, which matches the one-value key in each stratum.
		stratiPara = new ExpectStructParam(
				new Parameter("keyFields", new ExpectListParam(new IterParam(keyFields))),
				new Parameter("strata", new ExpectListParam(strata)));

		this.sampleParam.add(Parameter.makeIntParam("randomSeed", randomSeed));
		this.sampleParam.add(Parameter.makeBoolParam("repeatable", repeatable));
		// When freqField equals the empty string, no frequencyField parameter is sent. A null
		// freqField throws a NullPointerException here.
		if(!freqField.equals("")){
			this.sampleParam.add(Parameter.makeStringParam("frequencyField", freqField));
		}
		this.sampleParam.add(new Parameter("stratification", stratiPara));
	}

	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
		
		// This is rebuilt on every call from the current settings and variable list.
		filterFieldSettings = new Parameters(
	            new Parameter("fieldList", new ListParamValue(getUsedFields()))
	        );
		
		return new ExecutionStream("MAP", new Components(
				new StreamComponent() {{
					id = "0"; 
					componentId="gleFilterRecords";
					moduleId = "gleFilterRecords";
					parameters = StratifiedSample.this.gleSettings; 
				}},
				new StreamComponent() {{
					id = "1"; 
					componentId="filterFields";
					moduleId = "filterFields";
					parameters = StratifiedSample.this.filterFieldSettings; 
				}},
				new StreamComponent() {{
					id = "2"; 
					componentId = "mapper";
					moduleId = "complexSampling";
					
					// The mapper and the reducer each get a fresh view that reads sampleParam when
					// iterated.
					parameters = StratifiedSample.this.getParameters();
				}}),
				new DataConnections()
				.connect("0", "1")
				.connect("1","2"),
				null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
		return new ExecutionStream("REDUCE", new Components(
				new StreamComponent() {{
					id = "0"; 
					componentId = "reducer";
					moduleId = "complexSampling";
					
					parameters = StratifiedSample.this.getParameters();
				}}),
				new DataConnections().connect("0", "application"),
				null);
	}
	
	/**
	 * Wraps sampleParam in a live, index-based view instead of copying it. Each iterator starts
	 * again from index 0.
	 */
	private Parameters getParameters(){
		return new Parameters(new Iterable<Parameter>() {

			@Override
			public Iterator<Parameter> iterator() {
				return new Iterator<Parameter>() {
					private int ind = 0;
					
					@Override
					public boolean hasNext() {
						return ind < sampleParam.size();
					}

					@Override
					public Parameter next() {
						Parameter param = sampleParam.get(ind);
						ind++;
						return param;
					}
					
					@Override
					public void remove() {
					}
				};
			}
		
		});
	}

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {
		LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
		// The primary ascending sort on the target field brings records with the same target
		// value, and so the same stratum, next to each other.
		sortFields.add(new Tuple2<String,Direction>(this.tgtField,Direction.ASC));
	  	return sortFields;
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
		// __record_type__ is added only when recordCount is missing, and then comes ahead of any
		// repeatable keys, since LinkedHashSet keeps insertion order.
		if(MissingValue.isMissing(this.recordCount)){
			sortFields.add(new Tuple2<String,Direction>("__record_type__",Direction.ASC));
		}
		// For repeatable sampling, split id and then record id give a fixed order within each
		// target value.
		if(repeatable){
			sortFields.add(new Tuple2<String,Direction>("__split_id__",Direction.ASC));
			sortFields.add(new Tuple2<String,Direction>("__record_id__",Direction.ASC));
		}
	  	return sortFields;
	}
	
	/**
	 * Builds the same field list, in the same order, as SimpleSample.getUsedFields. Optional
	 * fields whose setting is -1 are left out, and duplicate names are kept.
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
