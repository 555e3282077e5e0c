package com.qualara.ac.tcm.ar.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.io.IOUtils;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Forecasts the target series of a map task with the TCM models of the model container. The model
 * of a target gives its value at time t from the values of its predictors at t-1..t-L; past the
 * end of the data, a predictor that is itself a target takes its forecast, step by step. Within the
 * data, the predicted series holds the one-step predictions from the values seen. A target whose
 * forecast needs a value that is missing and can not be forecast gets status 4.
 * <p>
 * The results are the series to write, by their ids in the output coding: for each target, its
 * predicted series ("&lt;metric&gt;_predicted") and, when asked for, its original one, each as long
 * as the data plus the forecast span.
 */
public class ARForecastMapper {

	private ARSetting settings;
	private VarList inputVarList;
	private VarList outputVarList;
	private ReadableContainer container;
	private List<String> entryList;
	private VarList builtModelVarList;
	private RecordChannel input;

	private Map<FieldID, double[]> forecastedVal = new LinkedHashMap<FieldID, double[]>();
	private Map<String, ACSerializable> resultStatus = new LinkedHashMap<String, ACSerializable>();

	public ARForecastMapper(ARSetting settings, VarList inputVarList, VarList outputVarList, ReadableContainer container,
			List<String> entryList, VarList builtModelVarList, RecordChannel input) {
		this.settings = settings;
		this.inputVarList = inputVarList;
		this.outputVarList = outputVarList;
		this.container = container;
		this.entryList = entryList;
		this.builtModelVarList = builtModelVarList;
		this.input = input;
	}

	public void doForecast() {
		Map<FieldID, double[]> series = new LinkedHashMap<FieldID, double[]>();
		int points = 0;
		FieldRecordIterator it = new FieldRecordIterator(inputVarList, builtModelVarList, input.getRecordIterator(),
				settings.getDimMetricFieldIndex(), settings.getValueFieldIndex(), settings.isDataEncoded());
		while (it.hasNext()) {
			FieldRecord rec = it.next();
			series.put(rec.getFieldID(), rec.getSeriesData());
			points = Math.max(points, rec.getSeriesData().length);
		}
		Map<FieldID, Model> models = readModels();
		int span = settings.getForecastSpan();
		int total = points + span;
		Map<FieldID, double[]> extended = new LinkedHashMap<FieldID, double[]>();
		for (Map.Entry<FieldID, double[]> e : series.entrySet()) {
			double[] v = Arrays.copyOf(e.getValue(), total);
			Arrays.fill(v, e.getValue().length, total, Double.NaN);
			extended.put(e.getKey(), v);
		}
		Map<FieldID, double[]> predicted = new LinkedHashMap<FieldID, double[]>();
		for (Map.Entry<FieldID, Model> e : models.entrySet()) {
			double[] p = new double[total];
			Arrays.fill(p, Double.NaN);
			for (int t = 0; t < points; t++) {
				p[t] = e.getValue().predict(extended, t);
			}
			predicted.put(e.getKey(), p);
		}
		// step by step past the data: a target's forecast feeds the later steps of its successors
		for (int t = points; t < total; t++) {
			for (Map.Entry<FieldID, Model> e : models.entrySet()) {
				predicted.get(e.getKey())[t] = e.getValue().predict(extended, t);
			}
			for (Map.Entry<FieldID, Model> e : models.entrySet()) {
				double[] v = extended.get(e.getKey());
				if (v != null) {
					v[t] = predicted.get(e.getKey())[t];
				}
			}
		}
		for (String entry : entryList) {
			FieldID target = new FieldID(entry.endsWith(".xml") ? entry.substring(0, entry.length() - 4) : entry);
			double[] p = predicted.get(target);
			if (p == null || series.get(target) == null) {
				throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, target.toString());
			}
			boolean ok = true;
			for (int t = points; t < total; t++) {
				ok &= !Double.isNaN(p[t]);
			}
			resultStatus.put(target.toString(), new StatusResult(target, ok ? TCMScoreUtils.STATUS_OK
					: TCMScoreUtils.STATUS_NOT_ENOUGH_PREDICTOR_DATA));
			String metric = metricName(target);
			if (settings.getMetricValueList() != null && !settings.getMetricValueList().contains(metric)) {
				continue;
			}
			if (settings.isOutOriginalVal()) {
				forecastedVal.put(outputID(target, null), extended.get(target).clone());
				Arrays.fill(forecastedVal.get(outputID(target, null)), points, total, Double.NaN);
			}
			forecastedVal.put(outputID(target, metric + "_predicted"), p);
		}
	}

	private String metricName(FieldID id) {
		int[] codes = id.getDimMetricValue();
		int metric = codes[codes.length - 1];
		if (settings.isDataEncoded()) {
			return String.valueOf(metric);
		}
		DataVal v = builtModelVarList.getVar(settings.getMetricField()).getEncoder().decode(metric);
		return v == null ? null : v.toString();
	}

	/**
	 * @return the id of the series in the output coding: the same dimensions, and the metric of the
	 *         given name, or the series' own metric when the name is null
	 */
	private FieldID outputID(FieldID id, String metric) {
		int[] codes = id.getDimMetricValue().clone();
		Encoder encoder = outputVarList.getVar(settings.getMetricField()).getEncoder();
		DataVal val = metric != null ? new StringVal(metric)
				: builtModelVarList.getVar(settings.getMetricField()).getEncoder().decode(codes[codes.length - 1]);
		codes[codes.length - 1] = (int) encoder.encode(val);
		return new FieldID(codes);
	}

	private Map<FieldID, Model> readModels() {
		Map<FieldID, Model> models = new LinkedHashMap<FieldID, Model>();
		container.open();
		try {
			TargetPredictorGraph graph = new TargetPredictorGraph();
			InputStream is = container.getEntry("TCMGraph.json").getData();
			graph.fromJSON(is);
			IOUtils.close(is);
			for (String target : graph.getAllTargetSeries()) {
				ContainerReadEntry entry = container.getEntry(target + ".xml");
				if (entry == null) {
					throw new ACException(Messages.INVALID_TCM_XML);
				}
				models.put(new FieldID(target), Model.read(entry.getData()));
			}
		} finally {
			IOUtils.close(container);
		}
		return models;
	}

	public Map<FieldID, double[]> getForecastedVal() {
		return forecastedVal;
	}

	public Map<String, ACSerializable> getResultStatus() {
		return resultStatus;
	}

	/**
	 * The model of a target as its TCMXML entry gives it.
	 */
	static class Model {
		int lag;
		double intercept;
		List<FieldID> predictors = new ArrayList<FieldID>();
		List<double[]> coefficients = new ArrayList<double[]>();

		/**
		 * @return the prediction at t from the values before t, NaN when one is missing
		 */
		double predict(Map<FieldID, double[]> values, int t) {
			if (t < lag) {
				return Double.NaN;
			}
			double y = intercept;
			for (int j = 0; j < predictors.size(); j++) {
				double[] x = values.get(predictors.get(j));
				if (x == null) {
					return Double.NaN;
				}
				for (int l = 1; l <= lag; l++) {
					// a lag without effect needs no value
					if (coefficients.get(j)[l - 1] != 0) {
						y += coefficients.get(j)[l - 1] * x[t - l];
					}
				}
			}
			return y;
		}

		static Model read(InputStream is) {
			Model m = new Model();
			try {
				XMLStreamReader r = XmlUtils.newInputFactory().createXMLStreamReader(is);
				while (r.hasNext()) {
					if (r.next() != XMLStreamConstants.START_ELEMENT) {
						continue;
					}
					String name = r.getLocalName();
					if ("Model".equals(name)) {
						m.lag = Integer.parseInt(r.getAttributeValue(null, "maxLag"));
					} else if ("Intercept".equals(name)) {
						m.intercept = Double.parseDouble(r.getAttributeValue(null, "value"));
					} else if ("Predictor".equals(name)) {
						m.predictors.add(new FieldID(r.getAttributeValue(null, "id")));
						m.coefficients.add(new double[m.lag]);
					} else if ("Coefficient".equals(name)) {
						int l = Integer.parseInt(r.getAttributeValue(null, "lag"));
						m.coefficients.get(m.coefficients.size() - 1)[l - 1] = Double.parseDouble(r.getAttributeValue(null, "value"));
					}
				}
			} catch (XMLStreamException | RuntimeException e) {
				throw new ACException(e, Messages.INVALID_TCM_XML);
			} finally {
				IOUtils.close(is);
			}
			return m;
		}
	}
}
