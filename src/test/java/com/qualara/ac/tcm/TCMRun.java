/*
 * Builds the fixtures the TCM tests share: series records with a region, a metric and a list of
 * real values; a hand-written lag model and its configuration JSON; and runners that execute a
 * component or the worker director through the framework. Data goes from series or lagInput into a
 * RecordChannel, then through run or build, and comes back as maps from entries or seriesOf. Tests
 * adapt lagModel, TSDP and monthlyTSDP by replacing exact substrings, so any edit to those
 * literals must keep the replaced text unchanged.
 */
package com.qualara.ac.tcm;

import com.qualara.ac.tcm.modeling.TCMWorkerDirector;
import com.qualara.ac.tcm.modeling.TCMWorkerMapComponent;
import com.qualara.ac.tcm.modeling.TCMWorkerReduceComponent;
import com.qualara.ac.acbase.channels.OutputContainerChannel;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.utilities.io.IOUtils;

import com.qualara.utilities.path.Path;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.container;

/**
 * Test helper: series records in the layout of the time series data preparation (region, metric,
 * list of values), and a run of the TCM worker director over them through the framework.
 */
public class TCMRun {

	/**
	 * The field names here must match the fields that series() creates: region as the dimension,
	 * metric, and values. monthlyTSDP replaces the "settings" and "output" parts verbatim, so
	 * changing their text would quietly turn that replacement into a no-op.
	 */
	public static final String TSDP = "{\"fieldName\":{\"dimFieldNameList\":[\"region\"],\"metricFieldName\":\"metric\","
			+ "\"valuesFieldName\":\"values\"},\"settings\":{\"encodeSeriesID\":false},\"output\":{\"timeFormat\":\"integer\"}}";

	/**
	 * @return a channel of one model container (PMML mime type) holding the given entries
	 */
	public static ContainerChannel modelContainer(final Map<String, String> entries) {
		// The container is served from the map held in memory, so open and close have nothing to
		// do.
		final ReadableContainer container = new ReadableContainer() {
			public void open() {
			}

			public void close() {
			}

			public String getName() {
				return "TCMXML";
			}

			public MetaData getMetaData() {
				return Utility.createPMMLMetaData();
			}

			// Unknown keys return null, and each getData call opens a fresh stream, so the same
			// entry can be read any number of times.
			public ContainerReadEntry getEntry(final String key) {
				return !entries.containsKey(key) ? null : new ContainerReadEntry(key, new MetaData()) {
					public InputStream getData() {
						return new ByteArrayInputStream(entries.get(key).getBytes(StandardCharsets.UTF_8));
					}
				};
			}

			public ContainerReadEntry getEntryByMimeType(String mimeType) {
				return null;
			}

			// This is the map's own key set, so entries added to the map after the call still show
			// up.
			public Set<String> getEntriesSet() {
				return entries.keySet();
			}
		};
		// The channel carries exactly one container, under the channel name "model".
		return new OutputContainerChannel("model", Collections.singletonList(container));
	}

	/**
	 * Runs the component as node "0" of a stream over the input and the container, with the map
	 * and reduce components its director's plans name.
	 *
	 * @return the output of node "0"
	 */
	public static ComponentOutput run(final AnalyticComponent component, final Parameters params, RecordChannel input,
			ContainerChannel container, AnalyticComponent... parts) throws Exception {
		// Each call uses a new temporary directory and registers the component and every part, so
		// that the plans of the component's director can resolve the map and reduce components by
		// their ids.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(component);
		for (AnalyticComponent part : parts) {
			provider.addComponent(part);
		}
		// The stream has a single node "0". It is connected to "application", and the input
		// records and containers are attached to it.
		ExecutionStream.Builder builder = new ExecutionStream.Builder()
				.setComponents(new Components(new StreamComponent() {
					{
						id = "0";
						moduleId = component.getDescriptor().getModuleId();
						componentId = component.getDescriptor().getComponentId();
						parameters = params;
					}
				})).setDataConnections(new DataConnections().connect("0", "application"))
				.setApplicationInputData("0", input).setApplicationInputContainers("0", container);
		// Only the output of node "0" is returned.
		return StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(), new AfExecutionConfig(provider))
				.getOutputs().getItem("0");
	}

	/** @return the entries of the containers of a channel, by name */
	public static Map<String, String> entries(ContainerChannel channel) {
		// Insertion order is kept. An entry whose name is already present, for example from an
		// earlier container, is overwritten by the later one.
		Map<String, String> entries = new LinkedHashMap<String, String>();
		ContainerIterator it = channel.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer c = it.next();
			// Each container is opened before its entries are read and closed once all of them are
			// copied as UTF-8 text.
			c.open();
			for (String name : c.getEntriesSet()) {
				entries.put(name, new String(IOUtils.toRawBytes(c.getEntry(name).getData(), true), StandardCharsets.UTF_8));
			}
			c.close();
		}
		return entries;
	}

	/** @return one record a series: region, metric name, values */
	public static RecordChannel series(int points, Object... regionMetricValues) {
		// The values field is a list of REAL whose element count is the points argument; the
		// arrays passed in are not checked against it.
		DataModel model = new DataModel.Builder().setFields(new Fields(
				new Field("region", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field("metric", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field.Builder().setName("values").setMeasure(Measure.CONTINUOUS).setStorage(Storage.REAL)
						.setRole(Role.INPUT).setStructure(Structure.LIST).setElementCount(points).build())).build();
		List<Record> records = new ArrayList<Record>();
		// The varargs are read in triples (region String, metric String, double[]). A length that
		// is not a multiple of 3 throws ArrayIndexOutOfBoundsException, and wrong types throw
		// ClassCastException.
		for (int i = 0; i < regionMetricValues.length; i += 3) {
			final List<DataVal> vals = new ArrayList<DataVal>();
			for (double v : (double[]) regionMetricValues[i + 2]) {
				// NaN turns into a null value, which is why the tests write missing points as N.
				vals.add(Double.isNaN(v) ? RealVal.makeNull() : new RealVal(v));
			}
			final DataVal[] rec = { new StringVal((String) regionMetricValues[i]),
					new StringVal((String) regionMetricValues[i + 1]), new ListVal(DataVal.DataType.REAL, vals) };
			// Each record returns its fields by position from the fixed array: 0 region, 1 metric,
			// 2 values.
			records.add(new Record() {
				public DataVal getField(int pos) {
					return rec[pos];
				}

				public int getNumFields() {
					return rec.length;
				}
			});
		}
		return channel(model, records);
	}

	/**
	 * Runs the worker director over the series.
	 *
	 * @return the entries of the model container, by name
	 */
	public static Map<String, String> build(Parameters params, final RecordChannel input) throws Exception {
		// A fresh provider registers the worker map and reduce components and the worker director,
		// which is then looked up as ("tcm", "worker").
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(new TCMWorkerMapComponent());
		provider.addComponent(new TCMWorkerReduceComponent());
		provider.addDirector(new TCMWorkerDirector());
		// The director reads the shared TSDP configuration as the input container named
		// TSDPOutput.json.
		ContainerChannel tsdp = container("TSDPOutput.json", TSDP);
		// The data result named "input" hands the caller's channel to the director unchanged. The
		// context path is its own new temporary directory.
		DirectorWork work = new DirectorWork.Builder().setDirector(provider.getDirector("tcm", "worker"))
				.setInputDataModel(input.getDataModel()).setParameters(params).setInputContainers(tsdp)
				.setContextPath(new Path(Files.createTempDirectory("rt").toString()))
				.setData(new DirectorExecutionResults(
						new DirectorExecutionResults.Result("input", DirectorExecutionResults.Result.ResultType.DATA) {
							@Override
							public RecordChannel asRecordChannel() {
								return input;
							}
						}))
				.build();
		// The runner's two-thread pool is shut down in the finally block, so its threads do not
		// outlive a run that throws.
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		Map<String, String> entries = new LinkedHashMap<String, String>();
		try {
			for (DirectorExecutionResults.Result r : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				// Only CONTAINER results are collected; data results are ignored. An entry name
				// produced by more than one result keeps its last value.
				if (r.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
					entries.putAll(entries(r.asContainerChannel()));
				}
			}
		} finally {
			runner.shutDown();
		}
		return entries;
	}
	/**
	 * NaN marks a missing point, which series() stores as a null value.
	 */
	static final double N = Double.NaN;

	/** the series x = 1..5 and y = 1 + 2 x(t-2), coded A; x 0, y 1, with a data model listing them */
	public static RecordChannel lagInput() {
		// Indexing from 0, y[2] = 1 + 2·x[0] = 3, y[3] = 5 and y[4] = 7. The first two points have
		// no x two steps back, so they are missing.
		return lagInput(new double[] { 1, 2, 3, 4, 5 }, new double[] { N, N, 3, 5, 7 });
	}

	/** @return the series x and y, coded A; x 0, y 1, with a data model listing them */
	public static RecordChannel lagInput(double[] x, double[] y) {
		RecordChannel raw = series(x.length, "A", "x", x, "A", "y", y);
		VarList vars = VarListHelper.createVarList(raw.getDataModel());
		// Region A gets code 0, and metrics x and y get codes 0 and 1. The series ids "0-0" (x)
		// and "0-1" (y) used by lagModel pair these codes.
		vars.getVar(0).setEncoder(new CategoricalEncoder(Arrays.<DataVal>asList(new StringVal("A"))));
		vars.getVar(1).setEncoder(new CategoricalEncoder(Arrays.<DataVal>asList(new StringVal("x"), new StringVal("y"))));
		// The new data model carries the encoders, but the records are copied unchanged from the
		// raw channel, so their fields still hold strings.
		final DataModel model = VarListHelper.createDataModel(vars);
		List<Record> records = new ArrayList<Record>();
		com.qualara.analyticframework.api.pull.RecordIterator it = raw.getRecordIterator();
		while (it.hasNext()) {
			records.add(it.next());
		}
		return channel(model, records);
	}

	public static Map<String, String> lagModel(DataModel dataModel) {
		Map<String, String> e = new LinkedHashMap<String, String>();
		// Position 1 in the series list is "0-0", so the graph makes 0-1 (y) the only target, with
		// x as its only predictor.
		e.put("TCMGraph.json", "{\"series\":[\"0-1\",\"0-0\"],\"targets\":{\"0-1\":[1]}}");
		e.put("0-0.xml", "<TCMXML><Series id=\"0-0\"/></TCMXML>");
		// The coefficients give y(t) = 1 + 0·x(t-1) + 2·x(t-2). The tests replace the text df="0"
		// mse="0" verbatim.
		e.put("0-1.xml", "<TCMXML><Series id=\"0-1\"/><Model maxLag=\"2\" df=\"0\" mse=\"0\"><Intercept value=\"1\"/><Predictor id=\"0-0\">"
				+ "<Coefficient lag=\"1\" value=\"0\"/><Coefficient lag=\"2\" value=\"2\"/></Predictor></Model></TCMXML>");
		// & is escaped before <, because the reverse order would turn each &lt; into &amp;lt;.
		// numberOfTimePoints 5 matches lagInput(); the eight-point tests replace this exact text.
		e.put("StatXML.xml", "<StatXML><TimeSeries maxLag=\"2\" numberOfTimePoints=\"5\" valuesField=\"values\" "
				+ "metricField=\"metric\"><DimField name=\"region\"/></TimeSeries><parameters/><DataModelXML>"
				+ dataModel.toXmlString().replace("&", "&amp;").replace("<", "&lt;") + "</DataModelXML></StatXML>");
		// This is the same configuration that build gives the director, so a model scored here
		// describes data laid out as the worker saw it.
		e.put("TSDPOutput.json", TSDP);
		return e;
	}

	/** @return the values of each series record, by "region/metric" */
	public static Map<String, List<Double>> seriesOf(RecordChannel out) {
		// Keys are "region/metric". A later record with the same key replaces an earlier one.
		Map<String, List<Double>> series = new LinkedHashMap<String, List<Double>>();
		com.qualara.analyticframework.api.pull.RecordIterator it = out.getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			List<Double> values = new ArrayList<Double>();
			// Field 2 must be a ListVal, or the cast throws.
			ListVal list = (ListVal) r.getField(2);
			for (int i = 0; i < list.size(); i++) {
				DataVal v = list.getElement(i);
				// Null elements and null-valued elements both become null, so forecast gaps
				// compare equal to null in Arrays.asList.
				values.add(v == null || v.isNull() ? null : ((Number) v.getUnderlyingValue()).doubleValue());
			}
			series.put(r.getField(0).getUnderlyingValue() + "/" + r.getField(1).getUnderlyingValue(), values);
		}
		return series;
	}
	/** monthly points from January 2024 */
	public static String monthlyTSDP() {
		// This produces eight epoch-day numbers, one for the first day of each of months 1 to 8,
		// with commas between them. That matches the eight-point inputs of the analysis tests.
		StringBuilder times = new StringBuilder();
		for (int m = 1; m <= 8; m++) {
			times.append(m > 1 ? "," : "").append(LocalDate.of(2024, m, 1).toEpochDay());
		}
		// Both replacements need the exact substrings of TSDP; if one does not match, the original
		// text stays.
		return TSDP.replace("\"settings\":{\"encodeSeriesID\":false}",
				"\"settings\":{\"encodeSeriesID\":false,\"timeInterval\":\"MONTH\",\"increments\":1}")
				.replace("\"output\":{\"timeFormat\":\"integer\"}", "\"output\":{\"timeFormat\":\"date\",\"timeVariable\":[" + times + "]}");
	}

}
