package com.qualara.ac.actimeseries.datetime;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * Maps the points of a series to times, in seconds since 1970-01-01 UTC, and back: point i is the
 * start time stepped i times by the interval and its increments. For a day interval with fewer than
 * seven days a week, only the days from the start day of week on count as points. Made by
 * {@link DateTimeConvertorFactory}.
 */
public class DateTimeConvertor {

	private final ConvertorSettings settings;
	private final LocalDateTime start;
	private final int numOfPoints;

	DateTimeConvertor(double startTime, double endTime, ConvertorSettings settings) {
		this.settings = settings;
		this.start = toDateTime(startTime);
		this.numOfPoints = floorIndex(endTime) + 1;
	}

	public ConvertorSettings getConvertorSettings() {
		return settings;
	}

	/** @return the number of points from the start time to the end time */
	public int getNumOfPoints() {
		return numOfPoints;
	}

	/**
	 * @return the number of points in one seasonal cycle of the interval, e.g. 12 for months and
	 *         the valid days of a week for days; 1 when the increments do not divide the cycle
	 */
	public int getPeriod() {
		int cycle;
		switch (settings.getTimeInterval()) {
		case QUARTER: cycle = 4; break;
		case MONTH: cycle = 12; break;
		case WEEK: cycle = 52; break;
		case DAY: cycle = settings.getNumOfDaysPerWeek(); break;
		case HOUR: cycle = 24; break;
		case MINUTE: case SECOND: cycle = 60; break;
		default: cycle = 1; break;
		}
		int inc = settings.getIncrements();
		return inc > 0 && cycle % inc == 0 ? cycle / inc : 1;
	}

	/** @return the time of point index, which may lie before the start or after the end */
	public double mapIndex2Time(int index) {
		LocalDateTime t;
		if (isWorkWeek()) {
			t = start;
			int step = index >= 0 ? 1 : -1;
			for (int i = 0; i != index; i += step) {
				do {
					t = t.plusDays(step);
				} while (!isValidDay(t));
			}
		} else {
			long n = (long) index * settings.getIncrements();
			switch (settings.getTimeInterval()) {
			case YEAR: t = start.plusYears(n); break;
			case QUARTER: t = start.plusMonths(3 * n); break;
			case MONTH: t = start.plusMonths(n); break;
			case WEEK: t = start.plusWeeks(n); break;
			case DAY: t = start.plusDays(n); break;
			case HOUR: t = start.plusHours(n); break;
			case MINUTE: t = start.plusMinutes(n); break;
			default: t = start.plusSeconds(n); break;
			}
		}
		return t.toEpochSecond(ZoneOffset.UTC);
	}

	/** @return the index of the point at the time, or -1 if the time is not a point */
	public int mapTime2Index(double time) {
		int index = floorIndex(time);
		return mapIndex2Time(index) == time ? index : -1;
	}

	/** @return the index of the last point at or before the time */
	private int floorIndex(double time) {
		LocalDateTime t = toDateTime(time);
		int inc = settings.getIncrements();
		long n;
		if (isWorkWeek()) {
			n = 0;
			int step = t.isBefore(start) ? -1 : 1;
			for (LocalDateTime d = start; step > 0 ? !d.plusDays(1).isAfter(t) : d.isAfter(t); ) {
				d = d.plusDays(step);
				if (isValidDay(d)) n += step;
			}
			return (int) n;
		}
		switch (settings.getTimeInterval()) {
		case YEAR: n = ChronoUnit.YEARS.between(start, t); break;
		case QUARTER: n = ChronoUnit.MONTHS.between(start, t) / 3; break;
		case MONTH: n = ChronoUnit.MONTHS.between(start, t); break;
		case WEEK: n = ChronoUnit.WEEKS.between(start, t); break;
		case DAY: n = ChronoUnit.DAYS.between(start, t); break;
		case HOUR: n = ChronoUnit.HOURS.between(start, t); break;
		case MINUTE: n = ChronoUnit.MINUTES.between(start, t); break;
		default: n = ChronoUnit.SECONDS.between(start, t); break;
		}
		n = Math.floorDiv(n, inc);
		// month lengths differ, so the estimate may be one off either way
		while (mapIndex2Time((int) n + 1) <= time) {
			n++;
		}
		while (mapIndex2Time((int) n) > time) {
			n--;
		}
		return (int) n;
	}

	/** @return whether the time is a point of the series */
	public boolean isValid(double time) {
		return mapIndex2Time(floorIndex(time)) == time;
	}

	private boolean isWorkWeek() {
		return settings.getTimeInterval() == TimeInterval.DAY && settings.getIncrements() == 1
				&& settings.getNumOfDaysPerWeek() < 7;
	}

	/** A day is valid when it lies within numOfDaysPerWeek days from the start day of week. */
	private boolean isValidDay(LocalDateTime t) {
		int day = t.getDayOfWeek().getValue() % 7;
		int offset = Math.floorMod(day - settings.getStartDayOfWeek().ordinal(), 7);
		return offset < settings.getNumOfDaysPerWeek();
	}

	private static LocalDateTime toDateTime(double seconds) {
		return LocalDateTime.ofEpochSecond((long) Math.floor(seconds), 0, ZoneOffset.UTC);
	}
}
