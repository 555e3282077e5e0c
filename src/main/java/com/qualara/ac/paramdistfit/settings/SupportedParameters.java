/*
 * Builds, once at class load, the fixed catalogue of parameters the component accepts, with their
 * defaults and their allowed values or numeric ranges, and hands it out through one static getter.
 * A single shared ExpectParamGenerator collects every declaration in the static block, so the list
 * is complete before any caller can reach getSupportedParameters. Field-name parameters default to
 * an empty string, choice parameters carry upper-cased enum names, and the defined-status
 * parameter is a nested structure of per-status interval items.
 */
package com.qualara.ac.paramdistfit.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * list all the supported parameters of paramdistfit component.
 */
public class SupportedParameters {
	/**
	 * Shared by every caller and filled only by the static block below, which the JVM runs once
	 * before the class is first used.
	 */
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		// An empty default means no column is mapped to that role.
		parameter.addStringParam("beginField", "");// start time field
		parameter.addStringParam("endField", "");// stop time field
		parameter.addStringParam("truncationField", "");// truncation time field
		parameter.addStringParam("statusField", "");// status field
		parameter.addStringParam("freqField", "");// frequency/count field
		parameter.addStringListParam("groupFields");// group field

		// The first value after the name is the default, followed by the accepted choices, all
		// written as upper-cased enum names.
		parameter.addStringParam("groupMissingTreatment", MissingTreatment.DISCARD.name().toUpperCase(),
				MissingTreatment.DISCARD.name().toUpperCase(), MissingTreatment.TREATASNEW.name().toUpperCase());
		parameter.addStringParam("statusConflictTreatment", StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
				StatusTreatment.DERIVATION.name().toUpperCase(), StatusTreatment.CONFORMANCE.name().toUpperCase(),
				StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());

		// the structure of an interval item like [[from : 0, to : 1],
		// points:[1, 2]]
		ExpectStructParam structParamFT = new ExpectStructParam(new ExpectParam("from", new ExpectRealParam()),
				new ExpectParam("to", new ExpectRealParam()));
		// the following structure organizes the format of an interval like
		// range:[from:0, to:1]
		ExpectStructParam structParamItem = new ExpectStructParam(new ExpectParam("range", structParamFT, true),
				new ExpectParam("points", new ExpectListParam(new ParamValue[] { new ExpectStringParam("") }), true));
		// the following structure is the defined status that contain for the
		// status to its interval format.
		ExpectStructParam structParamDefStatus = new ExpectStructParam(
				new ExpectParam("failure", structParamItem, true),
				new ExpectParam("leftCensored", structParamItem, true),
				new ExpectParam("rightCensored", structParamItem, true),
				new ExpectParam("intervalCensored", structParamItem, true));
		// Each of the four statuses takes the same item shape, so a failure, for example, is
		// described by a from/to range and a list of point values.
		parameter.addExpectParam(new ExpectParam("definedStatus", structParamDefStatus, true));

		// Defaults to NONE, in the same upper-cased form as the four status choices listed after
		// it.
		parameter.addStringParam("undefinedStatus", StatusType.None.name().toUpperCase(),
				StatusType.Failure.name().toUpperCase(), StatusType.LeftCensored.name().toUpperCase(),
				StatusType.RightCensored.name().toUpperCase(), StatusType.IntervalCensored.name().toUpperCase(),
				StatusType.None.name().toUpperCase());
		parameter.addStringParam("statusConflictTreatment", StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
				StatusTreatment.DERIVATION.name().toUpperCase(), StatusTreatment.CONFORMANCE.name().toUpperCase(),
				StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());
		// Integer with default 10000, bounded to the range 10 through 100000.
		parameter.addIntParam("maxNumObservedTimePoints", 10000, 10, 100000, true, true);

		parameter.addStringParam("distribution", "Auto");
		parameter.addStringParam("estimationMethod", "MLE");
		parameter.addStringParam("medianRankObtainMethod", "Bernard");
		parameter.addStringParam("medianRankEstimation", "RRY", "RRY", "RRX");

		// Real parameters give the default, the lower bound and the upper bound in that order, so
		// this tolerance starts at 0.001 and may range from 1e-10 to 0.01.
		parameter.addRealParam("stopTol4ReliaSoft", 1.0e-3, 1.0e-10, 1.0e-2);
		parameter.addRealParam("sigLevel4GoF", 0.05, 0.01, 0.1);
		// Starts at 50 and allows any count from 0 up to Integer.MAX_VALUE.
		parameter.addIntParam("maxIter", 50, 0, Integer.MAX_VALUE, false, false);
		parameter.addRealParam("paramConvergCriterion", 1.0e-6, 0.0, 0.1);
		parameter.addRealParam("objFunConvergCriterion", 1.0e-4, 0.0, 0.1);
		parameter.addRealParam("hessianConvergCriterion", 1.0e-4, 0.0, 0.1);
		parameter.addBoolParam("useRelativeParamChange", false);
		parameter.addBoolParam("useRelativeObjFunChange", false);
		parameter.addBoolParam("useRelativeHessianChange", false);
		// A list of real numbers for which no default values are given.
		parameter.addRealListParam("initialValues", true);

		// The confidence level defaults to 0.95 and is bounded to 0.0 through 1.0.
		parameter.addRealParam("CILevel", 0.95, 0.0, 1.0);
		// Unlike the status choices, these use the enum names exactly as declared, without
		// upper-casing, and AIC is the default.
		parameter.addStringParam("distSelCriterion", ModelSelectionCriterion.AIC.name(),
				ModelSelectionCriterion.AIC.name(), ModelSelectionCriterion.BIC.name());

		parameter.addBoolParam("outProbDensityFunc", false);
		parameter.addBoolParam("outCumDistFunc", false);
		parameter.addBoolParam("outSurvivalFunc", true);// default on
		parameter.addBoolParam("outHazardFunc", false);
		parameter.addBoolParam("outRegressionPlot", false);// default off
		parameter.addBoolParam("outMedianRankRegPlot", false);// default off

		parameter.addBoolParam("computeGoF", false);// default off
		parameter.addBoolParam("computeGroupComparison", false);// default off
		// The default of 10 is also the lower bound, so the value can only be raised, up to 30.
		parameter.addIntParam("maxNumGroups4Comparison", 10, 10, 30, true, true);

		// the value of the following parameters can be blank
		parameter.addStringParam("namePMMLTime", "");
		parameter.addStringParam("namePMMLSurvival", "");
		parameter.addStringParam("namePMMLHazardRate", "");
		parameter.addStringParam("namePMMLCumHazard", "");
	}

	/**
	 * Returns the Parameters built by the static block.
	 */
	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
