/*
 * Builds three parameter schemas once, when the class is loaded: one for ES, one for ARIMA and one
 * for the Expert Modeler, each held in a static ExpectParamGenerator and exposed through a getter.
 * The static block fills each generator with named, typed entries that carry defaults, bounds and
 * an optional flag. Groups shared by several algorithms (score, export, performance and
 * model-output settings) come from helper methods that add entries to whichever generator is
 * passed in. Public factory helpers build reusable ExpectParam shapes such as field lists, and the
 * block itself uses newFieldListParameter. The generators are static, so every caller of a getter
 * reads from the same three instances.
 */
package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.outlier.OutlierDetectMethod;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Defines a set of supported parameters used by each algorithm.
 */
public class SupportedParameters
{
    /**
     * Schema for the ES algorithm, filled only by the static block and read through
     * getESSupportedParameters.
     */
    private static final ExpectParamGenerator esSupportedParams = new ExpectParamGenerator();
    /**
     * Schema for the ARIMA algorithm, filled in the static block after the ES set and read through
     * getArimaSupportedParameters.
     */
    private static final ExpectParamGenerator arimaSupportedParams = new ExpectParamGenerator();

    /**
     * Expert Modeler.
     */
    private static final ExpectParamGenerator expertSupportedParams = new ExpectParamGenerator();

    /**
     * Runs once at class initialization, so all three generators are complete before any getter
     * can return their parameters.
     */
    static
    {
        // 1.ES Set.
        esSupportedParams.addBoolParam("isBuild4Reest", false);
        // Trend and season types used when re-estimating, both optional and defaulting to none.
        // They are built as separate instances from the esModelType entries further down, and only
        // these two appear in the re-estimation struct, with no second season.
        ExpectParam esTrendType4Reest = new ExpectParam("trendType", new ExpectStringParam(TrendSeasonType.none
            .toString(), TrendSeasonType.trendBounds()), true);
        ExpectParam esSeasonType4Reest = new ExpectParam("seasonType", new ExpectStringParam(TrendSeasonType.none
            .toString(), TrendSeasonType.seasonBounds()), true);
        ExpectStructParam esModelType4Reest = new ExpectStructParam(esTrendType4Reest, esSeasonType4Reest);
        // targetPredictorList is required (the last argument false is the optional flag). Each
        // entry needs targetList, while targetExcludeList and the per-entry re-estimation model
        // type may be left out.
        esSupportedParams
            .addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(new ExpectStructParam(
                newFieldListParameter("targetList", false), newFieldListParameter("targetExcludeList", true),
                new ExpectParam("esModelType4Reest", esModelType4Reest, true))), false));
        esSupportedParams.addStringParam("transformationType", BFSharedConst.TSFunctionType.kNone.toString(),
            BFSharedConst.TSFunctionType.valueBounds());
        // Default of 24 lags, accepted anywhere from 1 up to Integer.MAX_VALUE.
        esSupportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);

        // ES model type: trend, season and second season types, all defaulting to none.
        ExpectParam esTrendType = new ExpectParam("trendType", new ExpectStringParam(TrendSeasonType.none.toString(),
            TrendSeasonType.trendBounds()), true);
        ExpectParam esSeasonType = new ExpectParam("seasonType", new ExpectStringParam(TrendSeasonType.none.toString(),
            TrendSeasonType.seasonBounds()), true);
        // The second season is checked against the season bounds, not the trend bounds, just like
        // seasonType.
        ExpectParam esSecondSeasonType = new ExpectParam("secondSeasonType", new ExpectStringParam(
            TrendSeasonType.none.toString(), TrendSeasonType.seasonBounds()), true);
        ExpectStructParam esModelType = new ExpectStructParam(esTrendType, esSeasonType, esSecondSeasonType);
        esSupportedParams.addExpectParam(new ExpectParam("esModelType", esModelType, true));

        // Adds the forecast, fit and common score parameters plus the three export flags from
        // outputSetttings.
        addScoreSetttings(esSupportedParams);

        // Optional list of season lengths with no default. The double-brace anonymous subclass
        // sets the inherited minValue and maxValue fields, so each element must be at least 1.
        esSupportedParams.addExpectParam(new ExpectParam("seasons", new ExpectListParam(new ExpectIntParam()
        {
            {
                minValue = 1L;
                maxValue = (long) Integer.MAX_VALUE;
            }
        }), true));

        // Unlike the ARIMA set, which uses OutlierDetectMethod.valueBounds(), the allowed values
        // here are the two literals "non" and "auto"; the default is still taken from
        // OutlierDetectMethod.ENO.
        esSupportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(),
            new String[] {"non", "auto"});
        // Threshold defaults to 0.95 within 0.0 to 1.0. The same default, range and trailing flag
        // pair are used for the Expert Modeler set, while significantLevel passes false for both
        // flags.
        esSupportedParams.addRealParam("esOutlierThreshold", 0.95, 0.0, 1.0, false, true);
        esSupportedParams.addIntParam("esOutlierTopNumber", 10, 1, Integer.MAX_VALUE);

        // Performance settings.
        addPerformanceSettings(esSupportedParams);

        // 2.ARIMA Set.
        arimaSupportedParams
            .addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(new ExpectStructParam(
                newFieldListParameter("targetList", false), newFieldListParameter("targetExcludeList", true),
                newFieldListParameter("predictorIncludeList", true), newFieldListParameter("predictorExcludeList", true))),
                false));
        // Same lag default and range as the ES and Expert sets.
        arimaSupportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);
        // Including a constant term is on by default.
        arimaSupportedParams.addBoolParam("isIncludeConst", true);

        /**
         * outlierDetectMethod: String
         */
        arimaSupportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(),
            OutlierDetectMethod.valueBounds());

        /**
         * outlierTypeList: String list
         */
        arimaSupportedParams.addExpectParam(new ExpectParam("outlierTypeList", new ExpectListParam(new ExpectStringParam(
            null, getNewOutlierTypeList())), true));

        /**
         * targetOutlierTimePoints: Struct list
         */
        arimaSupportedParams.addExpectParam(new ExpectParam("targetOutlierTimePoints", new ExpectListParam(
            new ExpectStructParam(newFieldListParameter("targetList", false), new ExpectParam("outlierTimePoints",
                new ExpectListParam(new ExpectStructParam( // outlierTimePoints
                    new ExpectParam("timePoints", new ExpectListParam(new ExpectIntParam()
                    {
                        {
                            // Time points in this list must be non-negative. stdTimePoints sets no
                            // bounds, and nonStdTimePoints is built from an array of int-list
                            // params, the same form newFieldListParameter uses for strings. Each
                            // outlier entry must name its outlierType.
                            minValue = 0L;
                            maxValue = (long) Integer.MAX_VALUE;
                        }
                    }), true), new ExpectParam("stdTimePoints", new ExpectListParam(new ExpectIntParam()), true),
                    new ExpectParam("nonStdTimePoints", new ExpectListParam(
                        new ExpectListParam[] {new ExpectListParam(new IntParamType())}), true),
                    new ExpectParam("outlierType", new ExpectStringParam(BFSharedConst.OutlierType.kOAdditive.toString(),
                        BFSharedConst.OutlierType.valueBounds()), false) // All outliers must have an outlier type string for each.
                    ) // ExpectStructParam
                    ), false)) // ExpectParam("outlierTimePoints")
            ), true));

        /**
         * targetOrderList: Struct List(may null).
         */
        arimaSupportedParams.addExpectParam(new ExpectParam("targetOrderList", new ExpectListParam(new ExpectStructParam(
            newFieldListParameter("targetList", false), new ExpectParam("noSeasonal", new ExpectListParam(new ExpectIntParam(0)
            {
                {
                    // Each order list element defaults to 0 and must be non-negative. noSeasonal,
                    // seasonal and secondSeasonal all share these bounds, and each is optional
                    // within a targetOrderList entry.
                    minValue = 0L;
                    maxValue = (long) Integer.MAX_VALUE;
                }
            }), true), new ExpectParam("seasonal", new ExpectListParam(new ExpectIntParam(0)
            {
                {
                    minValue = 0L;
                    maxValue = (long) Integer.MAX_VALUE;
                }
            }), true), new ExpectParam("secondSeasonal", new ExpectListParam(new ExpectIntParam(0)
            {
                {
                    minValue = 0L;
                    maxValue = (long) Integer.MAX_VALUE;
                }
            }), true), new ExpectParam("transformationType", new ExpectStringParam(
            BFSharedConst.TSFunctionType.kNone.toString(), BFSharedConst.TSFunctionType.valueBounds()), true))), true));

        /**
         * predictors related function type. TFOrderList: Struct List(may null).
         */
        // transformation function order set.
        arimaSupportedParams.addExpectParam(new ExpectParam("TFOrderList", new ExpectListParam(new ExpectStructParam(
            newFieldListParameter("targetList", false), newFieldListParameter("predictorList", false),
            new ExpectParam("noSeasonal", new ExpectListParam(new ExpectIntParam(0)
            {
                {
                    // Transfer-function orders are given per target and predictor pair. Compared
                    // with targetOrderList they have no secondSeasonal list but add a non-negative
                    // delay that defaults to 0.
                    minValue = 0L;
                    maxValue = (long) Integer.MAX_VALUE;
                }
            }), true), new ExpectParam("seasonal", new ExpectListParam(new ExpectIntParam(0)
            {
                {
                    minValue = 0L;
                    maxValue = (long) Integer.MAX_VALUE;
                }
            }), true), new ExpectParam("transformationType", new ExpectStringParam(
            BFSharedConst.TSFunctionType.kNone.toString(), BFSharedConst.TSFunctionType.valueBounds()), true),
            new ExpectParam("delay", new ExpectIntParam(0)
            {
                {
                    minValue = 0L;
                    maxValue = (long) Integer.MAX_VALUE;
                }
            }, true))), true));
        // Performance settings.
        addPerformanceSettings(arimaSupportedParams);
        // ARIMA gets the score and export settings after the performance settings, while ES adds
        // its score settings before its performance settings.
        addScoreSetttings(arimaSupportedParams);
        // Adds the lagged-predictor output flag, which only the ARIMA and Expert sets receive.
        addModelOutputSetttings(arimaSupportedParams);

        arimaSupportedParams.addExpectParam(new ExpectParam("seasons", new ExpectListParam(new ExpectIntParam()
        {
            {
                minValue = 1L;
                maxValue = (long) Integer.MAX_VALUE;
            }
        }), true));
        // Prediction intervals are off by default. The ES set does not define this flag.
        arimaSupportedParams.addBoolParam("isComputePI", false);

        // Expert Modeler Set.
        expertSupportedParams
            .addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(new ExpectStructParam(
                newFieldListParameter("targetList", false), newFieldListParameter("targetExcludeList", true),
                newFieldListParameter("predictorEventList", true), newFieldListParameter("predictorSeriesList", true),
                newFieldListParameter("predictorForceList", true), newFieldListParameter("predictorExcludeList", true))),
                false));
        // The Expert target list also accepts event, series, force and exclude predictor lists,
        // all optional; only targetList is required.
        expertSupportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);
        /**
         * expertModelTypeList: String list -> ES, ARIMA or exhaustive ARIMA
         */
        expertSupportedParams.addExpectParam(new ExpectParam("expertModelTypeList", new ExpectListParam(
            new ExpectStringParam("", TSModelType.ES.toString(), TSModelType.Arima.toString(), TSModelType.ExhaustiveArima.toString())), true));
        /**
         * outlierDetectMethod.
         */
        expertSupportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(),
            new String[] {"non", "auto"});
        /**
         * outlierTypeList: String list
         */
        expertSupportedParams.addExpectParam(new ExpectParam("outlierTypeList", new ExpectListParam(new ExpectStringParam(
            null, getNewOutlierTypeList())), true));
        // Season handling is on by default.
        expertSupportedParams.addBoolParam("isConsiderSeason", true);
        // Between 1 and 10 output models, defaulting to 1.
        expertSupportedParams.addIntParam("maxOutputModels", 1, 1, 10);
        // Model selection defaults to BIC.
        expertSupportedParams.addStringParam("modelSelectCriterion", ModelSelectCriterion.BIC.toString(),
            ModelSelectCriterion.valueBounds());
        // Forecasting defaults to multi-step.
        expertSupportedParams.addStringParam("forecastMethod", ForecastMethod.MultiStep.toString(),
            ForecastMethod.valueBounds());
        // Both test-set counts must be at least 1, but nothing here ties numOfTestSet (default 5)
        // to numOfMaxTestSet (default 20).
        expertSupportedParams.addIntParam("numOfMaxTestSet", 20, 1, Integer.MAX_VALUE);
        expertSupportedParams.addIntParam("numOfTestSet", 5, 1, Integer.MAX_VALUE);

        // Exhaustive search defaults to LagRange.
        expertSupportedParams.addStringParam("searchType", ExhaustiveArimaType.LagRange.toString(),
            ExhaustiveArimaType.valueBounds());
        // sumT1 defaults to 5 within 0 to 10, and sumT2 (next line) defaults to 2 within 0 to 5.
        expertSupportedParams.addIntParam("sumT1", 5, 0, 10);
        expertSupportedParams.addIntParam("sumT2", 2, 0, 5);

        // Each individual-order list passes 0 and 10 followed by four values (5, 5, 2, 2 for max
        // and 0, 0, 0, 0 for min), while each diff list passes 0 and 5 followed by two. The max
        // and min list of each pair therefore have the same length, and changing one should be
        // matched in its partner.
        expertSupportedParams.addIntListParam("maxIndividualList", 0, 10, 5, 5, 2, 2);
        expertSupportedParams.addIntListParam("minIndividualList", 0, 10, 0, 0, 0, 0);
        expertSupportedParams.addIntListParam("maxDiffList", 0, 5, 2, 1);
        expertSupportedParams.addIntListParam("minDiffList", 0, 5, 0, 0);

        // Performance settings go in before the score settings, as in ES.
        addPerformanceSettings(expertSupportedParams);

        addScoreSetttings(expertSupportedParams);

        // Same season-length rule as the ES and ARIMA sets: optional, no default, each element at
        // least 1.
        expertSupportedParams.addExpectParam(new ExpectParam("seasons", new ExpectListParam(new ExpectIntParam()
        {
            {
                minValue = 1L;
                maxValue = (long) Integer.MAX_VALUE;
            }
        }), true));

        // Weighting defaults to AVERAGE.
        expertSupportedParams.addStringParam("weightType", WeightType.AVERAGE.toString(), WeightType.valueBounds());
        // Significance level defaults to 0.05 within 0.0 to 1.0.
        expertSupportedParams.addRealParam("significantLevel", 0.05, 0.0, 1.0, false, false);

        // Same outlier threshold and top-number settings as the ES set.
        expertSupportedParams.addRealParam("esOutlierThreshold", 0.95, 0.0, 1.0, false, true);
        expertSupportedParams.addIntParam("esOutlierTopNumber", 10, 1, Integer.MAX_VALUE);

        // Prediction intervals are off by default, matching the ARIMA set.
        expertSupportedParams.addBoolParam("isComputePI", false);

        // Added last, so the lagged-predictor output flag follows every other Expert entry.
        addModelOutputSetttings(expertSupportedParams);
    }

    /**
     * Returns whatever getParameters yields from the shared ES generator.
     */
    public static Parameters getESSupportedParameters()
    {
        return esSupportedParams.getParameters();
    }

    /**
     * Returns whatever getParameters yields from the shared ARIMA generator.
     */
    public static Parameters getArimaSupportedParameters()
    {
        return arimaSupportedParams.getParameters();
    }

    /**
     * Returns a new array one slot longer than OutlierType.valueBounds(), with the bounds copied
     * in order and "additivePatch" appended last. For example, three bounds give a four-element
     * array with "additivePatch" at index 3. The ARIMA and Expert sets use it as the allowed
     * values of outlierTypeList, with a null default.
     */
    public static String[] getNewOutlierTypeList()
    {
        String[] oldOutlierType = BFSharedConst.OutlierType.valueBounds();
        String[] newOutlierTypeList = new String[oldOutlierType.length + 1];
        for (int i = 0; i < oldOutlierType.length; i++)
        {
            newOutlierTypeList[i] = oldOutlierType[i];
        }
        newOutlierTypeList[oldOutlierType.length] = "additivePatch";
        return newOutlierTypeList;
    }

    /**
     * Returns whatever getParameters yields from the shared Expert Modeler generator.
     */
    public static Parameters getExpertSupportedParameters()
    {
        return expertSupportedParams.getParameters();
    }

    /**
     * Builds a list param from a one-element array holding a string-list param, the same
     * construction nonStdTimePoints uses for ints. newFieldParameter, by contrast, wraps a plain
     * string list.
     */
    public static ExpectParam newFieldListParameter(String name, boolean optional)
    {
        ExpectListParam[] innerList = new ExpectListParam[] {new ExpectListParam(new ExpectStringParam())};
        return new ExpectParam(name, new ExpectListParam(innerList), optional);
    }

    /**
     * Boolean entry with an explicit default.
     */
    public static ExpectParam newBooleanParameter(String name, boolean defaultValue, boolean optional)
    {
        return new ExpectParam(name, new ExpectBoolParam(defaultValue), optional);
    }

    /**
     * Boolean entry built with the no-argument ExpectBoolParam, so no default is given here.
     */
    public static ExpectParam newBooleanParameter(String name, boolean optional)
    {
        return new ExpectParam(name, new ExpectBoolParam(), optional);
    }

    public static ExpectParam newIntParameter(String name, final int defaultValue, final int min, final int max,
        boolean optional)
    {
        // The double-brace subclass widens the int bounds to long and stores them in the inherited
        // minValue and maxValue fields, next to the given default.
        return new ExpectParam(name, new ExpectIntParam(defaultValue)
        {
            {
                minValue = (long) min;
                maxValue = (long) max;
            }
        }, optional);
    }

    public static ExpectParam newIntParameter(String name, final int min, final int max, boolean optional)
    {
        // Same bounds handling as the overload above, but with no default value.
        return new ExpectParam(name, new ExpectIntParam()
        {
            {
                minValue = (long) min;
                maxValue = (long) max;
            }
        }, optional);
    }

    /**
     * Field entry holding a flat string list, not the list-of-lists shape from
     * newFieldListParameter.
     */
    public static ExpectParam newFieldParameter(String name, boolean optional)
    {
        return new ExpectParam(name, newStringListParam(), optional);
    }

    public static ExpectListParam newStringListParam()
    {
        return new ExpectListParam(new ExpectStringParam());
    }

    /**
     * Adds forecast parameters (flags false, true), fit parameters and common parameters (flag
     * false) through TSScoreSupportedParameters, then the export flags. All three schemas call it.
     */
    public static void addScoreSetttings(ExpectParamGenerator supportedParams)
    {
        TSScoreSupportedParameters.addForecastParms(supportedParams, false, true);
        TSScoreSupportedParameters.addFitParms(supportedParams);
        TSScoreSupportedParameters.addCommonParms(supportedParams, false);
        outputSetttings(supportedParams);
    }

    public static void addModelOutputSetttings(ExpectParamGenerator supportedParams)
    {
        // Adds a single flag, off by default. Only the ARIMA and Expert sets call it.
        supportedParams.addBoolParam("isOutputPredictorLaggedData", false);
    }

    public static void addPerformanceSettings(ExpectParamGenerator supportedParams)
    {
        // Parallel mode defaults to AUTO_SELECT, and its allowed values come from
        // ParallelMode.allStringValues().
        supportedParams.addStringParam("parallelMode", ParallelMode.AUTO_SELECT.toString(),
            ParallelMode.allStringValues());

        supportedParams.addIntParam("minModelsPerJobs", 1, 1, Integer.MAX_VALUE);
        // Threshold defaults to 128 and is capped at 1024, while minModelsPerJobs has no upper
        // bound beyond Integer.MAX_VALUE.
        supportedParams.addIntParam("parallelModeThreshold", 128, 1, 1024);
    }

    public static void outputSetttings(ExpectParamGenerator supportedParams)
    {
        // Exporting models is on by default without a split and off with a split, and scoring-only
        // builds are off. These flags are reached only through addScoreSetttings.
        supportedParams.addBoolParam("isExportModels4NoSplit",true);
        supportedParams.addBoolParam("isExportModels4Split",false);
        supportedParams.addBoolParam("isBuildScoringModelOnly",false);
    }
}
