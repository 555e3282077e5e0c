package com.qualara.ac.stp.mr.fitregression2;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acstem.mr.detectmissing.Span;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMPlan;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;

/**
 * The plan of the regression fit: the PPM engine's mappers sum the cross products of the records,
 * each task its own, and its reducers hand the sums on for the director to merge.
 */
public class FitRegressionPlan extends PPMPlan {

	public FitRegressionPlan(Parameters parameters, ACSerializable sharedData) {
		super(MapReduceJob.FIT_REGRESSION, jobParameters(parameters), null, null, sharedData, null, new Span(0, 0), 0,
				new ArrayList<Integer>());
	}

	private static Parameters jobParameters(Parameters parameters) {
		MutableParameters result = new MutableParameters(parameters);
		result.setParameter(Parameter.makeStringParam("jobType", MapReduceJob.FIT_REGRESSION.name()));
		return result;
	}
}
