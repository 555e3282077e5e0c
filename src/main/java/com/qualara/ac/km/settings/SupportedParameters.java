/*
 * Declares the parameters the Kaplan-Meier engine accepts once, in a static block on one shared
 * generator that getSupportedParameters reads. Each enumerated setting names one value first and
 * then the values it may take. The definedStatus structure nests the same range-and-points item
 * under each of four status kinds.
 */
package com.qualara.ac.km.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * The parameters of the Kaplan-Meier engine.
 */
public class SupportedParameters {

	/**
	 * Static and filled once when the class loads, so every caller reads the same declarations.
	 */
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		// The field settings all start from an empty string.
		parameter.addStringParam("beginField", "");
		parameter.addStringParam("endField", "");
		parameter.addStringParam("truncationField", "");
		parameter.addStringParam("statusField", "");
		parameter.addStringParam("freqField", "");
		parameter.addStringListParam("strataFields", true);
		parameter.addStringListParam("groupFields", true);
		// Records with a missing stratum value start as DISCARD; TREATASNEW is the other choice.
		parameter.addStringParam("strataMissingTreatment", MissingTreatment.DISCARD.name(),
				MissingTreatment.DISCARD.name(), MissingTreatment.TREATASNEW.name());
		parameter.addStringParam("groupMissingTreatment", MissingTreatment.DISCARD.name(),
				MissingTreatment.DISCARD.name(), MissingTreatment.TREATASNEW.name());
		// A conflicting status starts as DISCARDCONFLICTRECORD, one of three treatments.
		parameter.addStringParam("statusConflictTreatment", StatusTreatment.DISCARDCONFLICTRECORD.name(),
				StatusTreatment.DERIVATION.name(), StatusTreatment.CONFORMANCE.name(),
				StatusTreatment.DISCARDCONFLICTRECORD.name());
		// Only the one treatment is listed for interval conflicts.
		parameter.addStringParam("intervalConflictTreatment", IntervalTreatment.DISCARDCONFLICTRECORD.name());
		// definedStatus: [failure: [range: [from, to], points: [...]], rightCensored: ...]
		ExpectStructParam fromTo = new ExpectStructParam(new ExpectParam("from", new ExpectRealParam()),
				new ExpectParam("to", new ExpectRealParam()));
		// One item holds an optional from-to range of reals and a list of string points.
		ExpectStructParam item = new ExpectStructParam(new ExpectParam("range", fromTo, true),
				new ExpectParam("points", new ExpectListParam(new ParamValue[] { new ExpectStringParam("") }), true));
		parameter.addExpectParam(new ExpectParam("definedStatus", new ExpectStructParam(
				new ExpectParam("failure", item, true), new ExpectParam("leftCensored", item, true),
				new ExpectParam("rightCensored", item, true), new ExpectParam("intervalCensored", item, true)), true));
		// StatusType names are mixed case, so they are upper-cased here to match the other
		// enumerated values; the value named first is NONE.
		parameter.addStringParam("undefinedStatus", StatusType.None.name().toUpperCase(),
				StatusType.Failure.name().toUpperCase(), StatusType.LeftCensored.name().toUpperCase(),
				StatusType.RightCensored.name().toUpperCase(), StatusType.IntervalCensored.name().toUpperCase(),
				StatusType.None.name().toUpperCase());
		// STANDARD is named first, with RECURRENT as the other algorithm.
		parameter.addStringParam("algorithmType", AlgorithmType.STANDARD.name(), AlgorithmType.STANDARD.name(),
				AlgorithmType.RECURRENT.name());
		// the job that the director hands to the map and reduce steps
		parameter.addStringParam("jobName", true);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
