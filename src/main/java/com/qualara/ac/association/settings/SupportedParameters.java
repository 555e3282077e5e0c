/*
 * Declares, once at class load, every parameter the star module accepts, with its default and, for
 * numbers, its allowed range, by registering them in one static ExpectParamGenerator. Simple
 * values go in through typed helpers. Lists of structures (binning cut points, excluded pairs,
 * variable sets, shape dependences) are described by building a template StructParamValue and
 * wrapping it in an ExpectListParam. getSupportedParameters hands the collected set to callers
 * such as the component descriptor.
 */
package com.qualara.ac.association.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SupportedParameters
{
    /**
     * Shared by all callers and filled only in the static block below, so the set is complete
     * before getSupportedParameters can first run.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
    
    static 
    {
        supportParams.addStringParam("ItemCreationFromFlag", "ONLY_TRUE");
        
        // Template for each BinningInfo entry: a variable name string plus a list of real cut
        // points.
        ParamValue[] elements = new ParamValue[]{
        		new StructParamValue(
        				Parameter.makeStringParam("ContVarName", ""),
        				new Parameter("CutPoints", new ExpectListParam(new RealParamType()))
        		)
        		};
        supportParams.addExpectParam("BinningInfo", new ExpectListParam(elements));
        
        // Integer parameters take default, minimum and maximum; NBins defaults to 5 within 2 to
        // 10.
        supportParams.addIntParam("NBins", 5, 2, 10);
        // MinSupport defaults to 0.1 within 0.0 to 1.0; the two trailing false flags, also passed
        // for MinConfidence and MinAntSupport, are absent on MinLift and the later real
        // parameters.
        supportParams.addRealParam("MinSupport", 0.1, 0.0, 1.0, false, false);
        supportParams.addRealParam("MinConfidence", 0.8, 0.0, 1.0, false, false);
        supportParams.addIntParam("MaxLength", 6, 2, 10);
        supportParams.addRealParam("MinAntSupport", 0.2, 0.0, 1.0, false, false);
        supportParams.addIntParam("MaxNAnt", 5, 1, 9);
        supportParams.addIntParam("MaxNCons", 1, 1, 5);
        // Double.MAX_VALUE as the upper bound leaves MinLift effectively unbounded above, with 1.0
        // as its floor.
        supportParams.addRealParam("MinLift", 2.0, 1.0, Double.MAX_VALUE);
        supportParams.addBoolParam("HasRuleWithEmptyAntecedent", false); 
        supportParams.addIntParam("MaxNRules", 1000, 1, 10000);
        supportParams.addStringParam("RuleCriterion", "Confidence");
        supportParams.addStringParam("FrequencyWeight", "");
        supportParams.addStringListParam("InputFields");
        supportParams.addStringListParam("OutputFields");
        supportParams.addStringListParam("BothFields");
        
        // Reuses elements for a new template: each PairsToExclude entry is a structure of two
        // strings keyed "0" and "1".
        elements = new ParamValue[]{
        		new StructParamValue(
        				Parameter.makeStringParam("0", ""),
        				Parameter.makeStringParam("1", "")
        		)
        		};
         supportParams.addExpectParam("PairsToExclude", new ExpectListParam(elements));
        
        // 'SameEncoding' specifies var sets for which unique encoding is applied in Apriori.
        elements = new ParamValue[]{
        		new StructParamValue(
        				new Parameter("varSet", new ExpectListParam(new StringParamType()))
        		)
        };
        
        supportParams.addExpectParam("SameEncoding", new ExpectListParam(elements));

         // Each ShapeVarDependence entry names one shape variable and a list of variable names
         // tied to it.
         elements = new ParamValue[]{
        		new StructParamValue(
        				Parameter.makeStringParam("ShapeVarName", ""),
        				new Parameter("DependedVarName", new ExpectListParam(new StringParamType()))
        		)
        		};
         supportParams.addExpectParam("ShapeVarDependence", new ExpectListParam(elements));
       supportParams.addIntParam("MaxNRules4Map", 5, 0, 10);
      
       supportParams.addIntParam("MaxUnusualRules", 10, 0, 1000);
       
       supportParams.addRealParam("Coeff4Unusual", 3.0, 1.0, 9.0);
       
       // EventCoordinates is a single structure rather than a list, holding the names of the X and
       // Y location fields.
       supportParams.addExpectParam("EventCoordinates", new ExpectStructParam(
     		new StructParamValue(
     				Parameter.makeStringParam("EventLocX", ""),
     				Parameter.makeStringParam("EventLocY", "")
     		)));
       supportParams.addStringParam("EventLocId", "");
       supportParams.addStringListParam("GeoContextLocIds");
       
       // The default -1 sits at the bottom of its own range, so it passes the range check as a
       // real value.
       supportParams.addIntParam("NumOfMappers", -1, -1, 1000);
       supportParams.addIntParam("NumOfReducers", 1, 1, 1000);
       supportParams.addBoolParam("MiningRulesInReducer", true);
       
       supportParams.addBoolParam("UseCandidateItemSets", true);
    	   
       supportParams.addIntParam("LimitNumOfCats4Nominal", 250, 10, 300);
       supportParams.addIntParam("LimitNumOfCats4Ordinal", 50, 5, 100);
       supportParams.addStringParam("JobType", "ModelBuilding");
       
       supportParams.addRealParam("HighestSupport4Item", 0.95, 0.9, 1.0);
       
       // ActualNumOfReducers defaults to 1, as does ReduceTaskCapacity below; StarIterativeMRPlan
       // overwrites ReduceTaskCapacity at run time from the max.reduce.parallel.tasks property.
       supportParams.addIntParam("ActualNumOfReducers", 1, 1, 1000);
       supportParams.addBoolParam("ManageReducersFlag", true);
      
       // For mapreduce execution, allow modification of a MapReduce related parameter.
       supportParams.addIntParam("CandidatesNum", 1000, 100, 1000000);
       
       // For multiple reduce tasks
       supportParams.addIntParam("ReduceTaskCapacity", 1, 1, 10000);
       
       supportParams.addIntParam("MaxCandidatesNum", 500000, 10000, 100000000);
       
    }
    
    /**
     * Returns what the generator has collected; StarComponent calls this each time it builds its
     * descriptor.
     */
    public static Parameters getSupportedParameters()
    {
        return supportParams.getParameters();
    }
}
