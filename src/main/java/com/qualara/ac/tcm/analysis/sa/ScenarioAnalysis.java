package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a scenario through the TCM models: from the start time point on, the root series takes
 * the substituted values, and every successor of the root (within the generations followed) takes
 * the values its model predicts from the scenario values of its predictors, time point after time
 * point; the other series keep their values of the data. The result is the scenario values of a
 * target over the horizon.
 */
public class ScenarioAnalysis {

	private SASettings settings;
	private StatXMLParser statXML;
	private ReadableContainer container;
	private TargetPredictorGraph graph;
	private VarList varList;

	public ScenarioAnalysis(SASettings settings, StatXMLParser statXML, ReadableContainer container,
			TargetPredictorGraph graph, VarList varList) {
		this.settings = settings;
		this.statXML = statXML;
		this.container = container;
		this.graph = graph;
		this.varList = varList;
	}

	public SAResults run(FieldRecordIterator seriesRecords, FieldID root, FieldID target) {
		int start = settings.getStartTimePointIndex();
		int end = start + settings.getHorizon();
		Map<FieldID, double[]> values = new LinkedHashMap<FieldID, double[]>();
		while (seriesRecords.hasNext()) {
			FieldRecord rec = seriesRecords.next();
			double[] v = Arrays.copyOf(rec.getSeriesData(), Math.max(end, rec.getSeriesData().length));
			Arrays.fill(v, rec.getSeriesData().length, v.length, Double.NaN);
			values.put(rec.getFieldID(), v);
		}
		if (!values.containsKey(root)) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, root.toString());
		}
		if (!values.containsKey(target)) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, target.toString());
		}
		double[] r = values.get(root);
		if (settings.isGetSubstitutedValuesFromData()) {
			List<Double> own = new ArrayList<Double>();
			for (int t = start; t < end; t++) {
				own.add(r[t]);
			}
			settings.setSubstitutedValues(own);
		}
		List<Double> substituted = settings.getSubstitutedValues();
		for (int i = 0; i < substituted.size() && start + i < r.length; i++) {
			r[start + i] = substituted.get(i);
		}
		List<FieldID> successors = successors(root);
		ModelManager models = new ModelManager(varList, statXML.getVarList(), null);
		models.getModels(container, successors);
		for (int t = start; t < end; t++) {
			Map<FieldID, Double> step = new LinkedHashMap<FieldID, Double>();
			for (FieldID s : successors) {
				TargetModel m = models.getTCMModel(s).getTargetModel();
				if (m != null) {
					step.put(s, m.predict(values, t));
				}
			}
			for (Map.Entry<FieldID, Double> e : step.entrySet()) {
				double[] v = values.get(e.getKey());
				if (v != null) {
					v[t] = e.getValue();
				}
			}
		}
		SAResults results = new SAResults();
		results.put(target, Arrays.copyOfRange(values.get(target), start, end));
		return results;
	}

	/**
	 * @return the targets of whose predictors, within the generations followed, the root is one
	 */
	private List<FieldID> successors(FieldID root) {
		List<FieldID> result = new ArrayList<FieldID>();
		String id = root.toString();
		for (String t : graph.getAllTargetSeries()) {
			if (!t.equals(id) && graph.getSeriesSet(graph.getPredictorIndexSet(t, settings.getMaxGeneration())).contains(id)) {
				result.add(new FieldID(t));
			}
		}
		return result;
	}
}
