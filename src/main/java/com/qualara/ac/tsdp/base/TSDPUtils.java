package com.qualara.ac.tsdp.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.tsdp.computation.MetadataDetectionBase.TimeRange;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the time-series data preparation: the RowCount metric of transactional data, the
 * alignment of the first output period, and the reading of numeric values.
 */
public class TSDPUtils {

	/** The metric that counts the records of a time unit of transactional data. */
	public static final String ROW_COUNT = "RowCount";
	/** The fields of the output series that hold the metric name and the values. */
	public static final String METRIC_FIELD = "Metric";
	public static final String VALUES_FIELD = "Values";

	/**
	 * @return the data model with a RowCount field added last; records lack it, and it counts 1 for
	 *         each
	 */
	public static DataModel createNewDataModel(DataModel dataModel) {
		Field rowCount = new Field(ROW_COUNT, Measure.CONTINUOUS, Storage.INT, Role.INPUT);
		return new DataModel.Builder().setFields(new Fields(dataModel.getFields(), rowCount)).build();
	}

	/**
	 * @return the data model without its RowCount field
	 */
	public static DataModel restoreDataModel(DataModel dataModel) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : dataModel.getFields()) {
			if (!ROW_COUNT.equals(f.getName())) {
				fields.add(f);
			}
		}
		return new DataModel.Builder().setFields(new Fields(fields.toArray(new Field[fields.size()]))).build();
	}

	/**
	 * Moves the start of the output points back to the start of the output period that holds the
	 * first time, e.g. the first day of its month or of its week, and hands it to the settings and,
	 * as innerPeriodOffset, to the parameters of the passes that follow.
	 */
	public static void reencodePeriodTime(TimeRange timeRange, TSDPSettings settings, MutableParameters parameters) {
		if (timeRange.getMin() > timeRange.getMax()) {
			return;
		}
		ConvertorSettings cs = settings.getOutputConvertorSettings();
		LocalDateTime t = LocalDateTime.ofEpochSecond((long) Math.floor(timeRange.getMin()), 0, ZoneOffset.UTC);
		switch (cs.getTimeInterval()) {
		case YEAR: t = t.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1); break;
		case QUARTER: t = t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).withMonth((t.getMonthValue() - 1) / 3 * 3 + 1); break;
		case MONTH: t = t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1); break;
		case WEEK:
			int day = t.getDayOfWeek().getValue() % 7;
			t = t.truncatedTo(ChronoUnit.DAYS).minusDays(Math.floorMod(day - cs.getStartDayOfWeek().ordinal(), 7));
			break;
		case DAY: t = t.truncatedTo(ChronoUnit.DAYS); break;
		case HOUR: t = t.truncatedTo(ChronoUnit.HOURS); break;
		case MINUTE: t = t.truncatedTo(ChronoUnit.MINUTES); break;
		default: break;
		}
		double offset = t.toEpochSecond(ZoneOffset.UTC);
		settings.setPeriodOffset(offset);
		parameters.setParameter(new Parameter("innerPeriodOffset", new ExpectRealParam(offset)));
	}

	/**
	 * @return the numeric value, NaN when it is null or not a number
	 */
	public static double toDouble(DataVal val) {
		Object o = val == null || val.isNull() ? null : val.getUnderlyingValue();
		return o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
	}
}
