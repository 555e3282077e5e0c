package com.qualara.ac.tsdp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the time-series data preparation. The time settings carry the names that
 * the "settings" object of its output (TSDPOutput.json) holds, so later components read them
 * back from there.
 */
public class TSDPSupportedParameters {

	/** The ways the values of one time unit are aggregated. */
	public static final String[] AGGREGATIONS = { "SUM", "MEAN", "MIN", "MAX" };

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addStringListParam("dimFieldList", true);
		parameter.addStringListParam("metricFieldList", false);
		parameter.addStringParam("dateTimeField", false);
		String[] intervals = new String[TimeInterval.SECOND.ordinal() + 1];
		for (int i = 0; i < intervals.length; i++) {
			intervals[i] = TimeInterval.values()[i].name();
		}
		// the interval of the output series and of the input records
		parameter.addStringParam("timeInterval", TimeInterval.DAY.name(), intervals);
		parameter.addIntParam("increments", 1, 1, Integer.MAX_VALUE);
		parameter.addStringParam("inputTimeInterval", TimeInterval.UNKNOWN.name(),
				TimeInterval.inputStringValues().toArray(new String[0]));
		parameter.addIntParam("inputIncrements", 1, 1, Integer.MAX_VALUE);
		parameter.addIntParam("numOfDaysPerWeek", 7, 1, 7);
		parameter.addStringParam("startDayOfWeek", DayOfWeek.SUNDAY.name(),
				DayOfWeek.allStringValues().toArray(new String[0]));
		parameter.addStringParam("aggregation", AGGREGATIONS[0], AGGREGATIONS);
		// 0 means no period given
		parameter.addIntParam("period", 0, 0, Integer.MAX_VALUE);
		parameter.addIntParam("maxNOfDistinctValues", 10000, 1, Integer.MAX_VALUE);
		parameter.addRealParam("missingValueHandlingThreshold", 0.5, 0.0, 1.0);
		parameter.addBoolParam("oldDataQuality", false);
		parameter.addBoolParam("transactional", false);
		parameter.addBoolParam("encodeSeriesID", false);
		// inner parameters, set by the director for its passes
		parameter.addStringParam("mrJobType", MRJobType.COMPUTING.name(), MRJobType.allStringValues());
		parameter.addRealParam("innerPeriodOffset", true);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
