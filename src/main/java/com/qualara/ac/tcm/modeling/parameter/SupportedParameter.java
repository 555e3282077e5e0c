/*
 * Declares, once at class loading, every parameter TCM accepts, with its type, default, range and
 * whether it may be omitted, inside one shared static ExpectParamGenerator. Nested parameters are
 * built with the public factory helpers, which the static block calls while it runs.
 * getSupportedParameters exposes the finished set.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Supported parameters of TCM.
 */
@SuppressWarnings("serial")
public class SupportedParameter {
	/**
	 * Must stay above the static block, because static initializers run in textual order and the
	 * block would otherwise see null.
	 */
	private final static ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		// A list of structs, each with five field lists. In each struct only targetList is
		// required; the other four are optional.
		parameter.addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(
				new ExpectStructParam(
						newFieldListParameter("targetList", false),
						newFieldListParameter("targetExcludeList", true),
						newFieldListParameter("predictorIncludeList", true),
						newFieldListParameter("predictorCandidateList", true),
						newFieldListParameter("predictorExcludeList", true)
						)
				),false)
		);
		
		ExpectParam paramK1 = newBooleanParameter("useDefault", true, true);
		ExpectParam paramK2 = newIntParameter("value", 5, 1, 20, true);
		// The struct itself is required, while both members are optional. The count defaults to 5
		// and must lie in 1 to 20.
		parameter.addExpectParam(new ExpectParam("maxNumberOfPredictor", new ExpectStructParam(paramK1, paramK2), false));
		
		// The lag source only accepts names of LagValueSource values and defaults to USE_DEFAULT.
		ExpectParam paramLag1 = new ExpectParam("source", new ExpectStringParam(LagValueSource.USE_DEFAULT.toString(), LagValueSource.allStringValues()) ,false);
		ExpectParam paramLag2 = newIntParameter("value", 5, 1, 20, true);
		parameter.addExpectParam(new ExpectParam("maxLag", new ExpectStructParam(paramLag1, paramLag2), false));
		
		parameter.addRealParam("epsilon", 0.001, 0.0, Double.MAX_VALUE, false, true);
		parameter.addRealParam("epsilon2", 0.00000001, 0.000000000001, 0.00001, true, true);
		parameter.addRealParam("confidenceLevel", 0.95, 0.0, 1.0, false, false);

		parameter.addBoolParam("exportCovarianceMatrix", false);
		parameter.addBoolParam("exportTop2Top3", false);
		
		// Required, with a default of 100 and a minimum of 1.
		parameter.addExpectParam(newIntParameter("modelsPerJob", 100, 1, Integer.MAX_VALUE, false));

		// The job type is limited to the three JobType names listed, with DataPreparationMR first.
		parameter.addStringParam("_ISP_jobType_ISS_", JobType.DataPreparationMR.toString(), JobType.DataPreparationMR.toString(), JobType.GOMPMR.toString(), JobType.PostModelBuilding.toString());
		parameter.addIntParam("_ISP_jobID_ISS_", 0);
		parameter.addBoolParam("_ISP_fieldNameEncoded_ISS_", false);
		
		parameter.addStringParam("parallelMode", ParallelMode.AUTO_SELECT.toString(), ParallelMode.allStringValues());
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}

	public static ExpectParam newBooleanParameter(String name, boolean defaultValue, boolean optional) {
		return new ExpectParam(name, new ExpectBoolParam(defaultValue), optional);
	}

	public static ExpectParam newBooleanParameter(String name, boolean optional) {
		return new ExpectParam(name, new ExpectBoolParam(), optional);
	}

	public static ExpectParam newIntParameter(String name, int defaultValue, final int min, final int max, boolean optional) {
		// A double-brace anonymous subclass sets the bounds on the new ExpectIntParam. The int
		// limits are widened to long; min and max are captured from the enclosing method, hence
		// final.
		return new ExpectParam(name, new ExpectIntParam(defaultValue) {{
			this.minValue = (long) min;
			this.maxValue = (long) max;
		}}, optional);
	}

	public static ExpectParam newIntParameter(String name, final int min, final int max, boolean optional) {
		return new ExpectParam(name, new ExpectIntParam() {{
			this.minValue = (long) min;
			this.maxValue = (long) max;
		}}, optional);
	}

	/**
	 * Unlike newFieldListParameter, this is a single flat list of strings.
	 */
	public static ExpectParam newFieldParameter(String name,
			boolean optional) {
		return new ExpectParam(name, newStringListParam(), optional);
	}

	public static ExpectListParam newStringListParam() {
		return new ExpectListParam(new ExpectStringParam());
	}

	public static ExpectParam newFieldListParameter(String name,
			boolean optional) {
		// Each element of the outer list is itself a list of strings, giving a list of lists.
		ExpectListParam innerList = new ExpectListParam(new ExpectStringParam());
		return new ExpectParam(name, new ExpectListParam(true,
				innerList
			), optional);
	}

}
