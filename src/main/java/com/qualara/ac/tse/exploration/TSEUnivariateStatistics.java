/*
 * Computes the univariate statistics of the series records in one channel inside a mapper and
 * writes them as one JSON document. proceedMapRecordChannel drives the work: it reads each record
 * once through TSEUtility and hands each selected series to analyse. analyse calls acf and pacf,
 * and with automatic exploration also explore and movingAverage. proceedMapRecordChannel also
 * gathers the series named for cross correlation and ends with writeContainer. Counts and found
 * ids collect in dataResult along the way. getOutputContainer returns null until
 * proceedMapRecordChannel has run.
 */
package com.qualara.ac.tse.exploration;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tse.base.TSEMessageService;
import com.qualara.ac.tse.base.TSEUtility;
import com.qualara.ac.tse.i18n.Messages;
import com.qualara.ac.tse.mr.CCFAndUnivariateResult;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.ac.tse.statistics.impl.autounivariate.LevelShiftDection;
import com.qualara.ac.tse.statistics.impl.autounivariate.OutliarDetection;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The univariate statistics of the chosen series: their summaries, the autocorrelations and
 * partial autocorrelations, the cross correlations of the series named for them, and with the
 * automatic exploration the outliers and level shifts found in a classical decomposition of each
 * series into trend, season and irregular part. They go into the UnivariateStatistics.json entry
 * of the "TSE_Univariate" container.
 */
public class TSEUnivariateStatistics {

	public static final String STATISTICS_ENTRY = "UnivariateStatistics.json";

	private final TSESettings settings;
	private final ComponentContext context;
	private ReadableContainer outputContainer = null;
	/**
	 * Holds the found ids and the counts of analysed and skipped series, returned by
	 * getDataResult, so the results of several mappers can be merged.
	 */
	private final CCFAndUnivariateResult dataResult = new CCFAndUnivariateResult();

	public TSEUnivariateStatistics(TSESettings settings, VarList varList, ComponentContext context) {
		this.settings = settings;
		this.context = context;
	}

	/**
	 * Analyses the series of the channel: the named ones, else the first numOfTimeSeries, else all.
	 */
	public void proceedMapRecordChannel(RecordChannel channel) {
		// Ids are matched by their List.toString() text, for example "[east, sales]", which is the
		// same form that TSEUtility.getSeriesID gives.
		Set<String> named = ids(settings.getSeriesIDList());
		Set<String> ccfNamed = ids(settings.getSeriesIDListForCCF());
		Map<String, double[]> ccfSeries = new LinkedHashMap<String, double[]>();
		List<Object> series = new ArrayList<Object>();
		int taken = 0;
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record rec = it.next();
			List<String> id = TSEUtility.getSeriesID(rec, settings);
			String key = id.toString();
			double[] values = TSEUtility.getValues(rec, settings);
			// Series for the cross correlations are gathered before the selection test, so a
			// series named only for CCF is used there even when it is not analysed.
			if (settings.isCCF() && ccfNamed.contains(key)) {
				ccfSeries.put(key, values);
				dataResult.addFound(key);
			}
			// With no named ids, a numOfTimeSeries of 0 takes every series. A numOfTimeSeries of 3
			// takes the first three records in channel order. taken is counted before analyse, so
			// with a limit of 2 and a first series that is too short, only one series is written.
			boolean selected = named.isEmpty() ? settings.getNumOfTimeSeries() == 0 || taken < settings.getNumOfTimeSeries()
					: named.contains(key);
			if (!selected) {
				continue;
			}
			taken++;
			// Found ids are recorded for the selection only when ids were named, because only then
			// are missing ones warned about.
			if (!named.isEmpty()) {
				dataResult.addFound(key);
			}
			JSONObject stats = analyse(id, values);
			if (stats == null) {
				dataResult.addSkipped();
				TSEMessageService.getIntance().sendWarningMessage(Messages.SERIES_SIZE_TOO_SMALL_W, key);
			} else {
				dataResult.addAnalysed();
				series.add(stats);
			}
		}
		JSONObject json = new JSONObject();
		json.put("series", series);
		// The "CCF" key appears only when cross correlation is enabled.
		if (settings.isCCF()) {
			json.put("CCF", crossCorrelations(ccfSeries));
		}
		writeContainer(json);
	}

	private static Set<String> ids(List<List<String>> idList) {
		Set<String> result = new HashSet<String>();
		for (List<String> id : idList) {
			result.add(id.toString());
		}
		return result;
	}

	/**
	 * @return the statistics of the series, or null when it has too few values
	 */
	private JSONObject analyse(List<String> id, double[] x) {
		int n = 0;
		double sum = 0;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double v : x) {
			if (!MissingValue.isMissing(v)) {
				n++;
				sum += v;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		// The n < 2 test is evaluated first, so an empty series returns null before the division
		// by x.length. Worked example: 10 points with 6 missing give 0.6, which is above a
		// threshold of 0.5, so the series is skipped.
		if (n < 2 || (double) (x.length - n) / x.length > settings.getMissingThreshold()) {
			return null;
		}
		double mean = sum / n;
		double ss = 0;
		for (double v : x) {
			if (!MissingValue.isMissing(v)) {
				ss += (v - mean) * (v - mean);
			}
		}
		// Sample standard deviation, dividing by n - 1; n is at least 2 here.
		double stdDev = Math.sqrt(ss / (n - 1));
		JSONObject s = new JSONObject();
		s.put("seriesID", id);
		s.put("numOfPoints", x.length);
		s.put("numOfMissing", x.length - n);
		s.put("mean", mean);
		s.put("stdDev", stdDev);
		s.put("min", min);
		s.put("max", max);
		if (settings.isACF() || settings.isPACF()) {
			// A constant series has ss of 0, which acf divides by, so ACF and PACF are left out
			// with a warning.
			if (ss == 0) {
				TSEMessageService.getIntance().sendWarningMessage(Messages.INVALID_STANDARD_DEVIATION, id.toString());
			} else {
				int maxLag = settings.getMaxACFLag();
				// Worked example: with 5 present values and a maximum lag of 10, the lag is cut to
				// 4.
				if (maxLag > n - 1) {
					TSEMessageService.getIntance().sendWarningMessage(Messages.INVALID_MAX_LAG, id.toString());
					maxLag = n - 1;
				}
				double[] acf = acf(x, mean, ss, maxLag);
				if (settings.isACF()) {
					s.put("ACF", toList(acf));
					// the standard error of every lag under the independence model
					s.put("ACFStdError", 1 / Math.sqrt(n));
				}
				if (settings.isPACF()) {
					s.put("PACF", toList(pacf(acf)));
				}
			}
		}
		if (settings.isAutoExploration()) {
			explore(x, s);
		}
		return s;
	}

	/** @return the autocorrelations of lags 1 .. maxLag, over the pairs of values both present */
	static double[] acf(double[] x, double mean, double ss, int maxLag) {
		double[] r = new double[maxLag];
		for (int k = 1; k <= maxLag; k++) {
			double c = 0;
			for (int t = 0; t + k < x.length; t++) {
				if (!MissingValue.isMissing(x[t]) && !MissingValue.isMissing(x[t + k])) {
					c += (x[t] - mean) * (x[t + k] - mean);
				}
			}
			r[k - 1] = c / ss;
		}
		return r;
	}

	/** @return the partial autocorrelations of lags 1 .. r.length, by the Durbin-Levinson recursion */
	static double[] pacf(double[] r) {
		int m = r.length;
		double[] result = new double[m];
		double[] phi = new double[m + 1];
		for (int k = 1; k <= m; k++) {
			double num = r[k - 1];
			double den = 1;
			for (int j = 1; j < k; j++) {
				num -= phi[j] * r[k - j - 1];
				den -= phi[j] * r[j - 1];
			}
			double phikk = num / den;
			// The update reads the old phi[k - j] while writing next[j], so it works on a copy;
			// changing phi in place would mix the two orders.
			double[] next = phi.clone();
			for (int j = 1; j < k; j++) {
				next[j] = phi[j] - phikk * phi[k - j];
			}
			next[k] = phikk;
			phi = next;
			result[k - 1] = phikk;
		}
		return result;
	}

	/**
	 * Splits the series into a centered moving average trend (over the seasonal period, or the
	 * window length without one), the mean season and the irregular rest, and finds the outliers
	 * of the irregular part and the level shifts of the trend.
	 */
	private void explore(double[] x, JSONObject s) {
		int p = settings.getSeasonalPeriod() > 1 ? settings.getSeasonalPeriod() : settings.getWindowLen();
		double[] trend = movingAverage(x, p);
		double[] season = new double[x.length];
		if (settings.getSeasonalPeriod() > 1) {
			// Seasonal means are taken per position t % p where both the value and the trend are
			// present, then shifted to sum to zero. Worked example: p = 4 with means 2, 0, -1, 3
			// (total 4) gives 1, -1, -2, 2.
			double[] sums = new double[p];
			int[] counts = new int[p];
			for (int t = 0; t < x.length; t++) {
				if (!MissingValue.isMissing(x[t]) && !MissingValue.isMissing(trend[t])) {
					sums[t % p] += x[t] - trend[t];
					counts[t % p]++;
				}
			}
			double total = 0;
			for (int i = 0; i < p; i++) {
				sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
				total += sums[i];
			}
			for (int t = 0; t < x.length; t++) {
				season[t] = sums[t % p] - total / p;
			}
		}
		double[] irregular = new double[x.length];
		boolean hasTrend = false;
		for (int t = 0; t < x.length; t++) {
			irregular[t] = x[t] - trend[t] - season[t];
			// hasTrend stays false when the series is shorter than the span and no trend value
			// exists, and then level shifts are not searched.
			hasTrend |= !MissingValue.isMissing(trend[t]);
		}
		OutliarDetection outliers = new OutliarDetection(irregular, x);
		outliers.compute();
		List<Object> outlierList = new ArrayList<Object>();
		for (int i = 0; i < outliers.getIndexs().length; i++) {
			JSONObject o = new JSONObject();
			o.put("index", outliers.getIndexs()[i]);
			o.put("value", outliers.getXtOutlierDetection()[i]);
			o.put("zScore", outliers.getIrgZscore()[i]);
			outlierList.add(o);
		}
		s.put("outliers", outlierList);
		List<Object> shiftList = new ArrayList<Object>();
		if (hasTrend) {
			LevelShiftDection shifts = new LevelShiftDection(trend, settings.getWindowLen());
			shifts.compute();
			// getTimePointIndexs is checked for null, and the other lists are read at the same
			// index i.
			for (int i = 0; shifts.getTimePointIndexs() != null && i < shifts.getTimePointIndexs().size(); i++) {
				JSONObject o = new JSONObject();
				o.put("index", shifts.getTimePointIndexs().get(i));
				o.put("score", shifts.getScoreZs().get(i));
				o.put("levelBefore", shifts.getLevelMeanBefore().get(i));
				o.put("levelAfter", shifts.getLevelMeanAfter().get(i));
				shiftList.add(o);
			}
		}
		s.put("levelShifts", shiftList);
	}

	/**
	 * @return the centered moving average of span p (a 2 x p average for an even p), missing where
	 *         the span holds a missing value or leaves the series
	 */
	static double[] movingAverage(double[] x, int p) {
		double[] result = new double[x.length];
		// Worked example: p = 3 gives h = 1 and weights 1, 1, 1 over 3. p = 4 gives h = 2 and
		// weights 0.5, 1, 1, 1, 0.5, whose sum of 4 matches the divisor. The first h and last h
		// points get the missing value.
		int h = p / 2;
		for (int t = 0; t < x.length; t++) {
			if (t - h < 0 || t + h >= x.length) {
				result[t] = MissingValue.getMissing();
				continue;
			}
			double sum = 0;
			for (int j = -h; j <= h; j++) {
				double w = p % 2 == 0 && Math.abs(j) == h ? 0.5 : 1;
				sum += w * x[t + j];
			}
			result[t] = sum / p;
		}
		return result;
	}

	/**
	 * @return for each pair of the series, the cross correlations of lags -maxCCFLag .. maxCCFLag,
	 *         lag k pairing the first series at t with the second at t + k
	 */
	private List<Object> crossCorrelations(Map<String, double[]> ccfSeries) {
		List<Object> result = new ArrayList<Object>();
		List<String> keys = new ArrayList<String>(ccfSeries.keySet());
		// Each unordered pair is computed once, with a before b in the order the series came in
		// the channel.
		for (int a = 0; a < keys.size(); a++) {
			for (int b = a + 1; b < keys.size(); b++) {
				double[] x = ccfSeries.get(keys.get(a));
				double[] y = ccfSeries.get(keys.get(b));
				double mx = mean(x);
				double my = mean(y);
				double cxx = cov(x, mx, x, mx, 0);
				double cyy = cov(y, my, y, my, 0);
				List<Object> values = new ArrayList<Object>();
				for (int k = -settings.getMaxCCFLag(); k <= settings.getMaxCCFLag(); k++) {
					// Normalised by the lag 0 covariances of both series; an infinite ratio is
					// written as null by nullIfMissing.
					values.add(nullIfMissing(cov(x, mx, y, my, k) / Math.sqrt(cxx * cyy)));
				}
				JSONObject pair = new JSONObject();
				pair.put("seriesID1", keys.get(a));
				pair.put("seriesID2", keys.get(b));
				pair.put("values", values);
				result.add(pair);
			}
		}
		return result;
	}

	private static double mean(double[] x) {
		double sum = 0;
		int n = 0;
		for (double v : x) {
			if (!MissingValue.isMissing(v)) {
				sum += v;
				n++;
			}
		}
		// A series with no present values gives 0 / 0, which is NaN in Java.
		return sum / n;
	}

	private static double cov(double[] x, double mx, double[] y, double my, int k) {
		double sum = 0;
		int n = Math.min(x.length, y.length);
		// Starting at max(0, -k) keeps t + k at or above 0. Every lag divides by the common length
		// n, not by its pair count. Worked example: n = 5 and k = 2 sum the pairs at t = 0, 1, 2
		// and divide by 5.
		for (int t = Math.max(0, -k); t < n && t + k < n; t++) {
			if (!MissingValue.isMissing(x[t]) && !MissingValue.isMissing(y[t + k])) {
				sum += (x[t] - mx) * (y[t + k] - my);
			}
		}
		return sum / n;
	}

	private static List<Object> toList(double[] values) {
		List<Object> result = new ArrayList<Object>();
		for (double v : values) {
			result.add(nullIfMissing(v));
		}
		return result;
	}

	private static Object nullIfMissing(double v) {
		// JSON has no missing or infinite numbers, so both are written as null.
		return MissingValue.isMissing(v) || Double.isInfinite(v) ? null : v;
	}

	private void writeContainer(JSONObject json) {
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = context.getContainerService().buildContainer("TSE_Univariate", meta);
		container.open();
		// The entry stream is closed by try-with-resources before container.close, and an
		// IOException is rethrown as an ACException.
		try (OutputStream os = container.createEntry(new ContainerEntry(STATISTICS_ENTRY, meta))) {
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
		container.close();
		// The only assignment of outputContainer.
		outputContainer = container.asReadableContainer();
	}

	public ReadableContainer getOutputContainer() {
		return outputContainer;
	}

	public CCFAndUnivariateResult getDataResult() {
		return dataResult;
	}
}
