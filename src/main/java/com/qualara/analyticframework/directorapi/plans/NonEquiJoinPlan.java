package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

import java.util.Collection;
import java.util.Map;

/**
 * A plan that brings the records of several sources together by a rule other than equal fields:
 * the map streams run over the large source, and the other sources are shared with them.
 */
public interface NonEquiJoinPlan extends ExecutionPlan {

	/**
	 * @return the name of the large source
	 */
	String getLargeSet();

	/**
	 * @return the names of the sources shared with every map task
	 */
	Collection<String> getShareData();

	/**
	 * @return for each source, the fields it gives to the output
	 */
	Map<String, Collection<String>> getOutputFields();

	Collection<ExecutionStream> getMapStreams();

	ExecutionStream getReduceStream();
}
