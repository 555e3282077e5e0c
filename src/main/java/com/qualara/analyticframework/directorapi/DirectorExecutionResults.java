package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The results of running a plan: record data and containers, in order.
 */
public class DirectorExecutionResults implements Iterable<DirectorExecutionResults.Result> {

	/**
	 * One result of a plan, named by its location: record data or a channel of containers.
	 */
	public static abstract class Result implements Closeable {

		public enum ResultType {
			DATA, CONTAINER
		}

		private final String location;
		private final ResultType type;
		private int iteration = -1;
		private boolean intermediateResult = false;

		public Result(String location, ResultType type) {
			this.location = location;
			this.type = type;
		}

		public String getLocation() {
			return location;
		}

		public ResultType getType() {
			return type;
		}

		/**
		 * @return the records of a DATA result, null for other types
		 */
		public RecordChannel asRecordChannel() {
			return null;
		}

		/**
		 * @return the containers of a CONTAINER result, null for other types
		 */
		public ContainerChannel asContainerChannel() {
			return null;
		}

		/**
		 * @return the raw content of the result, null when it has none
		 */
		public InputStream asInputStream() {
			return null;
		}

		/**
		 * @return the iteration the result came from, -1 when not set
		 */
		public int getIteration() {
			return iteration;
		}

		public void setIteration(int iteration) {
			this.iteration = iteration;
		}

		/**
		 * @return true when the result is only a step to the director's output
		 */
		public boolean isIntermediateResult() {
			return intermediateResult;
		}

		public void setIntermediateResult(boolean intermediateResult) {
			this.intermediateResult = intermediateResult;
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public String toString() {
			return type + " result " + location;
		}
	}

	private final List<Result> results;

	public DirectorExecutionResults() {
		results = Collections.emptyList();
	}

	public DirectorExecutionResults(Result... results) {
		this.results = new ArrayList<Result>(Arrays.asList(results));
	}

	public DirectorExecutionResults(Collection<? extends Result> results) {
		this.results = new ArrayList<Result>(results);
	}

	/**
	 * A copy holding the same results.
	 */
	public DirectorExecutionResults(DirectorExecutionResults other) {
		this.results = new ArrayList<Result>(other.results);
	}

	/**
	 * @return the results of all the given ones, in their order; null entries are skipped
	 */
	public static DirectorExecutionResults aggregate(Iterable<DirectorExecutionResults> all) {
		List<Result> ret = new ArrayList<Result>();
		for (DirectorExecutionResults r : all) {
			if (r != null) {
				ret.addAll(r.results);
			}
		}
		return new DirectorExecutionResults(ret);
	}

	@Override
	public Iterator<Result> iterator() {
		return results.iterator();
	}

	@Override
	public String toString() {
		return "DirectorExecutionResults " + results;
	}
}
