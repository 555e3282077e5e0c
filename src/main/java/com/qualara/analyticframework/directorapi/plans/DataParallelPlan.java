package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

/**
 * A map/reduce plan: the map stream runs over the input records, its output is grouped by key,
 * and the reduce stream runs over the groups. A plan without a reduce stream returns the map
 * output.
 */
public interface DataParallelPlan extends ExecutionPlan {

	ExecutionStream getMapStream();

	/**
	 * @return the reduce stream, or null when the plan has mappers only
	 */
	ExecutionStream getReduceStream();
}
