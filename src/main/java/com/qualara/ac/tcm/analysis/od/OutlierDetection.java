package com.qualara.ac.tcm.analysis.od;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.analysis.mapreduce.ODResult;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.parameter.ODSettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the outliers of target series: at each time point of the range, the model of the target
 * predicts its value from the lags of its predictors; the residual over the root mean squared
 * error of the model is a standard normal deviate, and the outlier probability of the point is
 * P(|Z| &lt; |z|). A point whose probability is above the threshold is an outlier.
 */
public class OutlierDetection {

	private ODSettings settings;
	private StatXMLParser statXML;
	private ReadableContainer container;
	private VarList varList;

	public OutlierDetection(ODSettings settings, StatXMLParser statXML, ReadableContainer container, VarList varList) {
		this.settings = settings;
		this.statXML = statXML;
		this.container = container;
		this.varList = varList;
	}

	public ODResults run(FieldRecordIterator seriesRecords, List<FieldID> targets) {
		Map<FieldID, double[]> series = new LinkedHashMap<FieldID, double[]>();
		while (seriesRecords.hasNext()) {
			FieldRecord rec = seriesRecords.next();
			series.put(rec.getFieldID(), rec.getSeriesData());
		}
		ModelManager models = new ModelManager(varList, statXML.getVarList(), null);
		models.getModels(container, targets);
		ODResults results = new ODResults();
		for (FieldID target : targets) {
			double[] y = series.get(target);
			TCMScoreModel scoreModel = models.getTCMModel(target);
			if (y == null) {
				throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, target.toString());
			}
			TargetModel model = scoreModel.getTargetModel();
			if (model == null) {
				continue;
			}
			double sd = Math.sqrt(model.getMSE());
			ODResult result = new ODResult();
			for (int t = settings.getStartTimePointIndex(); t < settings.getEndTimePointIndex() && t < y.length; t++) {
				double predicted = model.predict(series, t);
				double residual = y[t] - predicted;
				double probability;
				if (Double.isNaN(residual)) {
					probability = Double.NaN;
				} else if (!(sd > 0)) {
					probability = residual == 0 ? 0 : 1;
				} else {
					probability = erf(Math.abs(residual) / sd / Math.sqrt(2));
				}
				result.add(t, y[t], predicted, probability, probability > settings.getThreshold());
			}
			results.put(target, result);
		}
		return results;
	}

	/**
	 * The error function, by the rational approximation 7.1.26 of Abramowitz and Stegun (absolute
	 * error below 1.5e-7), for x &gt;= 0.
	 */
	public static double erf(double x) {
		if (x == 0) {
			return 0;
		}
		double t = 1 / (1 + 0.3275911 * x);
		double poly = t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429))));
		return 1 - poly * Math.exp(-x * x);
	}
}
