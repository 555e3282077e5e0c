/*
 * Builds the inputs that time series components expect: a record channel with one row per region,
 * holding region, metric "sales" and a real list of values, and a data preparation JSON container
 * whose time variable lists epoch days. Parameter helpers name targets as (region, "sales") pairs.
 * run deploys a component and its map components into a temporary provider and executes a
 * one-component stream fed through "application". container, documents and num then pull
 * containers, PMML documents and XPath numbers out of the outputs.
 */
package com.qualara.ac.tsc;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.datarecord.StringVal;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import com.qualara.ac.sampling.util.StreamRun;

/**
 * Test helper: time series records (region, metric, values) with their data preparation output,
 * and a run of a time series component through the stream executor with the map components
 * deployed beside it.
 */
public class TSRun {

	/**
	 * The anonymous subclass's initializer sets baseFieldContent to one valid value per name, each
	 * with its own name as the display label.
	 */
	private static Field categorical(String name, String... values) {
		return new Field(name, Measure.NOMINAL, Storage.STRING, Role.INPUT) {
			{
				List<ValidValue> vals = new ArrayList<ValidValue>();
				for (String v : values) {
					vals.add(new ValidValue.Builder().setValue(v).setDisplayLabel(v).build());
				}
				baseFieldContent = new BaseFieldContent.Builder().setValues(new ValidValues.Builder().setValidValues(vals).build()).build();
			}
		};
	}

	/**
	 * @return records of series of the regions north and south, metric sales, one a row
	 */
	public static RecordChannel series(String[] regions, double[]... values) {
		// The list length is taken from the first row, so every row is expected to have as many
		// points.
		Field.Builder list = new Field.Builder();
		list.setName("values").setMeasure(Measure.CONTINUOUS).setRole(Role.INPUT).setStorage(Storage.REAL)
				.setStructure(Structure.LIST).setElementCount(values[0].length);
		// Only north and south are valid regions and only sales is a valid metric.
		DataModel model = new DataModel.Builder()
				.setFields(new Fields(categorical("region", "north", "south"), categorical("metric", "sales"), list.build())).build();
		List<Record> records = new ArrayList<Record>();
		// One record per values row, named by regions[i]; regions needs at least as many entries
		// as there are rows.
		for (int i = 0; i < values.length; i++) {
			List<DataVal> points = new ArrayList<DataVal>();
			for (double v : values[i]) {
				// NaN marks a missing point and becomes a null real value.
				points.add(Double.isNaN(v) ? RealVal.makeNull() : new RealVal(v));
			}
			List<DataVal> vals = new ArrayList<DataVal>();
			vals.add(new StringVal(regions[i]));
			vals.add(new StringVal("sales"));
			vals.add(new ListVal(DataVal.DataType.REAL, points));
			records.add(new RecordUtils.ListValsRecord(vals));
		}
		return StreamRun.channel(model, records);
	}

	/** @return the data preparation output of monthly series of n points from January 2024 */
	public static ContainerChannel tsdp(int n) {
		return tsdp(n, "MONTH");
	}

	/** @return the data preparation output of series of n points, monthly or daily ("DAY") */
	public static ContainerChannel tsdp(int n, String interval) {
		StringBuilder times = new StringBuilder();
		for (int i = 0; i < n; i++) {
			LocalDate start = LocalDate.of(2024, 1, 1);
			// DAY gives the epoch day of the start plus i days. Otherwise the time is the last day
			// of the month i months after the start: i = 0 gives the last day of the start month.
			long day = "DAY".equals(interval) ? start.plusDays(i).toEpochDay() : start.plusMonths(i + 1).minusDays(1).toEpochDay();
			// Joins the epoch days with commas, without a leading comma.
			times.append(i > 0 ? "," : "").append(day);
		}
		// The JSON names the region dimension and the metric and values fields, turns off series
		// ID encoding, and gives the interval with increment 1 and the times as dates.
		return StreamRun.container("TSDPOutput.json", "{\"fieldName\":{\"dimFieldNameList\":[\"region\"],\"metricFieldName\":\"metric\","
				+ "\"valuesFieldName\":\"values\"},\"settings\":{\"encodeSeriesID\":false,\"timeInterval\":\"" + interval + "\",\"increments\":1},"
				+ "\"output\":{\"timeFormat\":\"date\",\"timeVariable\":[" + times + "]}}");
	}

	/** @return a channel of the containers */
	public static ContainerChannel containers(final ReadableContainer... containers) {
		// Each getContainerIterator call starts a fresh iterator over the same array, so the
		// channel can be read more than once. Progress is always reported as 0.
		return new ContainerChannel() {
			public String getName() {
				return "containers";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Arrays.asList(containers).iterator();
				return new ContainerIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public ReadableContainer next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	/** @return the container of the name among the output containers */
	public static ReadableContainer container(ComponentOutput output, String name) {
		// Returns the first output container with the given name, or null when none matches.
		ContainerIterator it = output.getContainerChannel().getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer container = it.next();
			if (container.getName().equals(name)) {
				return container;
			}
		}
		return null;
	}

	/** @return the "targetList" naming the sales series of the regions */
	public static Parameter targetList(String... regions) {
		// Each region becomes a (region, "sales") pair inside the list value of "targetList".
		List<ParamValue> names = new ArrayList<ParamValue>();
		for (String region : regions) {
			names.add(new ListParamValue(new StringParamValue(region), new StringParamValue("sales")));
		}
		return new Parameter("targetList", new ListParamValue(true, names.toArray(new ParamValue[0])));
	}

	/** @return the target list parameter naming the series of the regions */
	public static Parameter targets(String... regions) {
		// Wraps the whole target list in one struct with no predictor list.
		return new Parameter("targetPredictorList", new ListParamValue(new StructParamValue(targetList(regions))));
	}

	/**
	 * Deploys the component and every map component into a fresh temporary provider. It then runs
	 * a stream with the component as id "0", taking its module and component ids from its
	 * descriptor, and returns the output of "0".
	 */
	public static ComponentOutput run(final AnalyticComponent component, final Parameters params, RecordChannel input,
			ContainerChannel container, AnalyticComponent... mapComponents) throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("tsc").toString());
		provider.addComponent(component);
		for (AnalyticComponent map : mapComponents) {
			provider.addComponent(map);
		}
		// Connects "0" to "application", so the given record channel and container channel are its
		// inputs.
		ExecutionStream.Builder builder = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = component.getDescriptor().getModuleId();
				componentId = component.getDescriptor().getComponentId();
				parameters = params;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.setApplicationInputContainers("0", container);
		return StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(), new AfExecutionConfig(provider)).getOutputs().getItem("0");
	}

	/** @return the XML documents of the output containers, by container name */
	public static Map<String, Document> documents(ComponentOutput output) throws Exception {
		// Opens each output container and parses its entry named after the container with ".xml"
		// appended, keying the document by the container name.
		Map<String, Document> result = new HashMap<String, Document>();
		ContainerIterator it = output.getContainerChannel().getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer container = it.next();
			container.open();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			result.put(container.getName(),
					factory.newDocumentBuilder().parse(container.getEntry(container.getName() + ".xml").getData()));
		}
		return result;
	}

	public static double num(Document doc, String xpath) throws Exception {
		// The XPath result is read as a string and parsed; a path that matches nothing yields no
		// number and makes the parse throw, failing the test.
		return Double.parseDouble((String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING));
	}
}
