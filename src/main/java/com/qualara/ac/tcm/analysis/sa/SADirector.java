/*
 * Runs the scenario analysis of one root series in a single pass. setContainers parses the model,
 * init resolves the root and collects every target series that has the root among its predictors
 * within maxGeneration generations, getExecutionPlan hands out one SAPlan for them, and
 * postAnalyze merges the partial results and exports them. setContainers must run before init,
 * because init relies on the statistics, graph and data preparation output that setContainers
 * stores. The written container is kept in outputContainers and exposed by getContainerChannel;
 * finished turns true only after the export.
 */
package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.OutputContainerChannel;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.SAPlan;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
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
import java.util.List;
import java.util.Map;

/**
 * Director of the TCM scenario analysis: one map job (tcm:sa_mapper over batches of the
 * successors of the root) plays the scenario, and the result is written as the entry
 * "&lt;root&gt;.json" of the container TCMAnalysis: the values the root took, and the scenario
 * values of each successor over the horizon.
 */
public class SADirector implements IterativeExecutionDirector, ContainerProducerDirector, ContainerConsumerDirector {

	private MutableParameters parameters;
	private DirectorContext context;
	/**
	 * Filled by init; its T value is copied in by setContainers.
	 */
	private SASettings settings = new SASettings();
	private ContainerChannel containerChannel;
	private StatXMLParser statXML;
	private TargetPredictorGraph graph;
	private TSDPOutput tsdpOutput;
	/**
	 * The series whose values are replaced in the scenario; it also names the exported entry.
	 */
	private FieldID root;
	/**
	 * The successors affected by the root, in the order of graph.getAllTargetSeries(); it is built
	 * by init.
	 */
	private List<FieldID> targets = new ArrayList<FieldID>();
	private boolean planned = false;
	private boolean done = false;
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tcm", "sa", "director component of sa component of TCM engine",
				SupportedParameter.getSASupportedParameters());
	}

	@Override
	public void init(Parameters params, DirectorContext directorContext) {
		parameters = new MutableParameters(params);
		context = directorContext;
		// tsdpOutput must already be set by setContainers, or null is passed here.
		ParameterParser.parseSASettings(settings, parameters, tsdpOutput);
		VarList tsVarList = statXML.getVarList();
		int[] valueIndex = Utility.getDimMetricFieldValueIndex(tsVarList, statXML.getDimFields(),
				statXML.getDimMetricFieldIndex());
		root = Utility.getFieldID(tsVarList, settings.getRootTimeSeries(), statXML.getDimMetricFieldIndex(), valueIndex);
		// Unlike in the root cause analysis, the root need not be a target; it only has to be a
		// series in the graph, without wildcards.
		if (root.hasWildcard() || !graph.getAllSeries().contains(root.toString())) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, settings.getRootTimeSeries());
		}
		for (String t : graph.getAllTargetSeries()) {
			// A target qualifies when the root is within maxGeneration generations of its
			// predictors. For example, with maxGeneration 3, a target whose chain runs through two
			// intermediate predictors back to the root is included. The root itself is excluded.
			if (!t.equals(root.toString())
					&& graph.getSeriesSet(graph.getPredictorIndexSet(t, settings.getMaxGeneration())).contains(root.toString())) {
				targets.add(new FieldID(t));
			}
		}
		// A root that predicts nothing within the searched generations leaves no scenario to play,
		// so init fails.
		if (targets.isEmpty()) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, settings.getRootTimeSeries());
		}
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// Later calls return null, so only one plan runs, which matches an iteration hint of 1.
		if (planned) {
			return null;
		}
		planned = true;
		return new SAPlan(parameters, containerChannel, root, targets, settings);
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		SAResults result = new SAResults();
		for (DirectorExecutionResults.Result r : results) {
			// Only data results hold serialized SAResults; other result types are skipped.
			if (r.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
				continue;
			}
			RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
					r.asRecordChannel().getRecordIterator());
			while (it.hasNext()) {
				SAResults part = ACSerializationUtils.readObject(SAResults.class, it.next());
				// A failed part rethrows its error before merging, so no export happens.
				if (!part.isOK()) {
					part.throwExecption();
				}
				result.merge(part);
			}
		}
		export(result);
		// done is set only after a successful export.
		done = true;
		return results;
	}

	private void export(SAResults result) {
		VarList tsVarList = statXML.getVarList();
		int[] valueIndex = statXML.getDimMetricFieldIndex();
		WritableContainer container = context.getContainerService().buildContainer("TCMAnalysis",
				Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN));
		container.open();
		try {
			OutputStream os = container.createEntry(new ContainerEntry(root + ".json",
					Utility.createMetaData(MimeType.APPLICATION_JSON)));
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter json = new JsonWriter(writer, false);
			json.openObject();
			json.field("scenarioAnalysis");
			json.openObject();
			json.field("rootTimeSeries");
			json.openArray();
			for (String s : settings.getRootTimeSeries()) {
				json.value(s);
			}
			json.closeArray();
			// The start is kept as a data index and is converted back to a time, then cast to
			// long.
			json.field("stdStartTime", (long) tsdpOutput.getDateTimeConvertor().mapIndex2Time(settings.getStartTimePointIndex()));
			json.field("substitutedValues");
			json.openArray();
			// The values that the mappers report override those in the settings; when none come
			// back, the values given in the settings are written instead.
			for (Double v : result.getSubstitutedValues().isEmpty() ? settings.getSubstitutedValues()
					: result.getSubstitutedValues()) {
				json.value(v);
			}
			json.closeArray();
			json.field("targets");
			json.openArray();
			// Each target appears in the iteration order of the merged map, with one predicted
			// value per element of its array.
			for (Map.Entry<FieldID, double[]> e : result.getPredicted().entrySet()) {
				json.openObject();
				json.field("timeSeries");
				json.openArray();
				for (String s : Utility.getDimMetricFieldNameList(tsVarList, e.getKey(), valueIndex)) {
					json.value(s);
				}
				json.closeArray();
				json.field("predictedValues");
				json.openArray();
				for (double v : e.getValue()) {
					// NaN cannot be written as a JSON number, so a prediction that could not be
					// made is written as null.
					json.value(Double.isNaN(v) ? null : v);
				}
				json.closeArray();
				json.closeObject();
			}
			json.closeArray();
			json.closeObject();
			json.closeObject();
			// Flushing before close makes sure all buffered UTF-8 characters reach the entry.
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// I/O failures are rethrown as the framework's export error, with the cause attached.
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		container.close();
		// The readable view is what getContainerChannel hands downstream.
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
		// A new channel is built on every call over the same list, so it is empty before
		// postAnalyze.
		return new OutputContainerChannel("TCM_SA_OutputContainerChannel", outputContainers);
	}

	@Override
	public void setContainers(ContainerChannel containers) {
		TCMXMLParser parser = new TCMXMLParser();
		containerChannel = containers;
		ContainerIterator it = containers.getContainerIterator();
		while (it.hasNext()) {
			// The scan stops at the first container the parser accepts.
			if (parser.parse(it.next())) {
				break;
			}
		}
		// A missing model container leaves nothing to analyse, so the run fails here.
		if (parser.getPmmlContainer() == null) {
			throw new ACException(ACMessages.PMML_NOT_EXISTING);
		}
		statXML = parser.getStatXML();
		graph = parser.getGraph();
		tsdpOutput = parser.getTsdpOutput();
		// Copies T from the model statistics into the settings before init parses the parameters.
		settings.setT(statXML.getT());
	}
}
