package com.qualara.analyticframework.directorrunner.state;

import com.qualara.analyticframework.directorapi.DirectorExecutionResults;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one director run: how many iterations ran, and the results of each.
 */
public class DirectorRunnerState {

	private int iterationCount = 0;

	private final Map<Integer, DirectorExecutionResults> iterationResults =
			new HashMap<Integer, DirectorExecutionResults>();

	public int getIterationCount() {
		return iterationCount;
	}

	public void incrementIterationCount() {
		iterationCount++;
	}

	public void putIterationResults(int iteration, DirectorExecutionResults results) {
		iterationResults.put(iteration, results);
	}

	/**
	 * @return the results of the given iteration, or null when it has none
	 */
	public DirectorExecutionResults getIterationResults(int iteration) {
		return iterationResults.get(iteration);
	}
}
