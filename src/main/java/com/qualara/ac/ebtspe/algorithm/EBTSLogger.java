/*
 * Writes one debug line with the final pattern forest's node count, its counted depth, and the
 * time interval transform method held in the job's shared data.
 */
package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.ebtspe.base.JobShareData;

import org.apache.log4j.Logger;

/**
 * Logs the outcome of a model build.
 */
public class EBTSLogger
{
	private static final Logger log = Logger.getLogger(EBTSLogger.class);

	public static void logFinalResult(JobShareData jobShareData, PatternMining patternMining)
	{
		// The check skips the forest calls and string building when debug is off or there is no
		// pattern mining result.
		if (log.isDebugEnabled() && patternMining != null)
		{
			PatternForest forest = patternMining.getPatternForest();
			log.debug("--FINAL-- nodes=" + forest.getNumberOfNodesInFinalizedTree() + " depth="
					+ forest.getMaxTreeDepth() + " transform=" + jobShareData.getTimeIntervalTransMethod());
		}
	}
}
