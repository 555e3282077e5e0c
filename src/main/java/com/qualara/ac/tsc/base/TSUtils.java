package com.qualara.ac.tsc.base;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.builder.MultiBuilder;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Helpers of the model building components: the messages and status codes of the map tasks, the
 * scores of the models, and the export of the models as PMML, StatXML and, with split fields, JSON.
 */
public class TSUtils {

	private static final String PMML_NS = "http://www.dmg.org/PMML-4_4";

	/**
	 * Merges the messages of the map tasks and sends them as warnings.
	 */
	public static void digestMessages(RecordIterator iterator, Settings settings) {
		ACLocMessages messages = null;
		RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
		while (it.hasNext()) {
			Record record = it.next();
			ACLocMessages part = ACSerializationUtils.readObject(ACLocMessages.class, record);
			if (messages == null) {
				messages = part;
			} else {
				messages.merge(part);
			}
		}
		if (messages != null) {
			messages.sendWarningMessages(settings.getMessageService());
		}
	}

	/**
	 * Merges the status codes of the map tasks: code 0 lists the targets modelled, 1 those that
	 * failed. A target that is in neither was not found in the data, and gets a warning.
	 */
	public static void digestCodes(RecordIterator iterator, Settings settings, VarList varList) {
		ACCodes codes = null;
		RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
		while (it.hasNext()) {
			ACCodes part = ACSerializationUtils.readObject(ACCodes.class, it.next());
			if (codes == null) {
				codes = part;
			} else {
				codes.merge(part);
			}
		}
		Set<FieldID> found = new HashSet<FieldID>();
		if (codes != null) {
			for (ACCodes.ACCode code : codes.getAll()) {
				for (Object param : code.getParams()) {
					found.add(new FieldID((String) param));
				}
			}
		}
		for (FieldID target : settings.getGlobalTargetList()) {
			if (!found.contains(target)) {
				settings.getScoreSettings().sendWarningMessage(Messages.SERIES_NOT_FIND_IN_DATA,
						getDimMetricFieldValue(varList, target, settings.getDimMetricFieldIndex()));
			}
		}
	}

	/**
	 * @return the values of the dimensions and the metric of a series, as "value, value, metric"
	 */
	public static String getDimMetricFieldValue(VarList varList, FieldID fid, int[] dimMetricFieldIndex) {
		StringBuilder sb = new StringBuilder();
		int[] codes = fid.getDimMetricValue();
		for (int i = 0; i < codes.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			Encoder encoder = varList == null || i >= dimMetricFieldIndex.length ? null : varList.getVar(dimMetricFieldIndex[i]).getEncoder();
			if (encoder != null && codes[i] >= 0 && codes[i] < encoder.getNumOfCategories()) {
				sb.append(encoder.decode(codes[i]));
			} else {
				sb.append(codes[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Scores the models of a series: the predictions (fits and forecasts), their intervals and the
	 * residuals, each as a series of the output under a metric value of its own ("$TS", "$TSLCI",
	 * "$TSUCI", "$TSResidual" and the metric), and the series itself when asked.
	 * @param series the series, or null
	 * @return the scores by output series
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] series, TSFModel[] models,
			List<TSHistoricalFit> fits, TSScoreSettings settings, Map<FieldID, double[]> scoreResults) {
		if (scoreResults == null) {
			scoreResults = new HashMap<FieldID, double[]>();
		}
		if (models == null || models.length == 0) {
			return scoreResults;
		}
		VarList outputVarList = ScoreUtils.createOutputVarList(settings, varList);
		int metricIndex = varList.indexOf(settings.getMetricField());
		int length = ScoreUtils.getListVariableElementCount(outputVarList, varList.indexOf(settings.getValueField()));
		TSFModel model = models[0];
		TSHistoricalFit fit = fits.get(0);
		double[] fitted = fit.GetFittedValues();
		int h = settings.isForecastRequired() ? settings.getForecastSpan() : 0;
		int last = model.getLastIndex();
		double[] forecast = model.forecast(h);

		if (settings.isForecast() || settings.isFit()) {
			double[] values = missing(length);
			if (settings.isFit()) {
				System.arraycopy(fitted, 0, values, 0, Math.min(fitted.length, length));
			}
			for (int i = 0; i < h && last + 1 + i < length; i++) {
				values[last + 1 + i] = forecast[i];
			}
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TS"), values);
		}
		if (settings.isFitInterval() || settings.isForecastInterval()) {
			double[] lower = missing(length);
			double[] upper = missing(length);
			if (settings.isFitInterval()) {
				fitInterval(model, fitted, Math.min(fitted.length, length), settings.getConfidenceLevel(), lower, upper);
			}
			if (settings.isForecastInterval() && h > 0) {
				double[][] bounds = model.forecastInterval(h, settings.getConfidenceLevel());
				for (int i = 0; i < h && last + 1 + i < length; i++) {
					lower[last + 1 + i] = bounds[0][i];
					upper[last + 1 + i] = bounds[1][i];
				}
			}
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TSLCI"), lower);
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TSUCI"), upper);
		}
		if (settings.isFitResidual()) {
			double[] values = missing(length);
			double[] resid = fit.GetNoiseResiduals();
			System.arraycopy(resid, 0, values, 0, Math.min(resid.length, length));
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TSResidual"), values);
		}
		if (series != null && (settings.isOutputInputData() || settings.isOutUsedData())) {
			double[] values = missing(length);
			System.arraycopy(series, 0, values, 0, Math.min(series.length, length));
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, null), values);
		}
		return scoreResults;
	}

	/**
	 * Sets the bounds of the fit interval at the first n points that have a fit: the fit +- z
	 * sqrt(sigma2) on the model's scale, taken back to the scale of the series.
	 */
	public static void fitInterval(TSFModel model, double[] fitted, int n, double confidenceLevel, double[] lower, double[] upper) {
		double half = new NormalDistribution().inverseCumulativeProbability(0.5 + confidenceLevel / 2) * Math.sqrt(model.getSigma2());
		for (int t = 0; t < n; t++) {
			if (!Double.isNaN(fitted[t])) {
				double center = model.transform(fitted[t]);
				lower[t] = model.backTransformLower(center - half);
				upper[t] = model.backTransform(center + half);
			}
		}
	}

	/**
	 * Scores one model with its historical fit, as {@link #doScore(VarList, FieldID, double[], TSFModel[], List, TSScoreSettings, Map)}.
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] series, TSFModel model, TSHistoricalFit fit,
			TSScoreSettings settings, Map<FieldID, double[]> scoreResults) {
		return doScore(varList, fid, series, new TSFModel[] {model}, Collections.singletonList(fit), settings, scoreResults);
	}

	/**
	 * Scores one model of a target with predictors, as
	 * {@link #doScore(VarList, FieldID, double[], TSFModel[], List, TSScoreSettings, Map, List, int[], Map)}.
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] series, TSFModel model, TSHistoricalFit fit,
			TSScoreSettings settings, Map<FieldID, double[]> scoreResults, List<FieldID> predictors, int[] seriesTypes,
			Map<FieldID, TSFModel> predictorModels) {
		return doScore(varList, fid, series, new TSFModel[] {model}, Collections.singletonList(fit), settings, scoreResults, predictors,
				seriesTypes, predictorModels);
	}

	/**
	 * Scores the models of a target with predictors: the future values of a predictor that the
	 * data does not hold are the forecasts of its own model, from its last point on.
	 * @param seriesTypes for each predictor, whether its future values come from its model
	 *            ({@link MultiBuilder#FUTURE_FROM_MODEL})
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] series, TSFModel[] models, List<TSHistoricalFit> fits,
			TSScoreSettings settings, Map<FieldID, double[]> scoreResults, List<FieldID> predictors, int[] seriesTypes,
			Map<FieldID, TSFModel> predictorModels) {
		if (models != null && models.length > 0 && models[0].getPredictorFutures() != null) {
			TSFModel model = models[0];
			double[][] futures = model.getPredictorFutures();
			for (int j = 0; j < predictors.size() && j < seriesTypes.length; j++) {
				TSFModel own = predictorModels == null ? null : predictorModels.get(predictors.get(j));
				if (seriesTypes[j] != MultiBuilder.FUTURE_FROM_MODEL || own == null) {
					continue;
				}
				int h = futures[j].length;
				int skip = model.getLastIndex() - own.getLastIndex();
				if (skip + h <= 0) {
					continue;
				}
				double[] forecasts = own.forecast(skip + h);
				for (int i = 0; i < h; i++) {
					if (Double.isNaN(futures[j][i]) && skip + i >= 0) {
						futures[j][i] = forecasts[skip + i];
					}
				}
			}
		}
		return doScore(varList, fid, series, models, fits, settings, scoreResults);
	}

	/**
	 * Keeps the scores of a model in its statistics, for the Expert Modeler's reducer, which
	 * combines the scores of the models it outputs: the historical fit and residuals, and the
	 * forecasts with their bounds when forecasts are asked for.
	 */
	public static void putScore(VarList varList, FieldID fid, double[] series, TSFModel model, TSHistoricalFit fit, TSScoreSettings settings,
			OutputStats stats) {
		int h = settings.isForecastRequired() ? settings.getForecastSpan() : 0;
		double[][] bounds = h > 0 ? model.forecastInterval(h, settings.getConfidenceLevel()) : new double[2][0];
		stats.setScores(fit.GetFittedValues(), fit.GetNoiseResiduals(), model.forecast(h), bounds[0], bounds[1]);
	}

	/**
	 * Scores the models of a target output together (the Expert Modeler): each score is the sum of
	 * those of the models, by their weights, from the scores kept by
	 * {@link #putScore(VarList, FieldID, double[], TSFModel, TSHistoricalFit, TSScoreSettings, OutputStats)};
	 * the bounds of the fit are those of each model, fit +- z sqrt(sigma2), so combined.
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] series, OutputStats[] models, TSScoreSettings settings,
			Map<FieldID, double[]> scoreResults) {
		if (scoreResults == null) {
			scoreResults = new HashMap<FieldID, double[]>();
		}
		if (models == null || models.length == 0) {
			return scoreResults;
		}
		VarList outputVarList = ScoreUtils.createOutputVarList(settings, varList);
		int metricIndex = varList.indexOf(settings.getMetricField());
		int length = ScoreUtils.getListVariableElementCount(outputVarList, varList.indexOf(settings.getValueField()));
		int start = models[0].getModel().getLastIndex() + 1;
		double z = new NormalDistribution().inverseCumulativeProbability(0.5 + settings.getConfidenceLevel() / 2);
		double[] fit = missing(length);
		double[] lower = missing(length);
		double[] upper = missing(length);
		double[] resid = missing(length);
		for (int t = 0; t < length; t++) {
			double f = 0, l = 0, u = 0, r = 0;
			for (OutputStats stats : models) {
				double w = stats.getWeight();
				TSFModel model = stats.getModel();
				int i = t - start;
				if (t < start) {
					double v = t < stats.getFitted().length ? stats.getFitted()[t] : Double.NaN;
					double half = z * Math.sqrt(model.getSigma2());
					f += w * v;
					l += w * (Double.isNaN(v) ? v : model.backTransformLower(model.transform(v) - half));
					u += w * (Double.isNaN(v) ? v : model.backTransform(model.transform(v) + half));
					r += w * (t < stats.getResiduals().length ? stats.getResiduals()[t] : Double.NaN);
				} else {
					f += w * (i < stats.getForecasts().length ? stats.getForecasts()[i] : Double.NaN);
					l += w * (i < stats.getLowerBounds().length ? stats.getLowerBounds()[i] : Double.NaN);
					u += w * (i < stats.getUpperBounds().length ? stats.getUpperBounds()[i] : Double.NaN);
				}
			}
			boolean isFit = t < start;
			if (isFit ? settings.isFit() : settings.isForecast()) {
				fit[t] = f;
			}
			if (isFit ? settings.isFitInterval() : settings.isForecastInterval()) {
				lower[t] = l;
				upper[t] = u;
			}
			if (isFit) {
				resid[t] = r;
			}
		}
		if (settings.isForecast() || settings.isFit()) {
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TS"), fit);
		}
		if (settings.isFitInterval() || settings.isForecastInterval()) {
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TSLCI"), lower);
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TSUCI"), upper);
		}
		if (settings.isFitResidual()) {
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, "$TSResidual"), resid);
		}
		if (series != null && (settings.isOutputInputData() || settings.isOutUsedData())) {
			double[] values = missing(length);
			System.arraycopy(series, 0, values, 0, Math.min(series.length, length));
			scoreResults.put(outputId(varList, outputVarList, fid, metricIndex, null), values);
		}
		return scoreResults;
	}

	/**
	 * @return whether the container is one that the time series components read: it holds the
	 *         data preparation output or models (PMML)
	 */
	public static boolean isUseful(ReadableContainer container) {
		container.open();
		try {
			Set<String> entries = container.getEntriesSet();
			return entries.contains(ContainerParser.TSDP_ENTRY) || entries.contains("PMML.xml");
		} finally {
			IOUtils.close(container);
		}
	}

	/**
	 * @return the output series id: the dimensions of the series and the output metric value
	 */
	static FieldID outputId(VarList varList, VarList outputVarList, FieldID fid, int metricIndex, String type) {
		int[] codes = fid.getDimMetricValue().clone();
		codes[codes.length - 1] = ScoreUtils.getNewMetricEncodedValue(varList, outputVarList, metricIndex, codes[codes.length - 1], type, null);
		return new FieldID(codes);
	}

	private static double[] missing(int length) {
		double[] values = new double[length];
		Arrays.fill(values, Double.NaN);
		return values;
	}

	/** The entry of the data model of the series in the model container. */
	public static final String DATA_MODEL_ENTRY = "DataModel.xml";

	/**
	 * Writes the models as PMML, one time series model for each target, into a container
	 * "PMML", with the data preparation output and the data model of the series the models were
	 * built on, which scoring reads.
	 */
	public static void exportPMML(ContainerService containerService, List<ReadableContainer> outputContainers, StatsManager statsManager,
			Settings settings, ApplicationInfo applicationInfo, DataModel dataModel, ContainerParser containerParser) {
		Tuple2<WritableContainer, OutputStream> container = ContainerUtils.createPMMLContainer(containerService);
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(container._2(), "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("PMML");
			w.writeDefaultNamespace(PMML_NS);
			w.writeAttribute("version", "4.4");
			w.writeEmptyElement("Header");
			w.writeAttribute("description", "time series models");
			String valueField = settings.getScoreSettings().getValueField();
			w.writeStartElement("DataDictionary");
			w.writeAttribute("numberOfFields", "1");
			w.writeEmptyElement("DataField");
			w.writeAttribute("name", valueField);
			w.writeAttribute("optype", "continuous");
			w.writeAttribute("dataType", "double");
			w.writeEndElement();
			for (Map.Entry<FieldID, OutputStats[]> entry : statsManager.entrySet()) {
				for (OutputStats stats : entry.getValue()) {
					writeModel(w, stats, valueField);
				}
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
			container._2().close();
			if (containerParser != null && containerParser.getTsdpJson() != null) {
				OutputStream os = ContainerUtils.createContainerEntry(container._1(), ContainerParser.TSDP_ENTRY,
						ContainerUtils.createMetaData(MimeType.APPLICATION_JSON));
				os.write(containerParser.getTsdpJson());
				os.close();
			}
			if (dataModel != null) {
				OutputStream os = ContainerUtils.createContainerEntry(container._1(), DATA_MODEL_ENTRY,
						ContainerUtils.createMetaData(MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML));
				XMLStreamWriter dm = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
				dataModel.write(dm);
				dm.close();
				os.close();
			}
			container._1().close();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
		outputContainers.add(container._1().asReadableContainer());
	}

	/**
	 * Writes the models of the targets and those of their predictors (may be null) as PMML.
	 */
	public static void exportPMML(ContainerService containerService, List<ReadableContainer> outputContainers, StatsManager statsManager,
			Settings settings, ApplicationInfo applicationInfo, DataModel dataModel, ContainerParser containerParser,
			StatsManager predictors) {
		exportPMML(containerService, outputContainers, withPredictors(statsManager, predictors), settings, applicationInfo, dataModel,
				containerParser);
	}

	/**
	 * Writes the models of the targets and those of their predictors (may be null) with their
	 * statistics as StatXML.
	 */
	public static void exportStatXML(ContainerService containerService, List<ReadableContainer> outputContainers, StatsManager statsManager,
			Settings settings, MutableParameters parameters, DataModel dataModel, StatsManager predictors) {
		exportStatXML(containerService, outputContainers, withPredictors(statsManager, predictors), settings, parameters, dataModel);
	}

	/**
	 * Writes the series of the targets and of their predictors (may be null) by split.
	 */
	public static void exportSplitJson(ContainerService containerService, List<ReadableContainer> outputContainers, StatsManager statsManager,
			Settings settings, StatsManager predictors) {
		exportSplitJson(containerService, outputContainers, withPredictors(statsManager, predictors), settings);
	}

	private static StatsManager withPredictors(StatsManager statsManager, StatsManager predictors) {
		if (predictors == null) {
			return statsManager;
		}
		StatsManager all = new StatsManager(statsManager.size() + predictors.size(), true);
		all.merge(statsManager);
		// a predictor that is also a target keeps its target's model
		for (Map.Entry<FieldID, OutputStats[]> entry : predictors.entrySet()) {
			if (all.getStats(entry.getKey()) == null) {
				all.addStats(entry.getKey(), entry.getValue());
			}
		}
		return all;
	}

	private static void writeExtension(XMLStreamWriter w, String name, String value) throws XMLStreamException {
		w.writeEmptyElement("Extension");
		w.writeAttribute("name", name);
		w.writeAttribute("value", value);
	}

	private static void writeModel(XMLStreamWriter w, OutputStats stats, String valueField) throws XMLStreamException {
		TSFModel model = stats.getModel();
		w.writeStartElement("TimeSeriesModel");
		w.writeAttribute("modelName", stats.getFieldID());
		w.writeAttribute("functionName", "timeSeries");
		w.writeAttribute("bestFit", model.isArima() ? "ARIMA" : "ExponentialSmoothing");
		w.writeStartElement("MiningSchema");
		w.writeEmptyElement("MiningField");
		w.writeAttribute("name", valueField);
		w.writeAttribute("usageType", "target");
		w.writeEndElement();
		writeExtension(w, "sigma2", Double.toString(model.getSigma2()));
		writeExtension(w, "numObs", Integer.toString(model.getNumObs()));
		if (model.isArima()) {
			writeExtension(w, "includeConstant", Boolean.toString(model.isIncludeConstant()));
			writeArima(w, stats);
			w.writeEndElement();
			return;
		}
		w.writeStartElement("ExponentialSmoothing");
		w.writeAttribute("RMSE", Double.toString(stats.getRMSE()));
		w.writeAttribute("transformation", model.getTransformation().toString());
		w.writeEmptyElement("Level");
		w.writeAttribute("alpha", Double.toString(model.getAlpha()));
		w.writeAttribute("smoothedValue", Double.toString(model.getLevel()));
		if (model.getTrendType() != TrendSeasonType.none) {
			w.writeEmptyElement("Trend_ExpoSmooth");
			String trend = model.getTrendType() == TrendSeasonType.damped ? "damped_additive"
					: model.getTrendType() == TrendSeasonType.multiplicative ? "multiplicative" : "additive";
			w.writeAttribute("trend", trend);
			w.writeAttribute("gamma", Double.toString(model.getGamma()));
			w.writeAttribute("phi", Double.toString(model.getPhi()));
			w.writeAttribute("smoothedValue", Double.toString(model.getTrend()));
		}
		if (model.getSeasonType() != TrendSeasonType.none) {
			int m = model.getPeriod();
			w.writeStartElement("Seasonality_ExpoSmooth");
			w.writeAttribute("type", model.getSeasonType().toString());
			w.writeAttribute("period", Integer.toString(m));
			w.writeAttribute("delta", Double.toString(model.getDelta()));
			w.writeStartElement("Array");
			w.writeAttribute("type", "real");
			w.writeAttribute("n", Integer.toString(m));
			// the factors of the next m points after the last
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= m; i++) {
				if (i > 1) {
					sb.append(' ');
				}
				sb.append(model.getSeasonal()[(model.getLastIndex() + i) % m]);
			}
			w.writeCharacters(sb.toString());
			w.writeEndElement();
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	/**
	 * An ARIMA model: its orders and coefficients (moving average coefficients with the sign of
	 * 1 + ma(B)), the mean of the differenced series, and the last residuals it forecasts from.
	 */
	private static void writeArima(XMLStreamWriter w, OutputStats stats) throws XMLStreamException {
		TSFModel model = stats.getModel();
		int[] orders = model.getOrders();
		w.writeStartElement("ARIMA");
		w.writeAttribute("RMSE", Double.toString(stats.getRMSE()));
		w.writeAttribute("transformation", model.getTransformation().toString());
		w.writeAttribute("constantTerm", Double.toString(model.getMean()));
		w.writeAttribute("predictionMethod", "conditionalLeastSquares");
		w.writeStartElement("NonseasonalComponent");
		w.writeAttribute("p", Integer.toString(orders[0]));
		w.writeAttribute("d", Integer.toString(orders[1]));
		w.writeAttribute("q", Integer.toString(orders[2]));
		writeCoefficients(w, model.getAR(), model.getMA(), lastResiduals(model, orders[2]));
		w.writeEndElement();
		if (orders[3] + orders[4] + orders[5] > 0) {
			w.writeStartElement("SeasonalComponent");
			w.writeAttribute("P", Integer.toString(orders[3]));
			w.writeAttribute("D", Integer.toString(orders[4]));
			w.writeAttribute("Q", Integer.toString(orders[5]));
			w.writeAttribute("period", Integer.toString(model.getPeriod()));
			writeCoefficients(w, model.getSAR(), model.getSMA(), lastResiduals(model, orders[5] * model.getPeriod()));
			w.writeEndElement();
		}
		// the predictors, each with its coefficient
		for (int j = 0; j < model.getPredictors().length; j++) {
			w.writeStartElement("DynamicRegressor");
			w.writeAttribute("field", model.getPredictors()[j]);
			w.writeStartElement("Numerator");
			w.writeStartElement("NonseasonalFactor");
			writeArray(w, new double[] {model.getPredictorCoef()[j]});
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	private static double[] lastResiduals(TSFModel model, int n) {
		double[] errors = model.getLastErrors();
		return n <= 0 || errors.length < n ? null : Arrays.copyOfRange(errors, errors.length - n, errors.length);
	}

	private static void writeCoefficients(XMLStreamWriter w, double[] ar, double[] ma, double[] residuals) throws XMLStreamException {
		if (ar.length > 0) {
			w.writeStartElement("AR");
			writeArray(w, ar);
			w.writeEndElement();
		}
		if (ma.length > 0) {
			w.writeStartElement("MA");
			w.writeStartElement("MACoefficients");
			writeArray(w, ma);
			w.writeEndElement();
			if (residuals != null) {
				w.writeStartElement("Residuals");
				writeArray(w, residuals);
				w.writeEndElement();
			}
			w.writeEndElement();
		}
	}

	private static void writeArray(XMLStreamWriter w, double[] values) throws XMLStreamException {
		w.writeStartElement("Array");
		w.writeAttribute("type", "real");
		w.writeAttribute("n", Integer.toString(values.length));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append(i > 0 ? " " : "").append(values[i]);
		}
		w.writeCharacters(sb.toString());
		w.writeEndElement();
	}

	/**
	 * Writes the models with the statistics of their fit into a container "StatXML".
	 */
	public static void exportStatXML(ContainerService containerService, List<ReadableContainer> outputContainers, StatsManager statsManager,
			Settings settings, MutableParameters parameters, DataModel dataModel) {
		Tuple2<WritableContainer, OutputStream> container = ContainerUtils.createStatXMLContainer(containerService);
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(container._2(), "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("StatXML");
			w.writeStartElement("TimeSeriesModels");
			for (Map.Entry<FieldID, OutputStats[]> entry : statsManager.entrySet()) {
				for (OutputStats stats : entry.getValue()) {
					TSFModel model = stats.getModel();
					w.writeStartElement("Model");
					w.writeAttribute("series", stats.getFieldID());
					w.writeAttribute("type", model.getModelName());
					w.writeAttribute("transformation", model.getTransformation().toString());
					if (model.isArima()) {
						double[] parms = model.GetParmAll();
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < parms.length; i++) {
							sb.append(i > 0 ? " " : "").append(parms[i]);
						}
						w.writeAttribute("parameters", sb.toString());
					} else {
						w.writeAttribute("alpha", Double.toString(model.getAlpha()));
					}
					if (!model.isArima() && model.getTrendType() != TrendSeasonType.none) {
						w.writeAttribute("gamma", Double.toString(model.getGamma()));
					}
					if (!model.isArima() && model.getTrendType() == TrendSeasonType.damped) {
						w.writeAttribute("phi", Double.toString(model.getPhi()));
					}
					if (!model.isArima() && model.getSeasonType() != TrendSeasonType.none) {
						w.writeAttribute("delta", Double.toString(model.getDelta()));
					}
					w.writeEmptyElement("Fit");
					w.writeAttribute("RMSE", Double.toString(stats.getRMSE()));
					w.writeAttribute("MAE", Double.toString(stats.getMAE()));
					w.writeAttribute("MaxAE", Double.toString(stats.getMaxAE()));
					w.writeAttribute("normalizedBIC", Double.toString(stats.getNormalizedBIC()));
					w.writeAttribute("numResiduals", Integer.toString(stats.getNumResiduals()));
					w.writeEmptyElement("LjungBox");
					w.writeAttribute("statistic", Double.toString(stats.getLjungBoxStat()));
					w.writeAttribute("df", Integer.toString(stats.getLjungBoxDF()));
					w.writeAttribute("sig", Double.toString(stats.getLjungBoxSig()));
					w.writeStartElement("ResidualCorrelations");
					for (int lag = 0; lag < stats.getACF().length; lag++) {
						w.writeEmptyElement("Lag");
						w.writeAttribute("lag", Integer.toString(lag + 1));
						w.writeAttribute("acf", Double.toString(stats.getACF()[lag]));
						w.writeAttribute("acfSE", Double.toString(stats.getACFSE()[lag]));
						if (lag < stats.getPACF().length) {
							w.writeAttribute("pacf", Double.toString(stats.getPACF()[lag]));
						}
					}
					w.writeEndElement();
					w.writeEndElement();
				}
			}
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
		ContainerUtils.closeContainer(container);
		outputContainers.add(container._1().asReadableContainer());
	}

	/**
	 * Writes the series modelled, grouped by the values of the split fields (the first fields of
	 * the series ids), as JSON into a container "SplitJson".
	 */
	public static void exportSplitJson(ContainerService containerService, List<ReadableContainer> outputContainers, StatsManager statsManager,
			Settings settings) {
		int splits = settings.getSplitFieldIndex().length;
		Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
		for (FieldID fid : new ArrayList<FieldID>(statsManagerKeys(statsManager))) {
			int[] codes = fid.getDimMetricValue();
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < splits && i < codes.length; i++) {
				key.append(i > 0 ? "-" : "").append(codes[i]);
			}
			StringBuilder list = groups.get(key.toString());
			if (list == null) {
				list = new StringBuilder();
				groups.put(key.toString(), list);
			} else {
				list.append(',');
			}
			list.append('"').append(fid).append('"');
		}
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, StringBuilder> group : groups.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append('"').append(group.getKey()).append("\":[").append(group.getValue()).append(']');
		}
		json.append('}');
		Tuple2<WritableContainer, OutputStream> container = ContainerUtils.createOutputContainer(containerService, "SplitJson", "split.json",
				MimeType.APPLICATION_JSON);
		try {
			container._2().write(json.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
		}
		ContainerUtils.closeContainer(container);
		outputContainers.add(container._1().asReadableContainer());
	}

	private static Set<FieldID> statsManagerKeys(StatsManager statsManager) {
		Set<FieldID> keys = new LinkedHashSet<FieldID>();
		for (Map.Entry<FieldID, OutputStats[]> entry : statsManager.entrySet()) {
			keys.add(entry.getKey());
		}
		return keys;
	}
}
