/*
 * Turns the analysis parameters into ODSettings, RCASettings and SASettings. Each method reads the
 * data-encoded flag and looks up its options in its struct, falling back to the top level. It then
 * maps the given times to time point indexes through the date time convertor of the data
 * preparation output. A time is either standard, one number per point, or cyclic, a list of levels
 * that a CyclicsEncoder turns into a time first. A time that maps to a negative index, or a
 * missing required option, ends in an ACException.
 */
package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of the TCM analyses into their settings. The outlier detection reads its
 * options from the struct outlierDetection, or from the top level where the plan of the director
 * hands them on flat.
 */
public class ParameterParser {

	/**
	 * Fills the outlier detection settings. Absent options leave the values already in settings
	 * untouched, but the threshold is range-checked in every case.
	 */
	public static void parseODSettings(ODSettings settings, Parameters parameters, TSDPOutput tsdpOutput) {
		Parameter encoded = parameters.getParameter("isDataEncoded");
		// A present value that is not Boolean.TRUE sets false.
		if (encoded != null && encoded.getRawValue() != null) {
			settings.setDataEncoded(Boolean.TRUE.equals(encoded.getRawValue()));
		}
		Parameter lag = parameters.getParameter("maxLag");
		// A maxLag of zero or below is ignored, and the lag already set is kept.
		if (lag != null && lag.getRawValue() != null && ((Number) lag.getRawValue()).intValue() > 0) {
			settings.setLag(((Number) lag.getRawValue()).intValue());
		}
		Parameter od = parameters.getParameter("outlierDetection");
		StructParamValue s = od != null && od.getValue() instanceof StructParamValue ? (StructParamValue) od.getValue() : null;

		Object threshold = raw(parameters, s, "threshold");
		if (threshold != null) {
			settings.setThreshold(((Number) threshold).doubleValue());
		}
		// The check runs even when no threshold was given, so the value already in settings must
		// lie strictly between 0 and 1.
		if (settings.getThreshold() <= 0 || settings.getThreshold() >= 1) {
			throw new ACException(Messages.SETTINGS_ERROR, "threshold");
		}
		Object maxTargets = raw(parameters, s, "maxTargetsNum");
		if (maxTargets != null) {
			settings.setMaxTargetsNum(((Number) maxTargets).intValue());
		}
		Object targets = raw(parameters, s, "targetTimeSeries");
		if (targets instanceof List) {
			List<List<String>> names = new ArrayList<List<String>>();
			for (Object series : (List<?>) targets) {
				List<String> parts = new ArrayList<String>();
				// A target that is not a list gives no parts, and null parts are skipped, so
				// [["A", "sales"], [], "x"] yields only [["A", "sales"]].
				for (Object part : series instanceof List ? (List<?>) series : new ArrayList<Object>()) {
					if (part != null) {
						parts.add(String.valueOf(part));
					}
				}
				if (!parts.isEmpty()) {
					names.add(parts);
				}
			}
			settings.setTargetTimeSeries(names);
		}

		DateTimeConvertor convertor = tsdpOutput.getDateTimeConvertor();
		TimeSettings time = new TimeSettings();
		time.setDateTimeConvertor(convertor);
		List<?> cyclics = convertor.getConvertorSettings().getCyclicRangeList();
		// Without cyclic ranges the data uses standard time, so only the std options are read;
		// otherwise only the non-std options are read.
		time.setStdTime(cyclics == null || cyclics.isEmpty());
		settings.setTimeSettings(time);
		if (time.isStdTime()) {
			Object start = raw(parameters, s, "stdStartTime");
			Object end = raw(parameters, s, "stdEndTime");
			if (start != null) {
				time.setStdStartTime(((Number) start).longValue());
				// The standard time is stored as a long and is also mapped to an index as a
				// double.
				settings.setStartTimePointIndex(index(convertor, ((Number) start).doubleValue()));
			}
			if (end != null) {
				time.setStdEndTime(((Number) end).longValue());
				settings.setEndTimePointIndex(index(convertor, ((Number) end).doubleValue()));
			}
		} else {
			CyclicsEncoder encoder = new CyclicsEncoder(convertor.getConvertorSettings().getCyclicRangeList());
			List<Integer> start = ints(raw(parameters, s, "nonStdStartTime"));
			List<Integer> end = ints(raw(parameters, s, "nonStdEndTime"));
			if (start != null) {
				time.setNonStdStartTime(start);
				// levels() fills in missing inner levels, the filled levels are encoded to a time,
				// and that time is mapped to an index.
				settings.setStartTimePointIndex(index(convertor, encoder.encode(levels(start, convertor))));
			}
			if (end != null) {
				time.setNonStdEndTime(end);
				settings.setEndTimePointIndex(index(convertor, encoder.encode(levels(end, convertor))));
			}
		}
	}

	/**
	 * Reads the root cause analysis from the struct rootCauseAnalysis: the target series (its
	 * dimension values and metric), its outlier time points (standard times in seconds, or the
	 * levels of cyclic periods) and the number of generations of predictors to search.
	 */
	public static void parseRCASettings(RCASettings settings, Parameters parameters, TSDPOutput tsdpOutput) {
		Parameter encoded = parameters.getParameter("isDataEncoded");
		if (encoded != null && encoded.getRawValue() != null) {
			settings.setDataEncoded(Boolean.TRUE.equals(encoded.getRawValue()));
		}
		Parameter rca = parameters.getParameter("rootCauseAnalysis");
		StructParamValue s = rca != null && rca.getValue() instanceof StructParamValue ? (StructParamValue) rca.getValue() : null;
		Object target = raw(parameters, s, "targetTimeSeries");
		List<String> names = new ArrayList<String>();
		// A target that is not a list leaves names empty, and the check below rejects that.
		for (Object part : target instanceof List ? (List<?>) target : new ArrayList<Object>()) {
			if (part != null) {
				names.add(String.valueOf(part));
			}
		}
		if (names.isEmpty()) {
			throw new ACException(Messages.SETTINGS_ERROR, "targetTimeSeries");
		}
		settings.setTargetTimeSeries(names);
		Object generations = raw(parameters, s, "maxGeneration");
		if (generations != null) {
			settings.setMaxGeneration(((Number) generations).intValue());
		}
		DateTimeConvertor convertor = tsdpOutput.getDateTimeConvertor();
		List<Integer> points = new ArrayList<Integer>();
		Object std = raw(parameters, s, "stdOutlierTimePoints");
		Object nonStd = raw(parameters, s, "nonStdOutlierTimePoints");
		// Standard and cyclic outlier points may both be given; the standard ones come first in
		// the list.
		if (std instanceof List) {
			for (Object t : (List<?>) std) {
				if (t != null) {
					points.add(index(convertor, ((Number) t).doubleValue()));
				}
			}
		}
		if (nonStd instanceof List) {
			CyclicsEncoder encoder = new CyclicsEncoder(convertor.getConvertorSettings().getCyclicRangeList());
			for (Object t : (List<?>) nonStd) {
				// ints() returns null for an element that is not a non-empty list, and such
				// elements are skipped.
				List<Integer> levels = ints(t);
				if (levels != null) {
					points.add(index(convertor, encoder.encode(levels(levels, convertor))));
				}
			}
		}
		// At least one outlier time point is required.
		if (points.isEmpty()) {
			throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
		}
		settings.setOutlierTimePoints(points);
	}

	/**
	 * Reads the scenario analysis from the struct scenarioAnalysis: the root series (its dimension
	 * values and metric), the start time of the scenario (a standard time in seconds, or the levels
	 * of a cyclic period), the values the root takes from then on (its own values in the data when
	 * none are given), the number of time points to predict and the generations to follow.
	 */
	public static void parseSASettings(SASettings settings, Parameters parameters, TSDPOutput tsdpOutput) {
		Parameter encoded = parameters.getParameter("isDataEncoded");
		if (encoded != null && encoded.getRawValue() != null) {
			settings.setDataEncoded(Boolean.TRUE.equals(encoded.getRawValue()));
		}
		Parameter sa = parameters.getParameter("scenarioAnalysis");
		StructParamValue s = sa != null && sa.getValue() instanceof StructParamValue ? (StructParamValue) sa.getValue() : null;
		Object root = raw(parameters, s, "rootTimeSeries");
		List<String> names = new ArrayList<String>();
		for (Object part : root instanceof List ? (List<?>) root : new ArrayList<Object>()) {
			if (part != null) {
				names.add(String.valueOf(part));
			}
		}
		if (names.isEmpty()) {
			throw new ACException(Messages.SETTINGS_ERROR, "rootTimeSeries");
		}
		settings.setRootTimeSeries(names);
		Object horizon = raw(parameters, s, "horizon");
		if (horizon != null) {
			settings.setHorizon(((Number) horizon).intValue());
		}
		Object generations = raw(parameters, s, "maxGeneration");
		if (generations != null) {
			settings.setMaxGeneration(((Number) generations).intValue());
		}
		DateTimeConvertor convertor = tsdpOutput.getDateTimeConvertor();
		Object std = raw(parameters, s, "stdStartTime");
		List<Integer> nonStd = ints(raw(parameters, s, "nonStdStartTime"));
		// A standard start time takes precedence; the cyclic start time is read only when the
		// standard one is absent.
		if (std != null) {
			settings.setStartTimePointIndex(index(convertor, ((Number) std).doubleValue()));
		} else if (nonStd != null) {
			CyclicsEncoder encoder = new CyclicsEncoder(convertor.getConvertorSettings().getCyclicRangeList());
			settings.setStartTimePointIndex(index(convertor, encoder.encode(levels(nonStd, convertor))));
		} else {
			throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
		}
		Object values = raw(parameters, s, "substitutedValues");
		List<Double> substituted = new ArrayList<Double>();
		// Null entries are skipped, and a value that is not a list gives no values at all.
		for (Object v : values instanceof List ? (List<?>) values : new ArrayList<Object>()) {
			if (v != null) {
				substituted.add(((Number) v).doubleValue());
			}
		}
		settings.setSubstitutedValues(substituted);
		// An empty list tells the scenario to take the root's values from the data.
		settings.setGetSubstitutedValuesFromData(substituted.isEmpty());
		// This check runs after every other setting is stored, so on this error the settings are
		// already partly filled.
		if (settings.getHorizon() < 1) {
			throw new ACException(Messages.SETTINGS_ERROR, "horizon");
		}
	}

	/**
	 * @return the value of the member of the struct, or of the top-level parameter of the name
	 */
	private static Object raw(Parameters parameters, StructParamValue s, String name) {
		// The struct member wins when it is present and non-null; otherwise the top-level
		// parameter of that name is used, and null comes back when neither exists.
		Parameter p = s != null && s.get(name) != null ? s.get(name) : parameters.getParameter(name);
		return p == null ? null : p.getRawValue();
	}

	private static List<Integer> ints(Object value) {
		// Returns null, not an empty list, for a missing or empty value, so callers treat both as
		// not given; each element must be a Number.
		if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
			return null;
		}
		List<Integer> result = new ArrayList<Integer>();
		for (Object o : (List<?>) value) {
			result.add(((Number) o).intValue());
		}
		return result;
	}

	/**
	 * @return the levels, the inner ones at their lowest value when not given
	 */
	private static double[] levels(List<Integer> given, DateTimeConvertor convertor) {
		List<CyclicValidRange> ranges = convertor.getConvertorSettings().getCyclicRangeList();
		double[] values = new double[ranges.size()];
		for (int i = 0; i < values.length; i++) {
			// Given levels fill the outer ranges in order, and the remaining ranges take their
			// minimum: with two ranges whose second minimum is 1, [3] becomes [3.0, 1.0].
			values[i] = i < given.size() ? given.get(i) : ranges.get(i).getMin();
		}
		return values;
	}

	private static int index(DateTimeConvertor convertor, double time) {
		// A negative index from the convertor is reported as an invalid time point range.
		int index = convertor.mapTime2Index(time);
		if (index < 0) {
			throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
		}
		return index;
	}
}
