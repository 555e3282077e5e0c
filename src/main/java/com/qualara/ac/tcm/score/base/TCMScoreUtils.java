package com.qualara.ac.tcm.score.base;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers of the TCM scoring components.
 */
public class TCMScoreUtils {

	/** the status of a series that was scored */
	public static final int STATUS_OK = 0;
	/** the status when every target failed */
	public static final int STATUS_ALL_FAILED = 1;
	/** the status of a target whose predictors lack the data its forecast needs */
	public static final int STATUS_NOT_ENOUGH_PREDICTOR_DATA = 4;

	public static void checkCancel(CancelInfo cancelInfo) {
		Utility.checkCancel(cancelInfo);
	}

	/**
	 * Logs the error of the named method and hands it on to the framework.
	 */
	public static void reportErrorToAF(ACException e, String method, Logger log) {
		log.error(method + "(): " + e, e);
		throw e;
	}

	/**
	 * @throws ACException for any status but OK
	 */
	public static void checkStatus(int status) {
		if (status == STATUS_OK) {
			return;
		}
		if (status == STATUS_ALL_FAILED || status == STATUS_NOT_ENOUGH_PREDICTOR_DATA) {
			throw new ACException(Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS, "");
		}
		throw new ACException(Messages.UNKNOWN_ERROR, status);
	}

	public static void sendWarningMessage(ACMessageService messageService, LocMsgId msgId, StringBuilder message) {
		if (messageService != null) {
			messageService.sendWarningMessage(msgId, message.toString());
		}
	}

	public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
		return ComponentUtils.asSharedData(name, data);
	}

	/**
	 * @return whether the data has the fields, by name and storage, that the model was built on
	 */
	public static boolean isSameVarList(VarList data, VarList model) {
		if (data == null || model == null || data.size() != model.size()) {
			return false;
		}
		for (int i = 0; i < model.size(); i++) {
			Variable m = model.getVar(i);
			Variable d = data.getVar(i);
			if (!m.getName().equals(d.getName()) || m.getStorage() != d.getStorage()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the dimension values and the metric name of each series
	 */
	public static List<List<String>> getDecodedTimeSeriesList(List<FieldID> series, List<String> dimFields,
			String metricField, VarList varList) {
		int[] index = Utility.getDimMetricFieldIndex(varList, dimFields, metricField);
		List<List<String>> result = new ArrayList<List<String>>();
		for (FieldID id : series) {
			int[] codes = id.getDimMetricValue();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < codes.length && i < index.length; i++) {
				Object v = varList.getVar(index[i]).getEncoder().decode(codes[i]);
				names.add(v == null ? String.valueOf(codes[i]) : v.toString());
			}
			result.add(names);
		}
		return result;
	}

	public static List<List<String>> getDecodedTimeSeriesList(List<FieldID> series, TCMScoreSettings settings,
			VarList varList) {
		return getDecodedTimeSeriesList(series, settings.getDimFieldList(), settings.getMetricField(), varList);
	}

	public static FieldID getFieldIDFromStr(String id) {
		return new FieldID(id.endsWith(".xml") ? id.substring(0, id.length() - 4) : id);
	}

	/**
	 * @return the targets to score: those the settings include, else all targets less those they
	 *         exclude
	 */
	public static List<String> getEntryNameList(TargetPredictorGraph graph, TCMScoreSettings settings, int forecastSpan,
			int modelsPerEntry) {
		List<String> names = new ArrayList<String>();
		for (String target : graph.getAllTargetSeries()) {
			if (settings.getIncludedTargetList() != null && !settings.getIncludedTargetList().contains(target)) {
				continue;
			}
			if (settings.getExcludedTargetList() != null && settings.getExcludedTargetList().contains(target)) {
				continue;
			}
			names.add(target);
		}
		return names;
	}

	/**
	 * @return the variables of the data the scoring needs: those of the model's data, with the
	 *         metric field limited to the metrics of the given codes
	 */
	public static VarList createScoreInputVarList(TCMScoreSettings settings, VarList varList, List<Integer> metricCodes) {
		VarList result = new VarList();
		for (Variable var : varList) {
			Variable v = var.clone();
			if (var.getName().equals(settings.getMetricField()) && !settings.isDataEncoded()) {
				List<DataVal> values = new ArrayList<DataVal>();
				for (Integer code : metricCodes) {
					values.add(var.getEncoder().decode(code));
				}
				v.setEncoder(new CategoricalEncoder(values));
			}
			result.addVar(v);
		}
		return result;
	}

	/**
	 * @return the metric value of the lower or upper bounds of the forecasts of a metric, such as
	 *         "$TSLCI-sales"
	 */
	public static StringVal boundMetric(boolean lower, DataVal metric) {
		return new StringVal((lower ? "$TSLCI-" : "$TSUCI-") + metric);
	}

	/**
	 * @return the variables of the scored series: those of the data, with room in the values for
	 *         the forecast steps, and with the forecast interval the metric values of the bounds
	 *         after those of the data
	 */
	public static VarList createOutputVarList(TCMScoreSettings settings, VarList varList) {
		VarList result = new VarList();
		for (Variable var : varList) {
			Variable v = var.clone();
			if (var.getName().equals(settings.getValueField()) && var.getEncoder() instanceof ListEncoder) {
				Integer count = ((ListEncoder) var.getEncoder()).getElementCount();
				int points = (count == null ? 0 : count) + (settings.isForecast() ? settings.getForecastSpan() : 0);
				v.setEncoder(new ListEncoder(new ContinuousEncoder(), points));
			} else if (var.getName().equals(settings.getMetricField()) && settings.isForecast()
					&& settings.getForecastInterval()) {
				List<DataVal> values = new ArrayList<DataVal>();
				int n = var.getEncoder().getNumOfCategories();
				for (int i = 0; i < n; i++) {
					values.add(var.getEncoder().decode(i));
				}
				for (int i = 0; i < n; i++) {
					values.add(boundMetric(true, values.get(i)));
					values.add(boundMetric(false, values.get(i)));
				}
				v.setEncoder(new CategoricalEncoder(values));
			}
			result.addVar(v);
		}
		return result;
	}

	/**
	 * @return the series as text, for example "[east, sales], [west, sales]"
	 */
	public static StringBuilder changeSeriesListToString(List<List<String>> series) {
		StringBuilder sb = new StringBuilder();
		for (List<String> s : series) {
			sb.append(sb.length() == 0 ? "" : ", ").append(s);
		}
		return sb;
	}
}
