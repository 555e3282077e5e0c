package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.od.OutlierDetection;
import com.qualara.ac.tcm.analysis.parameter.RCASettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores the ancestors of a target as root causes of its outliers. An ancestor can act on the
 * target at an outlier time point through the lags of the paths between them, so it is looked at
 * in the time points before it, back to the lag times the number of generations searched. At each
 * such point its anomaly is the probability P(|Z| &lt; |z|) of its standardized deviation: the
 * residual of its own model over the model's root mean squared error when it is a target, else
 * its deviation from its mean over its standard deviation. Its score is its largest anomaly, with
 * the time point where it occurs.
 */
public class RootCauseAnalysis {

	private RCASettings settings;
	private StatXMLParser statXML;
	private ReadableContainer container;
	private TargetPredictorGraph graph;
	private VarList varList;
	private RecordChannel records;

	public RootCauseAnalysis(RCASettings settings, StatXMLParser statXML, ReadableContainer container,
			TargetPredictorGraph graph, VarList varList, RecordChannel records) {
		this.settings = settings;
		this.statXML = statXML;
		this.container = container;
		this.graph = graph;
		this.varList = varList;
		this.records = records;
	}

	public RCAResult run(int[] points, List<FieldID> candidates, FieldID target) {
		Map<FieldID, double[]> series = new LinkedHashMap<FieldID, double[]>();
		FieldRecordIterator it = new FieldRecordIterator(varList, statXML.getVarList(), records.getRecordIterator(),
				Utility.getDimMetricFieldIndex(varList, statXML.getDimFields(), statXML.getMetricField()),
				varList.indexOf(statXML.getValueField()), settings.isDataEncoded());
		while (it.hasNext()) {
			FieldRecord rec = it.next();
			series.put(rec.getFieldID(), rec.getSeriesData());
		}
		if (!series.containsKey(target)) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, target.toString());
		}
		List<FieldID> targets = new ArrayList<FieldID>();
		for (FieldID c : candidates) {
			if (graph.isTarget(c.toString())) {
				targets.add(c);
			}
		}
		ModelManager models = new ModelManager(varList, statXML.getVarList(), null);
		models.getModels(container, targets);
		int window = Math.max(1, statXML.getLag() * settings.getMaxGeneration());
		RCAResult result = new RCAResult();
		for (FieldID c : candidates) {
			double[] x = series.get(c);
			if (x == null) {
				continue;
			}
			TargetModel model = models.getTCMModel(c) == null ? null : models.getTCMModel(c).getTargetModel();
			double mean = 0, sd = 0;
			int n = 0;
			for (double v : x) {
				if (!Double.isNaN(v)) {
					mean += v;
					n++;
				}
			}
			mean = n > 0 ? mean / n : Double.NaN;
			for (double v : x) {
				if (!Double.isNaN(v)) {
					sd += (v - mean) * (v - mean);
				}
			}
			sd = n > 1 ? Math.sqrt(sd / (n - 1)) : Double.NaN;
			double best = -1;
			int bestPoint = -1;
			for (int p : points) {
				for (int t = Math.max(0, p - window); t < p && t < x.length; t++) {
					double z;
					if (model != null) {
						z = (x[t] - model.predict(series, t)) / Math.sqrt(model.getMSE());
					} else {
						z = (x[t] - mean) / sd;
					}
					double anomaly = Double.isNaN(z) ? -1 : Double.isInfinite(z) ? 1 : OutlierDetection.erf(Math.abs(z) / Math.sqrt(2));
					if (anomaly > best) {
						best = anomaly;
						bestPoint = t;
					}
				}
			}
			if (bestPoint >= 0) {
				result.put(c, best, bestPoint);
			}
		}
		return result;
	}
}
