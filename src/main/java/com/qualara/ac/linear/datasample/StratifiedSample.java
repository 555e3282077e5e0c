/*
 * Builds a map/reduce plan that draws a stratified sample of records, with one stratum per target
 * category. The constructor turns the category values and counts into a parameter structure and
 * stores it in sampleParam, together with the seed, the repeatable flag and an optional frequency
 * field. The map stream chains a record filter, a field filter limited to the target, weight and
 * input variables, and a sampling mapper. The reduce stream runs the sampling reducer and sends
 * its output to "application". Both sampling components read the same sampleParam list through
 * getParameters, and the sort specs order records by target and then by record-type and
 * split/record ids.
 */
package com.qualara.ac.linear.datasample;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.linear.settings.LinearSettings;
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

public class StratifiedSample implements DataParallelPlan,SortSpec {

	/**
	 * Wraps a list so it can be handed over as an Iterable; each iterator walks the list by index
	 * from zero and reads it live, not from a copy.
	 */
	private class IterParam implements Iterable<ParamValue>{
		
		private List<ParamValue> content = null;
		
		public IterParam(List<ParamValue> content){
			this.content = content;
		}
		@Override
		public Iterator<ParamValue> iterator() {

			return new Iterator<ParamValue>() {
			
				private int  ind = 0;
				@Override
				public boolean hasNext() {
					return ind < content.size();
				}

				@Override
				public ParamValue next() {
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
	 * One stratum: its key values converted to typed parameter values, the number of records to
	 * sample from it, and the number of records it holds.
	 */
	private class StrataParam {
		
		private double samplingCount = 0;
		private double recordCount = 0;
		private List<ParamValue> keyVals = null;
		
		public StrataParam(DataVal[] keyVals, double samplingCount,  double recordCount){
			
			this.keyVals = new ArrayList<ParamValue>();
			// The element type is chosen from the first key value alone, and every key is then
			// cast to that type, so all keys must share the first one's type.
			if ( keyVals==null || keyVals.length == 0){
				this.keyVals = null;
			}
			else if ( keyVals[0].getDataType() == DataVal.DataType.INT ){
				for ( int i=0; i<keyVals.length; i++ ){
					this.keyVals.add(new ExpectIntParam( ((IntVal)keyVals[i]).getVal() )  );
				}
			}
			else if ( keyVals[0].getDataType() == DataVal.DataType.REAL
					|| keyVals[0].getDataType() == DataVal.DataType.TIME 
					|| keyVals[0].getDataType() == DataVal.DataType.DATE 
					|| keyVals[0].getDataType() == DataVal.DataType.TIMESTAMP){
				
				// TIME, DATE and TIMESTAMP keys are read as RealVal and passed on as real-valued
				// parameters.
				for ( int i=0; i<keyVals.length; i++ ){
					this.keyVals.add(new ExpectRealParam( ((RealVal)keyVals[i]).getVal() )  );
				}
			}
			else if ( keyVals[0].getDataType() == DataVal.DataType.STRING){
				for ( int i=0; i<keyVals.length; i++ ){
					this.keyVals.add(new ExpectStringParam( ((StringVal)keyVals[i]).getVal() )  );
				}				
			}
			else {
				// Any other type leaves keyVals null, which makes getParamValue return null for
				// this stratum.
				this.keyVals = null;
			}
			this.samplingCount = samplingCount;
			this.recordCount = recordCount;
	
		}
		
		/**
		 * Returns null when there are no usable keys, so that stratum becomes a null entry in the
		 * strata list.
		 */
		public ExpectStructParam getParamValue(){
			
			if ( keyVals == null )
				return null;
			else {
				// Both counts are cast to long, which drops any fraction, so 12.7 would become 12.
				return new ExpectStructParam(
							Parameter.makeIntParam("samplingCount", (long)this.samplingCount ),
							Parameter.makeIntParam("recordCount",   (long)this.recordCount ),
							new Parameter("key", new ExpectListParam(new IterParam(this.keyVals))) 
					   );
			}
		}

	}
	
	private static Logger log = Logger.getLogger(StratifiedSample.class);

	protected LinearSettings settings = null;
	protected VarList varList = null;
	
	/**
	 * Holds the sampling parameters shared by the mapper and the reducer, in the order
	 * getParameters yields them.
	 */
	private List<Parameter> sampleParam = null;	
	private List<ParamValue> keyFields = null;
	/**
	 * Holds one struct per target category, in the same order as the category arrays passed to the
	 * constructor.
	 */
	private List<ParamValue> strata = null;
	
	
	private String tgtField = null;
	private boolean repeatable = false;
	/**
	 * Stays NaN unless the constructor sets it; a missing value adds the record-type field to the
	 * secondary sort.
	 */
	private double recordCount = Double.NaN;
	
	
	protected Parameters filterFieldSettings = null;
	protected Parameters gleSettings = null;
	
	/**
	 * tgtCatValues and tgtCatCounts are parallel arrays: entry i of each describes the same target
	 * category.
	 */
	public StratifiedSample( final MutableParameters pars, final LinearSettings settings, final VarList varList, 
						     final String tgtField, final String freqField, final DataVal[] tgtCatValues, final double[] tgtCatCounts,
						     final long randomSeed, final boolean repeatable, final double samplingCount, final double recordCount ){
	
		// Null arrays, or arrays of different lengths, are rejected before any state is set.
		if ( tgtCatValues == null || tgtCatCounts == null || tgtCatCounts.length != tgtCatValues.length ){
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		gleSettings = pars;
		this.settings = settings;
		this.varList = varList;
		this.tgtField = tgtField;
		this.repeatable = repeatable;
		this.recordCount = recordCount;
	
		sampleParam = new ArrayList<Parameter>();
		keyFields   = new ArrayList<ParamValue>();
		// The target field is the single stratification key.
		keyFields.add( new ExpectStringParam( tgtField ) );
		
		strata = new ArrayList<ParamValue>();
		
		ExpectStructParam stratiPara = null;
		
		// each category is sampled at the overall rate, keeping at least one record
		final double rate = samplingCount/recordCount;	
		for ( int i=0 ; i<tgtCatCounts.length; i++ ){
		
			DataVal[] tgtICatVal = new DataVal[1];
			tgtICatVal[0] = tgtCatValues[i];
			
			// For example, samplingCount 100 and recordCount 1000 give a rate of 0.1, so a
			// category of 250 records gets 25, while a category of 7 gets floor(0.7) = 0, which is
			// raised to 1.
			double iSamplingCount = tgtCatCounts[i] * rate;
			iSamplingCount = Math.floor(iSamplingCount);			
			if ( iSamplingCount < 1 ) iSamplingCount = 1.0d;		
			strata.add( ( new StrataParam( tgtICatVal, iSamplingCount, tgtCatCounts[i] ) ).getParamValue() );
		}
		
		// keyFields is wrapped in IterParam, while the strata list is passed directly.
		stratiPara = new ExpectStructParam( 
					   new Parameter( "keyFields", new ExpectListParam(new IterParam(keyFields)) ),
					   new Parameter( "strata",    new ExpectListParam(strata) )
					);
		
		sampleParam.add( Parameter.makeIntParam(  "randomSeed", randomSeed ) );	
		sampleParam.add( Parameter.makeBoolParam( "repeatable", repeatable )  );
		// An empty freqField means there is no frequency field, so that parameter is left out.
		if ( ! freqField.equals("") ){
			sampleParam.add( Parameter.makeStringParam(  "frequencyField", freqField ) );
		}
		
		// The stratification struct is added last, after the seed, the repeatable flag and the
		// optional frequency field.
		sampleParam.add( new Parameter("stratification", stratiPara ) );
	}
	
	/**
	 * filterFieldSettings is rebuilt here, so the used-field list reflects varList and settings at
	 * the time of each call; data flows from component 0 to 1 to 2.
	 */
	@Override
	public ExecutionStream getMapStream() {

		if ( log.isDebugEnabled() ){
        	log.debug("getMapStream");
        }
		
		filterFieldSettings = new Parameters(
				new Parameter("fieldList", new ListParamValue( getUsedFields() ) )
		);
		
		return new ExecutionStream(
				   "MAP",
				   new Components(
	  				   new StreamComponent() {
				    	{
				    		id = "0";
				    		componentId = "gleFilterRecords";
				    		moduleId = "gleFilterRecords";
				    		// The record filter receives the constructor's pars as they are.
				    		parameters = gleSettings;
				    		
				    	}
				   },	
				   new StreamComponent() {
			    	{
			    		id = "1";
			    		componentId = "filterFields";
			    		moduleId = "filterFields";
			    		parameters = filterFieldSettings;
			    		
			    	}
			   },
			   new StreamComponent() {
				    	{
				    		id = "2";
				    		componentId = "mapper";
				    		moduleId = "complexSampling";
				    		// The mapper and the reducer both use getParameters, so they see the
				    		// same sampling settings.
				    		parameters = getParameters();
				    	}
			   }),
			   new DataConnections()
			    	.connect("0",  "1" )
			    	.connect("1",  "2" ),
			   null
		);
	}

	@Override
	public ExecutionStream getReduceStream() {
		
		if ( log.isDebugEnabled() ){
        	log.debug("getReduceStream");
        }
		
        // The single reducer component feeds its output straight to "application".
        return new ExecutionStream(
                "REDUCE",
                new Components(new StreamComponent() {
                        {
                                id = "0";
                                componentId = "reducer";
                                moduleId = "complexSampling";
                                parameters = getParameters();
                        }
                }),
                new DataConnections()
                        .connect("0", "application"),
                null
        );
	}
	
	
	/**
	 * Builds a Parameters over a live view of sampleParam; each iteration reads the list's current
	 * contents by index.
	 */
	private Parameters getParameters(){
	    return new Parameters(new Iterable<Parameter>(){
	    	@Override
	    	public Iterator<Parameter> iterator() {
	    		return new Iterator<Parameter>(){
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

	/**
	 * The primary sort on the target field, in ascending order, brings together the records of
	 * each stratum.
	 */
	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {
		LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String,Direction>>();
	
		sortFields.add( new Tuple2<String, Direction>( tgtField,SortSpec.Direction.ASC) );
		return sortFields;
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		// A LinkedHashSet keeps insertion order, so the record-type field comes before the split
		// id, which comes before the record id.
		LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String,Direction>>();
		
	
		if ( MissingValue.isMissing(recordCount) ){
			sortFields.add( new Tuple2<String, Direction>( "__record_type__",SortSpec.Direction.ASC) );
		}
		
		// Repeatable sampling adds split id and record id, so records reach the sampler in a fixed
		// order.
		if ( repeatable ){
			sortFields.add( new Tuple2<String, Direction>( "__split_id__",   SortSpec.Direction.ASC) );
			sortFields.add( new Tuple2<String, Direction>( "__record_id__",  SortSpec.Direction.ASC) );
		}		

	    return sortFields;
	}

	
	/**
	 * Lists field names in order: target, frequency weight, regression weight, then the inputs; -1
	 * means the weight variable is absent, and duplicate names are not removed.
	 */
	private List<ParamValue> getUsedFields(){
		
		List<ParamValue> usedVarList = new ArrayList<ParamValue>();
		
		usedVarList.add( new StringParamValue(varList.getTarget().getName() ) );
	
		int freqVar = settings.getRegSettings().getFrequencyWeightVar();
	
	 	if (freqVar != -1 ) //freq weight
	 		usedVarList.add( new StringParamValue(varList.getVar(freqVar).getName() ) );
	 	
	 	int regVar = settings.getRegSettings().getRegrWeightVar();
	 	if ( regVar != -1 ) //regression weight
	 		usedVarList.add( new StringParamValue(varList.getVar(regVar).getName() ) );
	 	
	 	List<Variable> inputList = varList.getInputs();
	 	for ( Variable var : inputList){
	 		usedVarList.add( new StringParamValue(var.getName() ) );
	 	}
	 		 	
	 	return usedVarList;
	}
	
}
