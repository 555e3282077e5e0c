/*
 * Fits an ARIMA model with north as the target and south as its predictor. It then runs the
 * re-estimation mapper alone on a second sample that has a different intercept and slope. The test
 * checks that the refitted model keeps its predictor and carries the least squares line of the new
 * sample. The first fit goes through TSRun.run and supplies the PMML container. The second run
 * builds its own execution stream, so that a named instruction channel can sit beside the series,
 * and reads the mapper's serialized stats back from its results channel.
 */
package com.qualara.ac.tsc;

import static com.qualara.ac.tsc.TSRun.series;
import static com.qualara.ac.tsc.TSRun.targetList;
import static com.qualara.ac.tsc.TSRun.tsdp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.reestimate.ReestMultiTaskParallelMapComponent;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RecordUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Re-estimation: the task parallel mapper fits the models of a model container again, with their
 * orders and predictors, on new data.
 */
public class ReestimateTest {

	/**
	 * Row 0 holds x, drawn around 10 with standard deviation 3. Row 1 holds y = c + b x plus noise
	 * of standard deviation 0.5. The seeded Random makes each sample repeatable, so seeds 1 and 2
	 * give two fixed, different data sets.
	 */
	private static double[][] regression(long seed, int n, double c, double b) {
		Random random = new Random(seed);
		double[][] xy = new double[2][n];
		for (int t = 0; t < n; t++) {
			xy[0][t] = 10 + 3 * random.nextGaussian();
			xy[1][t] = c + b * xy[0][t] + 0.5 * random.nextGaussian();
		}
		return xy;
	}

	@Test
	public void refitsTheArimaModelWithItsPredictorOnNewData() throws Exception {
		int n = 50;
		// First sample: intercept 5, slope 2.
		double[][] first = regression(1, n, 5, 2);
		// The struct below pairs target north with this predictor list, which names the sales
		// series of south.
		Parameter predictors = new Parameter("predictorIncludeList", targetList("south").getValue());
		// A list of three zeros, given as the order entry of north in targetOrderList.
		Parameter noSeasonal = new Parameter("noSeasonal", new ListParamValue(new IntParamValue(0), new IntParamValue(0), new IntParamValue(0)));
		Parameters params = new Parameters(new Parameter("targetPredictorList", new ListParamValue(new StructParamValue(targetList("north"), predictors))),
				new Parameter("targetOrderList", new ListParamValue(new StructParamValue(targetList("north"), noSeasonal))));
		// North gets the y row and south the x row, so north is the dependent series. Only the
		// container named "PMML" from this run is passed on to re-estimation.
		ReadableContainer models = TSRun.container(TSRun.run(new ArimaComponent(), params, series(new String[] {"north", "south"}, first[1], first[0]),
				tsdp(n), new MultiTaskParallelMapComponent()), "PMML");

		// new data, and the instruction of a mapper for target 0
		double[][] second = regression(2, n, 1, 3);
		// The instruction is an IntArray written with writeObject and carried as the single opaque
		// field of one record.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new IntArray(1, 0).writeObject(new DataOutputStream(bytes));
		final RecordChannel instructions = StreamRun.channel(new DataModel(),
				Collections.singletonList(new RecordUtils.ListValsRecord(Collections.<DataVal> singletonList(new OpaqueVal(ByteBuffer.wrap(bytes.toByteArray()))))));
		// Only the name differs from the wrapped channel; the data model and records are
		// delegated, so the component gets the instruction under the channel name
		// "mapInstructions".
		RecordChannel named = new RecordChannel() {
			public String getName() {
				return "mapInstructions";
			}

			public DataModel getDataModel() {
				return instructions.getDataModel();
			}

			public RecordIterator getRecordIterator() {
				return instructions.getRecordIterator();
			}
		};
		// The mapper is deployed by itself in a temporary directory and runs as stream component
		// "0" with empty parameters.
		final ReestMultiTaskParallelMapComponent reest = new ReestMultiTaskParallelMapComponent();
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("tsc").toString());
		provider.addComponent(reest);
		// The series and the instruction channel both go to component "0", and its containers are
		// the data preparation output followed by the models from the first fit.
		ExecutionStream.Builder builder = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "tsc";
				componentId = reest.getDescriptor().getComponentId();
				parameters = new Parameters();
			}
		})).setDataConnections(new DataConnections().connect("0", "application"))
				.setApplicationInputData("0", series(new String[] {"north", "south"}, second[1], second[0]), named)
				.setApplicationInputContainers("0", TSRun.containers(tsdp(n).getContainerIterator().next(), models));
		Traversable<? extends RecordChannel> out = StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(), new AfExecutionConfig(provider))
				.getOutputs().getItem("0").getRecordChannels();
		// The first output channel is expected to be the results channel.
		RecordChannel results = out.next();
		assertEquals("mapResultsChannel", results.getName());
		// After the custom multi-chunk records are filtered out, the first remaining record holds
		// the serialized StatsManager.
		StatsManager stats = ACSerializationUtils.readObject(StatsManager.class,
				RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(results.getRecordIterator()).next());
		// Takes the first stats entry of field "0-0" and its refitted model.
		TSFModel model = stats.getStats(new com.qualara.ac.actimeseries.meta.FieldID("0-0"))[0].getModel();
		// The refit must still list "1-0" as its only predictor.
		assertArrayEquals(new String[] {"1-0"}, model.getPredictors());
		// the least squares line of the new data
		double mx = 0, my = 0;
		// Means are accumulated as sums of x/n and y/n.
		for (int t = 0; t < n; t++) {
			mx += second[0][t] / n;
			my += second[1][t] / n;
		}
		// The slope is sxy/sxx and the intercept is my - slope * mx, the ordinary least squares
		// line of y on x.
		double sxy = 0, sxx = 0;
		for (int t = 0; t < n; t++) {
			sxy += (second[0][t] - mx) * (second[1][t] - my);
			sxx += (second[0][t] - mx) * (second[0][t] - mx);
		}
		// The predictor coefficient must match the slope within 1e-3.
		assertEquals(sxy / sxx, model.getPredictorCoef()[0], 1e-3);
		// The model's mean is compared with the intercept, with a looser tolerance of 1e-2.
		assertEquals(my - sxy / sxx * mx, model.getMean(), 1e-2);
	}
}
