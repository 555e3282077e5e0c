/*
 * Runs the type III tests of model effects as a map-reduce plan on the framework's local plan
 * executor. Plan acts as both the TaskParallelPlan and its MapperSharedData. Each of its two map
 * tasks gets one instruction listing one effect to test, plus the same serialized shared data: the
 * effects, the estimates and their covariance matrix. The map stream and the reduce stream each
 * hold one node of module "modelEffectTest". The test reads the reducer's first result record back
 * as a ModelTestTypeIIIMRResult and checks the merged Wald statistics.
 */
package com.qualara.ac.parallelmodeltests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The type III tests of model effects split over two map tasks and merged by the reducer, run by
 * the framework's local plan executor.
 */
public class ModelTestTypeIIIReduceCompTest {

	/** Effects intercept, x1, x2; each map task tests the effects of its instruction. */
	static class Plan implements TaskParallelPlan, MapperSharedData {
		/**
		 * Every map task receives this as its shared data, through getMapperSharedData.
		 */
		final ModelTestTypeIIISharedData shared;

		Plan(ModelTestTypeIIISharedData shared) {
			this.shared = shared;
		}

		public ExecutionStream getMapStream() {
			return stream("MAP", "modelEffectTest_mapper");
		}

		public ExecutionStream getReduceStream() {
			return stream("REDUCE", "modelEffectTest_reducer");
		}

		/**
		 * Both streams have a single node "0" connected to "application"; only the stream name and
		 * component id differ.
		 */
		static ExecutionStream stream(String name, String id) {
			return new ExecutionStream(name, new Components(ComponentUtils.createStreamComponent("0", id,
					"modelEffectTest", new MutableParameters())), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * Two instructions, effect 1 and effect 2, so each task tests one effect and effect 0 (the
		 * intercept) is tested by neither.
		 */
		public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
			return ComponentUtils.asInstructions("mapInstructions",
					Arrays.asList(new ModelEffectsTypeIIIList(Collections.singletonList(1)),
							new ModelEffectsTypeIIIList(Collections.singletonList(2))));
		}

		public int getNumberOfTargets() {
			// The same as the number of instructions returned above.
			return 2;
		}

		public Tuple2<String, InputStream> getMapperSharedData() {
			// Serializes the shared data into the stream named "mapSharedDataChannel".
			return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", shared);
		}

		public ComponentId getMapperTargetComponent() {
			// An anonymous ComponentId naming the same mapper component that getMapStream runs.
			return new ComponentId() {
				public String getModuleId() {
					return "modelEffectTest";
				}

				public String getComponentId() {
					return "modelEffectTest_mapper";
				}
			};
		}
	}

	@Test
	public void waldTestsOfTheTasksAreMerged() throws Exception {
		// Only the diagonal is set: variances 0.25, 0.5 and 4.5 for the intercept, x1 and x2.
		DenseSymMatrix cov = new DenseSymMatrix(3);
		cov.setElem(0, 0, 0.25);
		cov.setElem(1, 1, 0.5);
		cov.setElem(2, 2, 4.5);
		// Three effects: the intercept, with empty arrays, then x1 and x2, each with its index and
		// 0. The estimates 1, 2 and 3 line up with the rows of cov.
		ModelTestTypeIIISharedData shared = new ModelTestTypeIIISharedData(
				Arrays.asList(new ModelEffect(new int[0], new int[0]), new ModelEffect(new int[] { 1 }, new int[] { 0 }),
						new ModelEffect(new int[] { 2 }, new int[] { 0 })),
				new double[] { 1, 2, 3 }, cov);
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(new ModelTestTypeIIIMapComp());
		provider.addComponent(new ModelTestTypeIIIReduceComp());
		// The provider holds only the map and reduce components, which the plan's streams name by
		// id.
		DirectorExecutionResults results = new LocalPlanExecutor(new AfExecutionConfig(provider))
				.apply(new DirectorWork.Builder().setExecutionPlan(new Plan(shared)).build());

		// Only the first result is checked; it must come from the reducer's output location.
		DirectorExecutionResults.Result result = results.iterator().next();
		assertEquals("redResultsChannel", result.getLocation());
		RecordIterator it = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(result.asRecordChannel().getRecordIterator());
		// The first record left after filtering is deserialized as the merged result of both
		// tasks.
		ModelTestTypeIIIMRResult merged = ACSerializationUtils.readObject(ModelTestTypeIIIMRResult.class, it.next());
		// x1: 2^2 / 0.5 = 8, x2: 3^2 / 4.5 = 2, each on 1 df
		int x1 = merged.getTestedEffects().indexOf(1);
		int x2 = merged.getTestedEffects().indexOf(2);
		assertEquals(8, merged.getChiSquares().get(x1), 1e-9);
		assertEquals(2, merged.getChiSquares().get(x2), 1e-9);
		assertEquals(1, merged.getDFs().get(x2), 1e-9);
		// These are the upper tails of a chi-square with 1 df, at 8 and at 2.
		assertEquals(0.004677734981047, merged.getPValues().get(x1), 1e-9);
		assertEquals(0.157299207050285, merged.getPValues().get(x2), 1e-9);
	}
}
