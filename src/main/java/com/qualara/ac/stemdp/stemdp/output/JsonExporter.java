/*
 * Builds the time index rule as one JSON object, reading everything from a parser over the
 * parameters at export time. The window comes from StemdpUtils.timeWindow, and its two ends are
 * written as startTime and endTime. For cyclic periods, the non-standard start and end times are
 * derived from those window ends rather than taken from the settings. The forPointOccData flag
 * chooses between the point occurrence and regular time field and cyclic field list.
 */
package com.qualara.ac.stemdp.stemdp.output;

import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.json.JsonWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes the time index generation rule, {"settings": {...}}: the time window of the data and the
 * time settings, which the scoring component reads to give new records their time index.
 */
public class JsonExporter {

	private final Parameters parameters;
	private final RangeTimeFieldResult rangeTimeResult;
	private final boolean forPointOccData;

	/**
	 * @param forPointOccData whether the time fields are those of the point occurrence data rather
	 *        than of the regular data
	 */
	public JsonExporter(Parameters parameters, RangeTimeFieldResult rangeTimeResult, boolean forPointOccData) {
		this.parameters = parameters;
		this.rangeTimeResult = rangeTimeResult;
		this.forPointOccData = forPointOccData;
	}

	public void export(JsonWriter writer) {
		StemdpParamParser parser = new StemdpParamParser(parameters);
		// window[0] is the start and window[1] the end of the data's time window.
		double[] window = StemdpUtils.timeWindow(parser, parameters);
		TimeInterval interval = parser.getDateTimeUnit();
		// These are copies of the configured non-standard times, and they are written unchanged
		// unless the interval is cyclic.
		List<Number> nonStdStart = new ArrayList<Number>(parser.getNonStdStartTime());
		List<Number> nonStdEnd = new ArrayList<Number>(parser.getNonStdEndTime());
		// For a cyclic period, each window end is converted back into non-standard date-time
		// parts, and those parts replace the configured times.
		if (interval == TimeInterval.CYCLIC_PERIOD) {
			DateTimeNormalizer normalizer = new DateTimeNormalizer(StemdpUtils.convertorSettings(parser), VariableStorage.Unknown);
			nonStdStart = ints(normalizer.back2NonStdDateTime(window[0]));
			nonStdEnd = ints(normalizer.back2NonStdDateTime(window[1]));
		}
		writer.openObject();
		writer.field("settings");
		writer.openObject();
		writer.field("startTime", window[0]);
		writer.field("endTime", window[1]);
		array(writer, "nonStdStartTime", nonStdStart, false);
		array(writer, "nonStdEndTime", nonStdEnd, false);
		// Numeric lists are written with their raw values, while the cyclic field list below is
		// written as strings.
		array(writer, "cycPeriodList", parser.getCycPeriodList(), false);
		array(writer, "cycOffsetList", parser.getCycOffsetList(), false);
		writer.field("timeIncrement", parser.getTimeIncrement());
		// The enum constant's name is written, so a reader of the rule can map it back with
		// valueOf.
		writer.field("inputInterval", interval.name());
		writer.field("numOfDaysPerWeek", parser.getNumOfDaysPerWeek());
		writer.field("numOfHoursPerDay", parser.getNumOfHoursPerDay());
		writer.field("numOfValidPointsPerDay", parser.getNumOfValidPointsPerDay());
		writer.field("startHourOfDay", parser.getStartHourOfDay());
		writer.field("startDayOfWeek", parser.getStartDayOfWeek().name());
		// The same flag picks both the time field here and the cyclic field list on the next line,
		// so the two always come from one data kind.
		writer.field("timeField", forPointOccData ? parser.getPointOccDataTimeFieldName() : parser.getRegularDataTimeFieldName());
		array(writer, "cyclicFieldList", forPointOccData ? parser.getPointOccCycFieldList() : parser.getRegularCycFieldList(), true);
		writer.field("timeIndexField", parser.getNewTimeIndexFieldName());
		writer.closeObject();
		writer.closeObject();
	}

	/**
	 * Each value is cast to long, which truncates toward zero; for example 3.7 becomes 3 and -3.7
	 * becomes -3.
	 */
	private static List<Number> ints(double[] values) {
		List<Number> l = new ArrayList<Number>();
		for (double v : values) {
			l.add((long) v);
		}
		return l;
	}

	/**
	 * Writes the field name and then a JSON array. With strings set, every element goes through
	 * String.valueOf, so a null element becomes the text "null".
	 */
	private static void array(JsonWriter writer, String name, Collection<?> values, boolean strings) {
		writer.field(name);
		writer.openArray();
		for (Object v : values) {
			if (strings) {
				writer.value(String.valueOf(v));
			} else {
				writer.value(v);
			}
		}
		writer.closeArray();
	}
}
