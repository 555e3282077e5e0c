package com.qualara.ac.km.mr;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector.Partition;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector.TimePoint;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.km.base.KMPlan;
import com.qualara.ac.km.enums.MapReduceJob;
import com.qualara.ac.km.settings.Settings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.format.FormatWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Runs the Kaplan-Meier analysis for the director: one LIFE_TABLE job collects the weighted time
 * points of each stratum and group, and the product-limit estimate of their survival functions,
 * with Greenwood's standard errors, is exported as StatXML.
 */
public class Controller {

	private static final Logger log = Logger.getLogger(Controller.class);

	private final ContainerService containerService;
	private final List<ReadableContainer> outputContainers;
	private final Settings settings;
	private final VarList varList;
	private final MutableParameters parameters;
	private MapReduceJob mrJob = MapReduceJob.LIFE_TABLE;
	private State state = State.Initialized;
	private TimePointsCollector collector = null;

	public Controller(ContainerService containerService, MessageService messageService,
			List<ReadableContainer> outputContainers, ApplicationInfo applicationInfo, DataModel dataModel,
			Settings settings, VarList varList, MutableParameters parameters) {
		this.containerService = containerService;
		this.outputContainers = outputContainers;
		this.settings = settings;
		this.varList = varList;
		this.parameters = parameters;
	}

	/** @return the plan of the current job, which the map and reduce steps read from "jobName" */
	public ExecutionPlan getExecutionPlan() {
		parameters.setParameter(Parameter.makeStringParam("jobName", mrJob.name()));
		return new KMPlan(mrJob, parameters, null, null);
	}

	public MapReduceJob getMrJob() {
		return mrJob;
	}

	/** Takes the sum of the collectors of the job; the analysis is finished then. */
	public void consumeReducerResults(RecordIterator reducerResults) {
		collector = new TimePointsCollector();
		try {
			while (reducerResults.hasNext()) {
				collector.mergeFrom(ACSerializationUtils.createDataInput(reducerResults.next()));
			}
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		log.debug("Partitions: " + collector.getPartitions().size());
		state = State.Finished;
	}

	public State getState() {
		return state;
	}

	/** Adds the StatXML container of the survival tables to the output containers. */
	public void export() {
		outputContainers.add(XMLHelper.writeStatXML2Container(containerService, new FormatWriter<XMLStreamWriter>() {
			@Override
			public void write(XMLStreamWriter writer) {
				try {
					writeStatXML(writer);
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
				}
			}
		}));
	}

	private void writeStatXML(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("StatXML");
		w.writeStartElement("KaplanMeier");
		w.writeAttribute("discarded", Double.toString(collector.getNumDiscarded()));
		for (Partition partition : collector.getPartitions()) {
			w.writeStartElement("Partition");
			XMLHelper.writeAttributeIfNotEmpty(w, "stratum", label(partition.stratum, settings.getStrataFieldIndexes()));
			XMLHelper.writeAttributeIfNotEmpty(w, "group", label(partition.group, settings.getGroupFieldIndexes()));
			writeTable(w, collector.getTimePoints(partition));
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	private String label(List<DataVal> values, int[] indexes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(varList.getVar(indexes[i]).getName()).append(":").append(values.get(i));
		}
		return sb.toString();
	}

	/**
	 * Writes the product-limit estimate at each distinct time of the partition: S(t) is the product
	 * of 1 - d/n over the times up to t, where d is the weight of failures at a time and n the
	 * weight at risk (observed at or after it, and entered before it when truncated); its variance
	 * is S(t)^2 times the sum of d / (n (n - d)).
	 */
	private static void writeTable(XMLStreamWriter w, SortedMap<TimePoint, Double> points) throws XMLStreamException {
		double total = 0, events = 0, survival = 1, greenwood = 0, median = Double.NaN;
		for (Double weight : points.values()) {
			total += weight;
		}
		w.writeAttribute("total", Double.toString(total));
		double t = Double.NaN;
		// each distinct time with the weights of its failures and of its other observations
		List<double[]> rows = new ArrayList<double[]>();
		for (Map.Entry<TimePoint, Double> e : points.entrySet()) {
			if (e.getKey().to != t) {
				t = e.getKey().to;
				rows.add(new double[] { t, 0, 0 });
			}
			double[] row = rows.get(rows.size() - 1);
			if (e.getKey().status == StatusType.Failure) {
				row[1] += e.getValue();
			} else {
				row[2] += e.getValue();
			}
		}
		for (double[] row : rows) {
			double atRisk = 0;
			for (Map.Entry<TimePoint, Double> e : points.entrySet()) {
				TimePoint p = e.getKey();
				if (p.to >= row[0] && (Double.isNaN(p.truncation) || p.truncation < row[0])) {
					atRisk += e.getValue();
				}
			}
			if (row[1] > 0) {
				survival *= 1 - row[1] / atRisk;
				greenwood += atRisk > row[1] ? row[1] / (atRisk * (atRisk - row[1])) : 0;
				events += row[1];
				if (Double.isNaN(median) && survival <= 0.5) {
					median = row[0];
				}
			}
			w.writeStartElement("Time");
			w.writeAttribute("value", Double.toString(row[0]));
			w.writeAttribute("atRisk", Double.toString(atRisk));
			w.writeAttribute("events", Double.toString(row[1]));
			w.writeAttribute("censored", Double.toString(row[2]));
			w.writeAttribute("survival", Double.toString(survival));
			w.writeAttribute("stdError", Double.toString(survival * Math.sqrt(greenwood)));
			w.writeEndElement();
		}
		w.writeStartElement("Summary");
		w.writeAttribute("events", Double.toString(events));
		w.writeAttribute("censored", Double.toString(total - events));
		XMLHelper.writeAttributeIfNotMissing(w, "median", median);
		w.writeEndElement();
	}
}
