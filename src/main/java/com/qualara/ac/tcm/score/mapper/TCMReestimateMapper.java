/*
 * Re-fits stored target models on new data and writes out a copy of the model container.
 * reEstimate first collects every input series by id. It then loads all entries of the model
 * container as bytes, picks the target entries either from the given list or from the
 * TCMGraph.json graph, and refits each one with its old target, predictors and lag. Entries that
 * were refitted are written again as series XML, and every other entry is copied byte for byte.
 * Each target that is tried gets a status, and getContainerChannel exposes the containers written
 * so far.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.channels.OutputContainerChannel;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;
import com.qualara.ac.tcm.modeling.output.ExporterHelper;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Re-estimates TCM models on new data: each target model keeps its predictors and lag, and its
 * coefficients are fitted again by least squares on the series of the data. The result is a model
 * container like the input one, with the entries of the re-estimated targets rewritten, and a
 * status a target (4 when the data gives it no time point to fit on).
 */
public class TCMReestimateMapper {

	/**
	 * The value passed to TargetModel.fit as its last argument for every refit.
	 */
	private static final double EPSILON2 = 1e-8;

	private TCMScoreSettings settings;
	private ComponentContext context;
	private VarList inputVarList;
	private VarList builtModelVarList;
	private List<String> entryList;
	private ReadableContainer container;
	private RecordChannel input;
	/**
	 * Keyed by the target's id text in insertion order; a target fitted twice keeps its first
	 * position and its latest status.
	 */
	private Map<String, ACSerializable> status = new LinkedHashMap<String, ACSerializable>();
	/**
	 * Each call of reEstimate adds one written container here.
	 */
	private List<ReadableContainer> output = new ArrayList<ReadableContainer>();

	public TCMReestimateMapper(TCMScoreSettings settings, ComponentContext context, VarList inputVarList,
			VarList builtModelVarList, List<String> entryList, ReadableContainer container,
			ReadableContainer tsdpContainer, RecordChannel input) {
		this.settings = settings;
		this.context = context;
		this.inputVarList = inputVarList;
		this.builtModelVarList = builtModelVarList;
		this.entryList = entryList;
		this.container = container;
		this.input = input;
	}

	/**
	 * Re-estimates every target of the model container.
	 */
	public TCMReestimateMapper(TCMScoreSettings settings, ComponentContext context, VarList inputVarList,
			VarList builtModelVarList, TCMScoreSharedData sharedData, ReadableContainer container,
			ReadableContainer tsdpContainer, RecordChannel input) {
		// The null entry list makes reEstimate take every target from the TCMGraph.json entry.
		this(settings, context, inputVarList, builtModelVarList, (List<String>) null, container, tsdpContainer, input);
	}

	/**
	 * Re-estimates the targets the instruction names.
	 */
	public void reEstimate() {
		// A FieldID that occurs in more than one record keeps the data of the last one.
		Map<FieldID, double[]> series = new LinkedHashMap<FieldID, double[]>();
		FieldRecordIterator it = new FieldRecordIterator(inputVarList, builtModelVarList, input.getRecordIterator(),
				settings.getDimensionMetricFieldIndex(), settings.getValueFieldIndex(), settings.isDataEncoded());
		while (it.hasNext()) {
			FieldRecord rec = it.next();
			series.put(rec.getFieldID(), rec.getSeriesData());
		}
		// The container is opened only after all records are read, and the finally block closes it
		// even when a fit or the write throws.
		container.open();
		try {
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			// Every entry is held in memory, so that write can copy the unchanged ones after the
			// refits.
			for (String name : container.getEntriesSet()) {
				entries.put(name, IOUtils.toRawBytes(container.getEntry(name).getData(), true));
			}
			List<String> targets = entryList;
			// With no entry list, the TCMGraph.json entry must be present; each target t of the
			// graph becomes the entry name t followed by ".xml".
			if (targets == null) {
				TargetPredictorGraph graph = new TargetPredictorGraph();
				graph.fromJSON(new ByteArrayInputStream(entries.get("TCMGraph.json")));
				targets = new ArrayList<String>();
				for (String t : graph.getAllTargetSeries()) {
					targets.add(t + ".xml");
				}
			}
			Map<String, TargetModel> refitted = new LinkedHashMap<String, TargetModel>();
			for (String entry : targets) {
				ContainerReadEntry e = container.getEntry(entry);
				// Missing entries, entries not ending in .xml, and StatXML.xml are skipped and get
				// no status.
				TargetModel old = e == null || !entry.endsWith(".xml") || "StatXML.xml".equals(entry) ? null
						: TargetModel.read(e.getData());
				if (old == null) {
					continue;
				}
				int code = TCMScoreUtils.STATUS_OK;
				// When fit throws ACException the target gets status 4 and stays out of refitted,
				// so its old bytes are copied unchanged.
				try {
					refitted.put(entry, TargetModel.fit(old.getTarget(), old.getPredictors(), series, old.getLag(), EPSILON2));
				} catch (ACException ex) {
					code = TCMScoreUtils.STATUS_NOT_ENOUGH_PREDICTOR_DATA;
				}
				status.put(old.getTarget().toString(), new StatusResult(old.getTarget(), code));
			}
			// write runs inside the try block because it looks up each entry's metadata, which
			// needs the input container still open.
			write(entries, refitted);
		} finally {
			IOUtils.close(container);
		}
	}

	/**
	 * Re-estimates every target, on the reduce side.
	 */
	public void reEstimate2() {
		reEstimate();
	}

	private void write(Map<String, byte[]> entries, Map<String, TargetModel> refitted) {
		// The new container takes the input container's name and PMML metadata.
		WritableContainer out = context.getContainerService().buildContainer(container.getName(),
				Utility.createPMMLMetaData());
		out.open();
		try {
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			OutputStream os = out.createEntry(new ContainerEntry(e.getKey(), container.getEntry(e.getKey()).getMetaData()));
			try {
				TargetModel model = refitted.get(e.getKey());
				// A refitted entry is rewritten with the series names taken from its old XML; any
				// other entry is copied byte for byte.
				if (model != null) {
					ExporterHelper.writeSeriesXML(os, model.getTarget().toString(), true, names(e.getValue()), model, false);
				} else {
					os.write(e.getValue());
				}
			} catch (IOException ex) {
				throw new ACException(ex, Messages.XML_EXPORT_ERROR);
			} finally {
				IOUtils.close(os);
			}
		}
		} finally {
			IOUtils.close(out);
		}
		// The readable view is added only after the written container is closed.
		output.add(out.asReadableContainer());
	}

	/**
	 * @return the names of the series of a TCMXML entry
	 */
	private static List<String> names(byte[] xml) {
		List<String> names = new ArrayList<String>();
		// Collects the text of each <Name> element in document order, decoded as UTF-8. For
		// example "<Name>a</Name><Name>b</Name>" gives [a, b]; a Name tag that carries attributes
		// does not match.
		Matcher m = Pattern.compile("<Name>([^<]*)</Name>")
				.matcher(new String(xml, StandardCharsets.UTF_8));
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/** @return the status of each re-estimated target, by its id */
	public Map<String, ACSerializable> getStatus() {
		return status;
	}

	/** @return the re-estimated model container */
	public ContainerChannel getContainerChannel() {
		// The channel is empty until reEstimate has run.
		return new OutputContainerChannel("reestimatedModelContainer", output);
	}
}
