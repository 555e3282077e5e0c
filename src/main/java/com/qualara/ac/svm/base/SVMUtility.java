package com.qualara.ac.svm.base;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.datarecord.Record;

import java.io.DataInput;

/**
 * Helpers of the SVM map and reduce components.
 */
public class SVMUtility {

	/** the parameter by which the director tells its map and reduce components their job */
	public static final String JOB_TYPE = "jobType";

	/**
	 * @return the job named by the parameters; the first job when none is named
	 */
	public static MapReduceJob getJobType(Parameters parameters) {
		Parameter p = parameters == null ? null : parameters.getParameter(JOB_TYPE);
		if (p == null || p.getValue() == null) {
			return MapReduceJob.COMPUTE_INITIAL_VALUE;
		}
		return MapReduceJob.valueOf(((StringParamValue) p.getValue()).getValue());
	}

	/**
	 * @return the parameters with the job named
	 */
	public static Parameters withJobType(Parameters parameters, MapReduceJob job) {
		Parameters result = new Parameters(parameters);
		result.setParameter(Parameter.makeStringParam(JOB_TYPE, job.name()));
		return result;
	}

	/**
	 * @return a data input over the serialized value held by the record
	 */
	public static DataInput createDataInput(Record record) {
		return ACSerializationUtils.createDataInput(record);
	}
}
