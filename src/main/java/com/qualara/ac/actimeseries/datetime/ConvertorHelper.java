package com.qualara.ac.actimeseries.datetime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

/**
 * Builds the date-time convertor of a time-series data preparation output (TSDPOutput.json).
 * Its "settings" object holds the layout of the points: timeInterval, increments,
 * numOfDaysPerWeek, startDayOfWeek, numOfHoursPerDay, startHourOfDay, numOfValidPointsPerDay and
 * cyclicRanges (a list of [min, max, increment] per cyclic level); its "output" object holds the
 * timeFormat and the timeVariable, the times of the points, in days when the format is "date" and
 * in seconds otherwise.
 */
public class ConvertorHelper {

	/** The entry of a container that holds the output of the time-series data preparation. */
	public static final String TSDP_OUTPUT_ENTRY = "TSDPOutput.json";

	/**
	 * @param tsdpOutput the parser of the TSDPOutput.json object
	 */
	public static DateTimeConvertor createConvertor(JsonParser tsdpOutput) {
		ConvertorSettings settings = createSettings(tsdpOutput.getJsonParser("settings"));
		JsonParser output = tsdpOutput.getJsonParser("output");
		List<Double> times = output.getDoubleList("timeVariable");
		double scale = "date".equals(output.getString("timeFormat")) ? 24 * 60 * 60 : 1;
		return DateTimeConvertorFactory.create(times.get(0) * scale, times.get(times.size() - 1) * scale, settings);
	}

	/**
	 * @param inputContainer a channel whose first container holds TSDPOutput.json
	 */
	public static DateTimeConvertor createConvertor(ContainerChannel inputContainer) {
		return createConvertor(new JsonParser(readTSDPOutput(inputContainer)));
	}

	/**
	 * @return the TSDPOutput.json object of the first container of the channel
	 */
	public static JSONObject readTSDPOutput(ContainerChannel inputContainer) {
		ContainerIterator it = inputContainer.getContainerIterator();
		if (!it.hasNext()) {
			throw new ACException(ACMessages.JSON_NOT_EXISTING);
		}
		ReadableContainer container = it.next();
		container.open();
		try {
			ContainerReadEntry entry = container.getEntry(TSDP_OUTPUT_ENTRY);
			if (entry == null) {
				throw new ACException(ACMessages.JSON_NOT_EXISTING);
			}
			InputStream is = entry.getData();
			try {
				return JSONObject.parse(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
		} finally {
			container.close();
		}
	}

	/**
	 * @param settings the parser of the "settings" object
	 */
	public static ConvertorSettings createSettings(JsonParser settings) {
		ConvertorSettings.Builder builder = new ConvertorSettings.Builder()
				.setTimeInterval(TimeInterval.valueOf(settings.getString("timeInterval")));
		if (settings.getInt("increments") != null) {
			builder.setIncrements(settings.getInt("increments"));
		}
		if (settings.getInt("numOfDaysPerWeek") != null) {
			builder.setNumOfDaysPerWeek(settings.getInt("numOfDaysPerWeek"));
		}
		if (settings.getString("startDayOfWeek") != null) {
			builder.setStartDayOfWeek(DayOfWeek.valueOf(settings.getString("startDayOfWeek")));
		}
		if (settings.getInt("numOfHoursPerDay") != null) {
			builder.setNumOfHoursPerDay(settings.getInt("numOfHoursPerDay"));
		}
		if (settings.getInt("startHourOfDay") != null) {
			builder.setStartHourOfDay(settings.getInt("startHourOfDay"));
		}
		if (settings.getInt("numOfValidPointsPerDay") != null) {
			builder.setNumOfValidPointsPerDay(settings.getInt("numOfValidPointsPerDay"));
		}
		if (settings.getInt("aggreLevel") != null) {
			builder.setAggreLevel(settings.getInt("aggreLevel"));
		}
		List<CyclicValidRange> ranges = new ArrayList<CyclicValidRange>();
		Object cyclics = settings.getObject("cyclicRanges");
		if (cyclics != null) {
			for (Object o : (List<?>) cyclics) {
				List<?> r = (List<?>) o;
				CyclicValidRange range = new CyclicValidRange();
				range.setMinMax(((Number) r.get(0)).intValue(), ((Number) r.get(1)).intValue(),
						((Number) r.get(2)).intValue());
				ranges.add(range);
			}
		}
		return builder.setCyclicRangeList(ranges).getSettings();
	}
}
