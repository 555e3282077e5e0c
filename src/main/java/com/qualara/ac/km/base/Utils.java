package com.qualara.ac.km.base;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.km.enums.MapReduceJob;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Reads the job and the kind of analysis that the director hands to the map and reduce steps.
 */
public class Utils {

	/** @return the job named by the "jobName" parameter, or null */
	public static MapReduceJob getJobType(Parameters parameters) {
		return MapReduceJob.fromString(ParamParser.getParser(parameters).getString("jobName"));
	}

	/** @return the kind of analysis named by the "algorithmType" parameter, STANDARD by default */
	public static AlgorithmType getAlgorithmType(Parameters parameters) {
		AlgorithmType type = AlgorithmType.fromString(ParamParser.getParser(parameters).getString("algorithmType"));
		return type == null ? AlgorithmType.STANDARD : type;
	}
}
