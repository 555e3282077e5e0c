/*
 * Registers, once when the class loads, every parameter the SDP components accept, with its
 * default and, for most, its allowed range. A static ExpectParamGenerator is filled by the static
 * block, directly and through grouped helper methods. getSupportedParameters returns what was
 * gathered. RRAReduceComponent publishes this set in its descriptor and reads "mrJobType" from it
 * in init. Each helper only adds entries to the shared generator, so the order of the calls sets
 * only the registration order.
 */
package com.qualara.ac.sdp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SDPSupportedParameters
{
    /**
     * Shared by every helper below and by getSupportedParameters; it is filled in the static block
     * before any outside code can reach it.
     */
    private static final ExpectParamGenerator parameters = new ExpectParamGenerator();

    static
    {
        // Defaults to the UNKNOWN job name and allows only the names listed by SDPJobType;
        // RRAReduceComponent compares this value with MULTIKEY_DATA_DESCRIPTIVE.
        parameters.addStringParam( "mrJobType", SDPJobType.UNKNOWN.toString(), SDPJobType.allStringValues() );

        parameters.addBoolParam( "isRunRRA", false );

        addFieldsRelatedSettings();

        addDataSummarySettings();

        addCommonSettings();

        addRelAnalysisSettings();

        addRelAndRedAnalysisSettings();

        addSMDSettings();
        addOPTSettings();
    }

    public static Parameters getSupportedParameters()
    {
        return parameters.getParameters();
    }

    private static void addRelAndRedAnalysisSettings()
    {
        // In the integer calls the value after the name is the default and the next two bound it.
        // For example, maxNumModelingFields below defaults to 200 within 1 to 2000.
        parameters.addIntParam( "maxNumInputs", 10000, 1, Integer.MAX_VALUE );
        parameters.addIntParam( "maxNumModelingFields", 200, 1,
                                2000 );
        // Both weights default to 1.0 with a lower bound of 0.0 and no practical upper bound,
        // since the limit is Double.MAX_VALUE.
        parameters.addRealParam( "relevanceWeight", 1.0,
                                 0.0, Double.MAX_VALUE, false, false );
        parameters.addRealParam( "redundancyWeight", 1.0,
                                 0.0, Double.MAX_VALUE, false, false );
        parameters.addBoolParam( "limitTotalModelingFields",
                                 true );
        parameters.addIntParam( "maxNumTotalModelingFields",
                                500,
                                1,
                                2000 );
        parameters.addIntParam( "maxNumRelevantFields",
                                200,
                                1,
                                2000 );
        parameters.addBoolParam( "limitTotalExplorationFields",
                                 true );
        parameters.addIntParam( "maxNumTotalExplorationFields",
                                1000,
                                1,
                                2000 );
        parameters.addIntParam( "maxNumFieldPairs",
                                1000,
                                1,
                                2000 );
        parameters.addRealParam( "redundancyThreshold",
                                 0.95,
                                 0.0,
                                 1.0, false, false );
        parameters.addRealParam( "sigLevel",
                                 0.05,
                                 0.0,
                                 1.0, false, false );
        // Unlike the other real settings here, it is registered without the two trailing boolean
        // arguments; it defaults to 3.0 within 2.0 to 7.0.
        parameters.addRealParam( "outlierStrengthThreshold",
                                 3.0,
                                 2.0,
                                 7.0 );

    }

    private static void addRelAnalysisSettings()
    {
        parameters.addIntParam( "maxNumSelFields", 10000, 1, Integer.MAX_VALUE );
        // A ratio default of 0.5, kept between 0.0 and 1.0.
        parameters.addRealParam( "conCatRatio", 0.5, 0.0, 1.0, false, false );
        parameters.addBoolParam( "filterSelFields", true );
    }

    private static void addCommonSettings()
    {
        // Each of these three fractional thresholds has its own on/off flag, registered just below
        // and enabled by default.
        parameters.addRealParam( "invalidPairsThreshold", 0.7, 0.0, 1.0, false,
                                 false );
        parameters.addRealParam( "RMSSEThreshold", 0.7, 0.0, 1.0, false, false );
        parameters.addRealParam( "absVariCoefThreshold", 0.05, 0.0, 1.0, false,
                                 false );

        parameters.addBoolParam( "invalidPairsThresEnabled", true );
        parameters.addBoolParam( "RMSSEThresEnabled", true );
        parameters.addBoolParam( "absVariCoefThresEnabled", true );

        // Defaults to a single target and allows at most five.
        parameters.addIntParam( "maxNumTarget", 1, 1, 5 );

        // The category-count threshold starts at 2 rather than 1, with a default of 24.
        parameters.addIntParam( "numCatThreshold", 24, 2, Integer.MAX_VALUE );
        parameters.addBoolParam( "numCatThresEnabled", true );
    }

    private static void addFieldsRelatedSettings()
    {
        // These string lists are registered with a name only, with no default or range given here.
        parameters.addStringListParam( "inputFieldList" );

        parameters.addStringListParam( "targetFieldList" );

        parameters.addStringListParam( "mapFieldList" );

        // Expects a list of structures, each pairing a "targetName" string with its own
        // "inputFieldList" of strings; both element types default to the empty string.
        ExpectParam inputFieldForTarget = new ExpectParam( "inputFieldListByTarget", new ExpectListParam( new ExpectStructParam( new ExpectParam(
                "targetName", new ExpectStringParam( "" ) ), new ExpectParam( "inputFieldList", new ExpectListParam( new ExpectStringParam( "" ) ) ) ) ) );

        parameters.addExpectParam( inputFieldForTarget );

        // Each forced pair is a structure with two string members named "0" and "1". Its shape
        // comes from a StructParamValue template, not from ExpectStructParam as above.
        parameters.addExpectParam( "forcedPairs",
                                   new ExpectListParam( new StructParamValue( Parameter.makeStringParam( "0", "" ),
                                                                              Parameter.makeStringParam( "1", "" ) ) ) );
    }

    private static void addSMDSettings()
    {
        // Both thresholds are given only a default of 0.9, with no range arguments.
        parameters.addRealParam( "assoThreshold", 0.9 );
        parameters.addRealParam( "nestThreshold", 0.9 );
    }

    private static void addDataSummarySettings()
    {
        parameters.addIntParam( "numOfConBivPairsPerKey", 100000, 1,
                                Integer.MAX_VALUE );
        parameters.addIntParam( "numOfConCatPairsPerKey", 10000, 1,
                                Integer.MAX_VALUE );
        parameters.addIntParam( "numOfCatBivPairsPerKey", 1000, 1,
                                Integer.MAX_VALUE );
        parameters.addIntParam( "mapSplitThreshold", 50000, 1, Integer.MAX_VALUE );
        // Memory per job and the total pair cap accept 0, while the neighbouring per-key counts
        // start at 1.
        parameters.addIntParam( "numOfMemoryPerJob", 300, 0, Integer.MAX_VALUE );
        parameters.addIntParam( "maxNumOfAllPairs", 10000000, 0, Integer.MAX_VALUE );
        parameters.addIntParam( "dataSumNumOfVarsPerKey", 1000, 1,
                                Integer.MAX_VALUE );
    }

    private static void addOPTSettings()
    {
        parameters.addIntParam( "dataSumNumOfCatVarsPerKey", 1000, 1,
                                   Integer.MAX_VALUE );
        parameters.addIntParam( "dataDesNumOfStatObjectsPerKey", 1000, 1,
                Integer.MAX_VALUE );
        // The sparse threshold defaults to 5000 and is kept between 1000 and 100000, so it cannot
        // go below its lower bound of 1000.
        parameters.addIntParam( "bivPairSparseThreshold", 5000, 1000,
                100000 );
        parameters.addIntParam( "dataDesNumOfPairsPerKey", 50, 1,
                1000 );
        // Defaults to 0.3 and is capped at 0.5, below the 1.0 upper bound used by most fractional
        // settings.
        parameters.addRealParam( "innerMatrixStructureThreshold", 0.3,
                0.0, 0.5 );
        parameters.addIntParam( "numOfRecordsPerEmit", 50000, 1,
                Integer.MAX_VALUE );
        parameters.addIntParam( "numOfRecordsPerReducer", 10000,
                1, Integer.MAX_VALUE );
    }
}
