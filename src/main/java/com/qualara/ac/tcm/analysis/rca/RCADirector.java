/*
 * Runs the root cause analysis of one target in a single pass. setContainers parses the model from
 * the input containers, init resolves the target series named in the settings and checks it
 * against the graph, getExecutionPlan hands out one RCAPlan, and postAnalyze merges the partial
 * results and exports them. setContainers must run before init, since init reads the parsed
 * statistics, graph and data preparation output that setContainers stores. The written container
 * lands in outputContainers, which getContainerChannel exposes, and finished turns true only after
 * the export.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.OutputContainerChannel;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.RCAPlan;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.RCASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Director of the TCM root cause analysis: one map/reduce job scores the ancestors of the target
 * (tcm:rca_mapper over batches of them, tcm:rca_reducer joining the scores), and the result is
 * written as the entry "&lt;target&gt;.json" of the container TCMAnalysis: the root causes, best
 * first, each with its score and the time point where it was most anomalous.
 */
public class RCADirector implements IterativeExecutionDirector, ContainerProducerDirector, ContainerConsumerDirector {

	private MutableParameters parameters;
	private DirectorContext context;
	/**
	 * Filled by init from the parameters; its T value is copied in earlier by setContainers.
	 */
	private RCASettings settings = new RCASettings();
	private ContainerChannel containerChannel;
	private StatXMLParser statXML;
	private TargetPredictorGraph graph;
	private TSDPOutput tsdpOutput;
	/**
	 * The single concrete series being explained; it is also the name of the exported entry.
	 */
	private FieldID target;
	/**
	 * Guards getExecutionPlan so that only one plan is ever returned.
	 */
	private boolean planned = false;
	private boolean done = false;
	/**
	 * Empty until postAnalyze exports; then it holds the one result container.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tcm", "rca", "director component of rca component of TCM engine",
				SupportedParameter.getRCASupportedParameters());
	}

	@Override
	public void init(Parameters params, DirectorContext directorContext) {
		parameters = new MutableParameters(params);
		context = directorContext;
		// tsdpOutput comes from setContainers, so calling init first would pass null here.
		ParameterParser.parseRCASettings(settings, parameters, tsdpOutput);
		VarList tsVarList = statXML.getVarList();
		// The value index is needed to map the named dimension values and metric onto a FieldID.
		int[] valueIndex = Utility.getDimMetricFieldValueIndex(tsVarList, statXML.getDimFields(),
				statXML.getDimMetricFieldIndex());
		target = Utility.getFieldID(tsVarList, settings.getTargetTimeSeries(), statXML.getDimMetricFieldIndex(), valueIndex);
		// A target that still holds a wildcard, or that the graph does not model as a target,
		// cannot be analysed, so it is rejected before any plan exists.
		if (target.hasWildcard() || !graph.isTarget(target.toString())) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, settings.getTargetTimeSeries());
		}
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// Later calls return null so the framework sees no further work; with getNumIterationsHint
		// returning 1, the analysis runs exactly once.
		if (planned) {
			return null;
		}
		planned = true;
		return new RCAPlan(parameters, containerChannel, graph, target, settings.getMaxGeneration());
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		RCAResult result = new RCAResult();
		for (DirectorExecutionResults.Result r : results) {
			// Only data results carry serialized partial results; every other result type is
			// skipped.
			if (r.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
				continue;
			}
			RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
					r.asRecordChannel().getRecordIterator());
			while (it.hasNext()) {
				RCAResult part = ACSerializationUtils.readObject(RCAResult.class, it.next());
				// A part that reports failure rethrows its error, which stops the merge before
				// anything is exported.
				if (!part.isOK()) {
					part.throwExecption();
				}
				result.merge(part);
			}
		}
		// done is set only after the export, so an export failure leaves finished false.
		export(result);
		done = true;
		return results;
	}

	private void export(RCAResult result) {
		List<Map.Entry<FieldID, double[]>> causes = new ArrayList<Map.Entry<FieldID, double[]>>(result.getScores().entrySet());
		// The comparator puts b before a, so scores sort in descending order. For example, {A:
		// [0.90, 5], B: [0.99, 3]} gives B first, then A.
		Collections.sort(causes, (a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
		VarList tsVarList = statXML.getVarList();
		int[] valueIndex = statXML.getDimMetricFieldIndex();
		DateTimeConvertor convertor = tsdpOutput.getDateTimeConvertor();
		WritableContainer container = context.getContainerService().buildContainer("TCMAnalysis",
				Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN));
		container.open();
		try {
			OutputStream os = container.createEntry(new ContainerEntry(target + ".json",
					Utility.createMetaData(MimeType.APPLICATION_JSON)));
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter json = new JsonWriter(writer, false);
			json.openObject();
			json.field("rootCauseAnalysis");
			json.openObject();
			json.field("targetTimeSeries");
			json.openArray();
			for (String s : settings.getTargetTimeSeries()) {
				json.value(s);
			}
			json.closeArray();
			json.field("outlierTimePoints");
			json.openArray();
			for (Integer p : settings.getOutlierTimePoints()) {
				// Outlier points are kept as data indexes and are converted back to times, then
				// cast to long for the JSON.
				json.value((long) convertor.mapIndex2Time(p));
			}
			json.closeArray();
			json.field("rootCauses");
			json.openArray();
			for (Map.Entry<FieldID, double[]> e : causes) {
				json.openObject();
				json.field("timeSeries");
				json.openArray();
				for (String s : Utility.getDimMetricFieldNameList(tsVarList, e.getKey(), valueIndex)) {
					json.value(s);
				}
				json.closeArray();
				json.field("score", e.getValue()[0]);
				// Slot 1 holds the index of the most anomalous point as a double; it is cast back
				// to int before the time conversion.
				json.field("timePoint", (long) convertor.mapIndex2Time((int) e.getValue()[1]));
				json.closeObject();
			}
			json.closeArray();
			json.closeObject();
			json.closeObject();
			// Flushing before close makes sure the buffered UTF-8 characters reach the entry
			// stream.
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// I/O failures are rethrown as the framework's export error, with the cause attached.
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		container.close();
		// The readable view is what getContainerChannel will pass on downstream.
		outputContainers.add(container.asReadableContainer());
	}

	@Override
	public boolean finished() {
		return done;
	}

	@Override
	public int getNumIterationsHint() {
		return 1;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// A new channel is built on every call over the same list, so it is empty until
		// postAnalyze has run.
		return new OutputContainerChannel("TCM_RCA_OutputContainerChannel", outputContainers);
	}

	@Override
	public void setContainers(ContainerChannel containers) {
		TCMXMLParser parser = new TCMXMLParser();
		containerChannel = containers;
		ContainerIterator it = containers.getContainerIterator();
		while (it.hasNext()) {
			// The scan stops at the first container the parser accepts; any containers after it
			// are not parsed.
			if (parser.parse(it.next())) {
				break;
			}
		}
		// Without a model container there is no graph or statistics to work from, so the run fails
		// here.
		if (parser.getPmmlContainer() == null) {
			throw new ACException(ACMessages.PMML_NOT_EXISTING);
		}
		statXML = parser.getStatXML();
		graph = parser.getGraph();
		tsdpOutput = parser.getTsdpOutput();
		// Copies the value T from the model statistics into the settings before init parses the
		// rest.
		settings.setT(statXML.getT());
	}
}
