package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

import java.util.Collection;
import java.util.Map;

/**
 * A plan that joins the records of several sources on matching fields.
 */
public interface JoinExecutionPlan extends ExecutionPlan {

	enum JoinType {
		Inner
	}

	/**
	 * A field of one source.
	 */
	interface JoinField {
		String getSourceName();

		String getFieldName();
	}

	/**
	 * A pair of fields whose values must be equal in joined records.
	 */
	interface MatchingField {
		JoinField getLeftField();

		JoinField getRightField();
	}

	JoinType getJoinType();

	Collection<MatchingField> getMatchingFields();

	/**
	 * @return the sources that are not joined, or null
	 */
	Collection<String> getNonMatchingSources();

	/**
	 * @return for each source, the fields it gives to the joined records
	 */
	Map<String, Collection<String>> getOutputFields();

	/**
	 * @return true when the sources are large
	 */
	boolean isLargeSet();

	/**
	 * @return the streams run over the sources before the join, or null
	 */
	Collection<ExecutionStream> getMapStreams();

	/**
	 * @return the stream run over the joined records, or null
	 */
	ExecutionStream getReduceStream();
}
