/*
 * Builds the catalogue of supported parameters for a survival regression model once, at class
 * load, and hands it out through two static getters. The static block registers every entry on one
 * shared ExpectParamGenerator. The entries are plain string, string-list, boolean, integer and
 * real values, plus nested struct and list templates made from ExpectStructParam, ExpectListParam
 * and ExpectParam. Java finishes the static initializer before any static method of the class can
 * run, so both getters see the fully populated generator. They differ only in returning a
 * Parameters object or a List of Parameter.
 */
package com.qualara.ac.paramregresmodel.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.paramregresmodel.base.enums.MissingTreatment;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

import java.util.List;

public class SupportedParameters {

    /**
     * Single generator shared by the static block, setSepLineReplaceValue and both getters; every
     * registration on it happens during class initialization.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static {
        /**  Variable selection
         *      The variables are given by their name
         *      e.g.  "strataFields":[ "states", "colors" ]
         */
        supportParams.addStringParam("beginField", "");
        supportParams.addStringParam("endField", "");
        // Each single field name is registered with only an empty string after its name, while
        // strata and predictor fields below take lists of names.
        supportParams.addStringParam("truncationField", "");
        supportParams.addStringParam("statusField", "");
        supportParams.addStringParam("freqField", "");
        supportParams.addStringListParam("strataFields");
        supportParams.addStringListParam("predictorFields");
        //add definedStatus
        {
            // Template for a numeric range: a struct with real-valued from and to members, used as
            // the range member of each status definition.
            ExpectStructParam structParamFT = new ExpectStructParam(
                    new ExpectParam("from", new ExpectRealParam()),
                    new ExpectParam("to", new ExpectRealParam())
                );

            // A status definition holds the range struct above and a points list whose element
            // template is an empty ExpectStringParam; this one object is passed to all four status
            // members, so changing it changes failure, left, right and interval censoring alike.
            ExpectStructParam structParamItem = new ExpectStructParam(
                new ExpectParam("range", structParamFT, true),
                new ExpectParam("points", new ExpectListParam(new ParamValue[]{new ExpectStringParam("")}), true)
            );

            ExpectStructParam structParamDefStatus = new ExpectStructParam(
                    new ExpectParam("failure", structParamItem, true),
                    new ExpectParam("leftCensored", structParamItem, true),
                    new ExpectParam("rightCensored", structParamItem, true),
                    new ExpectParam("intervalCensored", structParamItem, true));

            // definedStatus nests three levels: status kind, then range or points, then reals or
            // strings; for example a failure definition reaches its bounds as failure.range.from
            // and failure.range.to.
            supportParams.addExpectParam(new ExpectParam("definedStatus", structParamDefStatus, true));
        }

        // add undefined treatment
        {
            // Values are enum constant names run through name().toUpperCase(), so
            // StatusType.LeftCensored becomes LEFTCENSORED; NONE is passed first and again among
            // the choices, the same first-and-repeated pattern every enumerated string entry below
            // follows.
            supportParams.addStringParam("undefinedStatus",
                    StatusType.None.name().toUpperCase(),
                    StatusType.Failure.name().toUpperCase(),
                    StatusType.LeftCensored.name().toUpperCase(),
                    StatusType.RightCensored.name().toUpperCase(),
                    StatusType.IntervalCensored.name().toUpperCase(),
                    StatusType.None.name().toUpperCase());
        }

        // add status conflict treatment
        {
            // Upper-casing is applied even to constants already in upper case, so every value
            // string here has the same case whatever the enum spelling.
            supportParams.addStringParam("statusConflictTreatment",
                    StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
                    StatusTreatment.DERIVATION.name().toUpperCase(),
                    StatusTreatment.CONFORMANCE.name().toUpperCase(),
                    StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());

        }

        // add missing treatment for strata fields
        supportParams.addStringParam("strataMissingTreatment", MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.TREATASNEW.name().toUpperCase());

        // add interval conflict treatment
        supportParams.addStringParam("intervalConflictTreatment",
                IntervalTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
                IntervalTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
                IntervalTreatment.DISCOVER.name().toUpperCase());

        // add customer fields list
        supportParams.addStringListParam("customerFieldsList");

        // add subject and interval field
        supportParams.addStringParam("subjectField", "");
        supportParams.addStringParam("intervalField", "");

        // num of cut-points
        supportParams.addIntParam("numCutpoints", 20, 1, 10000, false, true);


        /**  Distribution selection
         *      The distribution selection can be
         *          "Exponential", "Weibull", "LogNormal", "LogLogistic", or "Auto'
         */
        supportParams.addStringParam("distribution",
                "Weibull",
                "Auto",
                "Exponential",
                "LogLogistic",
                "LogNormal",
                "Weibull");

        /** Criterion for selecting the best fitted distribution
         *  */
        supportParams.addStringParam("distSelCriterion", "AIC",
                                             "AIC",
                                             "AICC",
                                             "BIC");

        // add feature selection
        supportParams.addBoolParam("featureSelection", true);

        /**  Confidence interval level
         */
        supportParams.addRealParam("CILevel", 0.05, 0.0, 1.0, false, false);
        // Registered with the same numeric arguments as CILevel: 0.05, the bounds 0.0 and 1.0, and
        // two false flags.
        supportParams.addRealParam("sigLevelLLRatioTest", 0.05, 0.0, 1.0, false, false);


        /**  Output goodness of fit statistics */
        supportParams.addBoolParam("computeGoF", true);

        // add initial values
        supportParams.addRealListParam("initialValues", true);

        // add maxIter
        supportParams.addIntParam("maxIter", 20, 0, Integer.MAX_VALUE, false, false);

        // add check criteria
        supportParams.addBoolParam("checkObjFunCrit", false);
        // Of the three convergence checks only the parameter check is switched on; each check
        // pairs with a change-type string and a convergence value below under the matching objFun,
        // param or hessian prefix.
        supportParams.addBoolParam("checkParamCrit", true);
        supportParams.addBoolParam("checkHessianCrit", false);

        // add criteria change type
        supportParams.addStringParam("objFunCriteriaChangeType", "Absolute");
        // Unlike the enumerated strings above, these change types are given only Absolute, with no
        // list of alternatives.
        supportParams.addStringParam("paramCriteriaChangeType", "Absolute");
        supportParams.addStringParam("hessianCriteriaChangeType", "Absolute");

        // add converge criteria
        supportParams.addRealParam("objFunConverCrit", 0.000001, 0.0, 1.0, false, false);
        // All three convergence values are 0.000001, that is 1e-6, inside the bounds 0.0 to 1.0.
        supportParams.addRealParam("paramConverCrit", 0.000001, 0.0, 1.0, false, false);
        supportParams.addRealParam("hessianConverCrit", 0.000001, 0.0, 1.0, false, false);

        // add output iteration history
        supportParams.addBoolParam("outIterHistory", false);

        //add epsilon absolute
        supportParams.addRealParam("epsilonAbs", 0.0001, 0.0, 1.0, false, false);

        //add epsilon relative
        supportParams.addRealParam("epsilonRel", 0.01, 0.0, 1.0, false, false);

        //add defaultScale
        supportParams.addBoolParam("defaultScale", true);

        // These frailty variance choices are literal strings rather than enum names, with
        // tenPercent given first and repeated among the choices.
        supportParams.addStringParam("initFrailtyVariance","tenPercent","tenPercent","hundredPercent","onePercent");
        // Registered with 2000, lower bound 1 and upper bound Integer.MAX_VALUE.
        supportParams.addIntParam("predictorNumThreshold", 2000, 1, Integer.MAX_VALUE, false, false);

        // Only Gamma is given here, so no list of alternatives accompanies it.
        supportParams.addStringParam("frailtyDistribution","Gamma");

        //Add outSurvivalCurves
        supportParams.addBoolParam("outSurvivalCurves", true);

        //Add outRatioTest
        supportParams.addBoolParam("outRatioTest", false);

        /** Number of points to output for survival curves */
        supportParams.addIntParam("curvePointNum", 100, 1, 200, false, true);

        /** Separate line parameter*/
        supportParams.addStringParam("sepLineField", "");
        // Adds the sepLineReplaceFields list entry between sepLineField and sepLineReplace, on the
        // same shared generator.
        setSepLineReplaceValue(supportParams);
        supportParams.addBoolParam("sepLineReplace", false);

        /** PMML names */
        supportParams.addStringParam("namePMMLTime", "");
        supportParams.addStringParam("namePMMLSurvival", "");
        supportParams.addStringParam("namePMMLCumHazard", "");
        supportParams.addStringParam("namePMMLHazard", "");

        // cachedRecords
        supportParams.addBoolParam("cachedRecords", false);
        // outPrediction
        supportParams.addBoolParam("outPrediction", false);


    }

    /**
     * Returns the registrations as a Parameters object; getSupportedParams gives the same
     * registrations as a List.
     */
    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }


    /**
     * Builds a list template whose element is a struct of two string members, sepLineFieldName and
     * sepLineFiledValue, so each list element pairs one field name with one replacement value.
     */
    private static void setSepLineReplaceValue(ExpectParamGenerator supportParams) {
        ExpectParam fieldName = new ExpectParam("sepLineFieldName", new ExpectStringParam(""), true);
        ExpectParam fieldValue = new ExpectParam("sepLineFiledValue", new ExpectStringParam(""), true);

        ExpectStructParam replaceValItem = new ExpectStructParam(fieldName, fieldValue);
        // The single-element array acts as the element template, declared the same way as the
        // points list in definedStatus.
        ExpectListParam replaceValList = new ExpectListParam(new ParamValue[]{replaceValItem});

        // Uses the name-and-value overload of addExpectParam, where definedStatus passes a
        // ready-made ExpectParam.
        supportParams.addExpectParam("sepLineReplaceFields", replaceValList);
    }



    /**
     * List form of the same registrations, for callers that iterate over Parameter entries.
     */
    public  static List<Parameter> getSupportedParams() {
                return supportParams.getParameterList();
    }

}
