package com.qualara.ac.tse.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.cluster.twostep.base.ClusterFeatures;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.model.ModelBuilder;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tse.i18n.Messages;
import com.qualara.ac.tse.mr.CCFAndUnivariateResult;
import com.qualara.ac.tse.mr.FeatsPrepMRPlan;
import com.qualara.ac.tse.mr.RepSeriesSelectMRPlan;
import com.qualara.ac.tse.mr.TwoStepClusterMRPlan;
import com.qualara.ac.tse.mr.UnivariateStatisticsPlan;
import com.qualara.ac.tse.settings.MRJobType;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs the job of the time-series exploration for its director: the univariate statistics of the
 * series, by a map-only plan whose mappers write the statistics containers, or the collection of
 * the chosen series, by a map and reduce plan whose series the helper writes into the
 * SeriesCollection.json entry of the "TSE_SeriesCollection" container. With clustering the
 * collection is two jobs instead: the two-step clustering of the values of the series, and the
 * selection of the series nearest to the centre of each cluster, which the helper writes into the
 * Clustering.json entry of the "TSE_Clustering" container.
 */
public class TSEControllerHelper {

	public static final String SERIES_ENTRY = "SeriesCollection.json";
	public static final String CLUSTERING_ENTRY = "Clustering.json";

	private DirectorContext context;
	private MutableParameters parameters;
	private TSESettings settings;
	private ContainerChannel tsdpContainer;
	private MRJobType curJobType;
	private boolean finished = false;
	private final List<ReadableContainer> outContainers = new ArrayList<ReadableContainer>();
	private final CCFAndUnivariateResult univariateResult = new CCFAndUnivariateResult();
	/** The centre of each cluster as an entry, once the clustering job is done. */
	private ClusterFeatures centers;
	private final List<Double> clusterSizes = new ArrayList<Double>();

	/**
	 * Reads the settings; the layout of the series that the input container names is handed to
	 * the parameters of the plans, whose mappers read it from there.
	 */
	public void setDirectorEnv(DirectorContext context, Parameters params, DataModel dataModel, ContainerChannel tsdpContainer) {
		this.context = context;
		this.tsdpContainer = tsdpContainer;
		this.parameters = new MutableParameters(params);
		VarList varList = VarListHelper.createVarList(dataModel, params);
		JSONObject tsdpObject = tsdpContainer == null ? null : TSEUtility.createTSDPOutput(tsdpContainer);
		settings = new TSESettings();
		settings.parseAndValidateParams(parameters, varList, tsdpObject);
		List<ParamValue> dims = new ArrayList<ParamValue>();
		for (int dim : settings.getDimFieldIndexList()) {
			dims.add(new StringParamValue(varList.getVar(dim).getName()));
		}
		parameters.setParameter(new Parameter("dimFieldList", new ListParamValue(dims)));
		parameters.setParameter(new Parameter("metricField", new StringParamValue(varList.getVar(settings.getMetricFieldIndex()).getName())));
		parameters.setParameter(new Parameter("valuesField", new StringParamValue(varList.getVar(settings.getValuesFieldIndex()).getName())));
		parameters.setParameter(new Parameter("encodeSeriesID", new BoolParamValue(settings.isEncodeSeriesID())));
		curJobType = settings.getMrJob();
	}

	public ExecutionPlan getExecutionPlan() {
		if (curJobType == MRJobType.UNIVARIATE) {
			return new UnivariateStatisticsPlan(parameters, settings, tsdpContainer);
		}
		if (isClustering()) {
			return centers == null ? new TwoStepClusterMRPlan(parameters, settings, createClusterParams(), null, null)
					: new RepSeriesSelectMRPlan(parameters, settings, centers);
		}
		return new FeatsPrepMRPlan(parameters, settings);
	}

	public MRJobType getCurJobType() {
		return curJobType;
	}

	public void addOutContainer(ReadableContainer container) {
		outContainers.add(container);
	}

	/**
	 * Takes the results of the job: for the univariate statistics the result of each mapper, and
	 * null once they are all given; for the collection the collected series.
	 */
	public void postAnalyze(RecordChannel results) {
		if (curJobType == MRJobType.UNIVARIATE) {
			if (results != null) {
				RecordIterator it = results.getRecordIterator();
				while (it.hasNext()) {
					univariateResult.merge(ComponentUtils.readObject(CCFAndUnivariateResult.class, it.next()));
				}
				return;
			}
			warnMissing(settings.getSeriesIDList(), univariateResult.getFoundIDs());
			if (settings.isCCF()) {
				warnMissing(settings.getSeriesIDListForCCF(), univariateResult.getFoundIDs());
			}
		} else if (isClustering() && centers == null) {
			cluster(results);
			return;
		} else if (isClustering()) {
			writeClusters(results);
		} else {
			collect(results);
		}
		finished = true;
	}

	private void warnMissing(List<List<String>> named, List<String> found) {
		for (List<String> id : named) {
			if (!found.contains(id.toString())) {
				TSEMessageService.getIntance().sendWarningMessage(Messages.SERIES_NOT_EXIST_IN_DATA, id.toString());
			}
		}
	}

	/**
	 * Writes the collected series, the first numOfTimeSeries in id order when no series is named.
	 */
	private void collect(RecordChannel results) {
		List<Object> series = new ArrayList<Object>();
		List<String> found = new ArrayList<String>();
		RecordIterator it = results == null ? null : results.getRecordIterator();
		while (it != null && it.hasNext()) {
			if (settings.getSeriesIDList().isEmpty() && settings.getNumOfTimeSeries() > 0
					&& series.size() >= settings.getNumOfTimeSeries()) {
				break;
			}
			Record rec = it.next();
			List<String> id = TSEUtility.getSeriesID(rec, settings);
			found.add(id.toString());
			List<Object> values = new ArrayList<Object>();
			for (double v : TSEUtility.getValues(rec, settings)) {
				values.add(MissingValue.isMissing(v) ? null : v);
			}
			JSONObject s = new JSONObject();
			s.put("seriesID", id);
			s.put("values", values);
			series.add(s);
		}
		warnMissing(settings.getSeriesIDList(), found);
		JSONObject json = new JSONObject();
		json.put("series", series);
		writeContainer("TSE_SeriesCollection", SERIES_ENTRY, json);
	}

	private boolean isClustering() {
		return settings.isClustering() && curJobType == MRJobType.SERIES_COLLECT;
	}

	/**
	 * @return the parameters of the two-step clustering of the features of the series: the number
	 *         of clusters chosen by BIC up to maxAutoClustersNum
	 */
	private MutableParameters createClusterParams() {
		MutableParameters params = new MutableParameters();
		List<ParamValue> fields = new ArrayList<ParamValue>();
		for (int i = 0; i < settings.getValuesLength(); i++) {
			fields.add(new StringParamValue("t" + i));
		}
		params.setParameter(new Parameter("inputFieldList", new ListParamValue(fields)));
		params.setParameter(Parameter.makeStringParam("jobName", MapReduceJob.DISTRIBUTION_CLUSTERING.toString()));
		params.setParameter(Parameter.makeIntParam("numClusters", 0));
		params.setParameter(Parameter.makeIntParam("maxNumClusters", settings.getMaxAutoClustersNum()));
		params.setParameter(Parameter.makeBoolParam("adaptiveFeatureSelection", false));
		return params;
	}

	/**
	 * Merges the sub-clusters of the reducers into the clusters of the two-step model and keeps the
	 * centre and size of each, as its PMML gives them.
	 */
	private void cluster(RecordChannel results) {
		MutableParameters params = createClusterParams();
		VarList features = VarListHelper.createVarList(TSEUtility.createFeaturesModel(settings.getValuesLength()), params);
		Finalizer finalizer = new TwoStepMapReduceFactory().createFinalizer(MapReduceJob.DISTRIBUTION_CLUSTERING.toString());
		finalizer.initFinalizer(params, features, null);
		finalizer.mergeReducerResults(results.getRecordIterator());
		ModelBuilder model = new ModelBuilder(new SettingParser(features, params).parse(), features);
		model.consumeMRResults(MapReduceJob.DISTRIBUTION_CLUSTERING, finalizer.getFinalizerResult());
		List<Integer> fields = new ArrayList<Integer>();
		for (int i = 0; i < settings.getValuesLength(); i++) {
			fields.add(i);
		}
		centers = new ClusterFeatures(fields, features);
		try {
			StringWriter pmml = new StringWriter();
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(pmml);
			model.getPMMLExpoter(null).write(w);
			w.flush();
			NodeList clusters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(pmml.toString()))).getElementsByTagName("Cluster");
			for (int c = 0; c < clusters.getLength(); c++) {
				Element cluster = (Element) clusters.item(c);
				clusterSizes.add(Double.parseDouble(cluster.getAttribute("size")));
				String[] centre = cluster.getElementsByTagName("Array").item(0).getTextContent().trim().split(" ");
				double[] values = new double[centre.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = Double.parseDouble(centre[i]);
				}
				centers.add(TSEUtility.createFeaturesRecord(values), features);
			}
		} catch (Exception e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	/** Writes each cluster with its size, centre and representative series, the nearest first. */
	@SuppressWarnings("unchecked")
	private void writeClusters(RecordChannel results) {
		List<JSONObject> clusters = new ArrayList<JSONObject>();
		for (int c = 0; c < centers.getEntries().size(); c++) {
			List<Object> centre = new ArrayList<Object>();
			for (int i = 0; i < settings.getValuesLength(); i++) {
				centre.add(centers.getEntries().get(c).mean(i));
			}
			JSONObject cluster = new JSONObject();
			cluster.put("cluster", c + 1);
			cluster.put("size", clusterSizes.get(c));
			cluster.put("center", centre);
			cluster.put("representatives", new ArrayList<Object>());
			clusters.add(cluster);
		}
		RecordIterator it = results.getRecordIterator();
		while (it.hasNext()) {
			Record rec = it.next();
			double[] values = TSEUtility.getValues(rec, settings);
			List<Object> vals = new ArrayList<Object>();
			for (double v : values) {
				vals.add(MissingValue.isMissing(v) ? null : v);
			}
			JSONObject s = new JSONObject();
			s.put("seriesID", TSEUtility.getSeriesID(rec, settings));
			s.put("values", vals);
			((List<Object>) clusters.get(TSEUtility.nearestCluster(centers, values)).get("representatives")).add(s);
		}
		JSONObject json = new JSONObject();
		json.put("clusters", clusters);
		writeContainer("TSE_Clustering", CLUSTERING_ENTRY, json);
	}

	private void writeContainer(String name, String entry, JSONObject json) {
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = context.getContainerService().buildContainer(name, meta);
		container.open();
		try (OutputStream os = container.createEntry(new ContainerEntry(entry, meta))) {
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
		container.close();
		outContainers.add(container.asReadableContainer());
	}

	public boolean finished() {
		return finished;
	}

	public int getTotalMRJobs() {
		return isClustering() ? 2 : 1;
	}

	/**
	 * @return the output containers, all of them once the job is finished
	 */
	public ContainerChannel getContainerChannel() {
		return AFUtils.toContainerChannel("outputContainerChannel", outContainers);
	}
}
