/*
 * Each test builds a plan from fresh settings whose data-parallel flag is on or off, and from an
 * algorithm initialized with an empty variable list. It reads the id of the component stored under
 * "0" in each stream of the plan. In the data-parallel case it also deserializes the reducer's
 * shared data, which is a named stream, and checks the job type and variable list it carries. The
 * helper calls init on the algorithm before handing it to the factory.
 */
package com.qualara.ac.tcm.score.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.TCMScoreAlgorithm;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * The plan of a forecast step: the scoring mapper alone, or in the data-parallel mode the
 * data-parallel mapper and the reducer, which gets the forecasts so far.
 */
class ExecutionPlanFactoryTest {

	/**
	 * Both modes cast the factory's result to DataParallelPlan, so the factory returns that type
	 * even when no reducer runs; settings and algorithm share the same flag.
	 */
	private static DataParallelPlan plan(boolean dataParallel) {
		TCMScoreSettings settings = new TCMScoreSettings();
		settings.setDataParallelMode(dataParallel);
		TCMScoreAlgorithm algorithm = new TCMScoreAlgorithm(settings, new VarList());
		algorithm.init();
		return (DataParallelPlan) ExecutionPlanFactory.createExecutionPlan(new Parameters(), settings, new VarList(),
				algorithm, new TargetPredictorGraph(), null);
	}

	/**
	 * Looks up the component registered under id "0" and returns its component id, the name the
	 * assertions compare.
	 */
	private static String component(ExecutionStream stream) {
		return stream.getComponents().getComponentById("0").getComponentId();
	}

	@Test
	void dataParallelModeRunsTheDataParallelMapperAndTheReducer() throws Exception {
		DataParallelPlan plan = plan(true);
		assertEquals("tcm_score_dataParallel_mapper", component(plan.getMapStream()));
		assertEquals("tcm_score_reducer", component(plan.getReduceStream()));
		// This cast holds only for the data-parallel plan; the shared data pairs a name (_1) with
		// the serialized bytes (_2).
		Tuple2<String, InputStream> shared = ((TCMScoreDataParallePlan) plan).getReducerSharedData();
		assertEquals("DataParallelReduceSharedData", shared._1());
		// Reads the bytes back with the same serialization utility's direct reader, so the test
		// sees the object the reducer would receive.
		TCMScoreSharedData data = ACSerializationUtils.readObjectDirect(TCMScoreSharedData.class,
				new DataInputStream(shared._2()));
		assertEquals(MRJobType.FORECAST, data.getJobType());
		assertNotNull(data.getVarList());

		// The second call reuses the variable; with the flag off, only the scoring mapper runs and
		// there is no reduce stream at all.
		plan = plan(false);
		assertEquals("tcm_score_mapper", component(plan.getMapStream()));
		assertNull(plan.getReduceStream());
	}
}
