package com.qualara.analyticframework.directorapi.plans;

import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Collection;

/**
 * A map/reduce plan whose map tasks are given by instructions: one map task runs for each
 * instruction, which it reads as a one-record channel under the instructions' name.
 */
public interface TaskParallelPlan extends DataParallelPlan {

	/**
	 * @return the name of the instructions channel, and one instruction for each map task
	 */
	Tuple2<String, Collection<InputStream>> getMapperInstructions();

	/**
	 * @return the number of targets the map tasks work on
	 */
	int getNumberOfTargets();
}
