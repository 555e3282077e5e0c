package com.qualara.analyticframework.directorapi;

/**
 * A director whose plans are run again and again until it reports it is finished.
 */
public interface IterativeExecutionDirector extends ExecutionDirector {

	boolean finished();

	/**
	 * @return the number of iterations the director expects; the run ends on finished only
	 */
	int getNumIterationsHint();
}
