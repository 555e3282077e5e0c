package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.geometry.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers of the stemdp components.
 */
public class StemdpUtils {
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * @return true when the text is neither null nor empty
	 */
	public static boolean isValidString(String str) {
		return str != null && !str.isEmpty();
	}

	/**
	 * @return the layout of the time points that the settings give, as the scoring rule holds it
	 */
	public static ConvertorSettings convertorSettings(StemdpParamParser parser) {
		ConvertorSettings.Builder builder = new ConvertorSettings.Builder();
		TimeInterval interval = parser.getDateTimeUnit();
		builder.setTimeInterval(interval).setIncrements(parser.getTimeIncrement())
				.setNumOfDaysPerWeek(parser.getNumOfDaysPerWeek()).setStartDayOfWeek(parser.getStartDayOfWeek())
				.setNumOfHoursPerDay(parser.getNumOfHoursPerDay()).setStartHourOfDay(parser.getStartHourOfDay())
				.setNumOfValidPointsPerDay(parser.getNumOfValidPointsPerDay());
		if (interval == TimeInterval.CYCLIC_PERIOD) {
			List<Long> periods = parser.getCycPeriodList();
			List<Long> offsets = parser.getCycOffsetList();
			List<CyclicValidRange> ranges = new ArrayList<CyclicValidRange>();
			ranges.add(new CyclicValidRange());
			for (int i = 0; i < periods.size(); i++) {
				CyclicValidRange range = new CyclicValidRange();
				int offset = offsets.isEmpty() ? 1 : offsets.get(i).intValue();
				range.setOffsetPeriod(offset, periods.get(i).intValue(),
						i == periods.size() - 1 ? parser.getTimeIncrement() : 1);
				ranges.add(range);
			}
			builder.setCyclicRangeList(ranges);
		}
		return builder.getSettings();
	}

	/**
	 * @return the reader of the normalized time of the regular data's records of the data model
	 */
	public static DateTimeNormalizerEx regularTimeNormalizer(StemdpParamParser parser, DataModel dm) {
		return timeNormalizer(parser, dm, parser.getRegularDataTimeFieldName(), parser.getRegularCycFieldList());
	}

	/**
	 * @return the reader of the normalized time of the records of the data model, from the time
	 *         field or, for a cyclic period, the cyclic fields
	 */
	public static DateTimeNormalizerEx timeNormalizer(StemdpParamParser parser, DataModel dm, String timeField,
			List<String> cycFields) {
		ConvertorSettings settings = convertorSettings(parser);
		List<Integer> cycIdx = new ArrayList<Integer>();
		int timeIdx = -1;
		VariableStorage storage = VariableStorage.Unknown;
		if (settings.getTimeInterval() == TimeInterval.CYCLIC_PERIOD) {
			for (String name : cycFields) {
				cycIdx.add(fieldIndex(dm, name));
			}
		} else {
			timeIdx = fieldIndex(dm, timeField);
			storage = VarListHelper.dataModel2VarListStorage(dm.getFields().getField(timeIdx).getStorage());
		}
		return new DateTimeNormalizerEx(settings, timeIdx, storage, cycIdx);
	}

	/**
	 * @return the position of the field in the data model
	 * @throws ACException METADATA_VAR_IS_MISSING when the model has no such field
	 */
	public static int fieldIndex(DataModel dm, String name) {
		Integer pos = name == null ? null : dm.getFields().getFieldPos(name);
		if (pos == null || pos < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return pos;
	}

	/**
	 * @return the values of the fields at the positions joined into one key, e.g. "CA|12"
	 */
	public static String key(Record record, List<Integer> positions) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < positions.size(); i++) {
			DataVal val = record.getField(positions.get(i));
			sb.append(i == 0 ? "" : "|");
			sb.append(val == null || val.isNull() ? "" : String.valueOf(val.getUnderlyingValue()));
		}
		return sb.toString();
	}

	/**
	 * The times of the first and last time point: the actual range of the data (actStartTime,
	 * actEndTime), narrowed to the user's startTime and endTime unless autoCheckTimeRange is set.
	 *
	 * @throws ACException when the user's range lies outside the data or starts after it ends
	 */
	public static double[] timeWindow(StemdpParamParser parser, Parameters params) {
		double start = parser.getActualStartTime();
		double end = parser.getActualEndTime();
		Parameter auto = params.getParameter("autoCheckTimeRange");
		if (auto == null || !((BoolParamValue) auto.getValue()).getValue()) {
			double userStart = real(params, "startTime", Long.MIN_VALUE);
			double userEnd = real(params, "endTime", Long.MAX_VALUE);
			if (userStart > end) {
				throw new ACException(Messages.USER_START_TIME_GREATER_THAN_ACTUAL_END_TIME);
			}
			if (userEnd < start) {
				throw new ACException(Messages.USER_END_TIME_LESS_THAN_ACTUAL_START_TIME);
			}
			start = Math.max(start, userStart);
			end = Math.min(end, userEnd);
		}
		if (start > end) {
			throw new ACException(Messages.INCORRECT_START_END_TIMES);
		}
		return new double[] { start, end };
	}

	private static double real(Parameters params, String name, double dflt) {
		Parameter param = params.getParameter(name);
		if (param == null || param.getValue() == null) {
			return dflt;
		}
		return ((RealParamValue) param.getValue()).getValue().doubleValue();
	}

	/**
	 * @return the convertor between times and time indexes over the time window
	 */
	public static DateTimeConvertor timeConvertor(StemdpParamParser parser, Parameters params) {
		double[] window = timeWindow(parser, params);
		return DateTimeConvertorFactory.create(window[0], window[1], convertorSettings(parser));
	}

	/**
	 * @return the null value of a field of the storage
	 */
	public static DataVal nullVal(Storage storage) {
		switch (storage) {
		case INT:
			return IntVal.makeNull();
		case STRING:
			return StringVal.makeNull();
		case DATE:
			return DateVal.makeNull();
		case TIME:
			return TimeVal.makeNull();
		case TIMESTAMP:
			return TimestampVal.makeNull();
		default:
			return RealVal.makeNull();
		}
	}

	/**
	 * @return a channel that can read the records any number of times
	 */
	public static RecordChannel channel(final String name, final DataModel dm, final List<? extends Record> records) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public DataModel getDataModel() {
				return dm;
			}

			@Override
			public RecordIterator getRecordIterator() {
				final Iterator<? extends Record> it = records.iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						return it.next();
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	/**
	 * @return the points of a list or text value (such as "POINT (1 2)"); a ring of three or more
	 *         points is closed
	 */
	public static List<Point> points(DataVal val) {
		List<Double> numbers = new ArrayList<Double>();
		if (val != null && !val.isNull()) {
			if (val instanceof ListVal) {
				collect((ListVal) val, numbers);
			} else {
				Matcher m = NUMBER.matcher(String.valueOf(val.getUnderlyingValue()));
				while (m.find()) {
					numbers.add(Double.valueOf(m.group()));
				}
			}
		}
		List<Point> points = new ArrayList<Point>();
		for (int i = 0; i + 1 < numbers.size(); i += 2) {
			points.add(new Point(numbers.get(i), numbers.get(i + 1)));
		}
		// a ring is closed, as the centroid of a polygon needs it
		if (points.size() > 2 && (points.get(0).getX() != points.get(points.size() - 1).getX()
				|| points.get(0).getY() != points.get(points.size() - 1).getY())) {
			points.add(points.get(0));
		}
		return points;
	}

	private static void collect(ListVal list, List<Double> numbers) {
		for (DataVal v : list) {
			if (v instanceof ListVal) {
				collect((ListVal) v, numbers);
			} else if (v != null && !v.isNull()) {
				numbers.add(((Number) v.getUnderlyingValue()).doubleValue());
			}
		}
	}
}
