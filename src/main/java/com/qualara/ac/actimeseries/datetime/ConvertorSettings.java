package com.qualara.ac.actimeseries.datetime;

import java.util.ArrayList;
import java.util.List;

/**
 * How the points of a series are laid out in time: the interval and its increments, the valid days
 * of a week and hours of a day, and the ranges of cyclic periods. Built by {@link Builder}.
 */
public class ConvertorSettings {
	private TimeInterval timeInterval = TimeInterval.UNKNOWN;
	private int increments = 1;
	private int numOfDaysPerWeek = 7;
	private DayOfWeek startDayOfWeek = DayOfWeek.SUNDAY;
	private int numOfHoursPerDay = 24;
	private int startHourOfDay = 0;
	private int numOfValidPointsPerDay = 0;
	private List<CyclicValidRange> cyclicRangeList = new ArrayList<CyclicValidRange>();
	private int aggreLevel = 0;

	/** Builds the settings. */
	public static class Builder {
		private final ConvertorSettings settings = new ConvertorSettings();

		public Builder setTimeInterval(TimeInterval v) { settings.timeInterval = v; return this; }
		public Builder setIncrements(int v) { settings.increments = v; return this; }
		public Builder setNumOfDaysPerWeek(int v) { settings.numOfDaysPerWeek = v; return this; }
		public Builder setStartDayOfWeek(DayOfWeek v) { settings.startDayOfWeek = v; return this; }
		public Builder setNumOfHoursPerDay(int v) { settings.numOfHoursPerDay = v; return this; }
		public Builder setStartHourOfDay(int v) { settings.startHourOfDay = v; return this; }
		public Builder setNumOfValidPointsPerDay(int v) { settings.numOfValidPointsPerDay = v; return this; }
		public Builder setCyclicRangeList(List<CyclicValidRange> v) { settings.cyclicRangeList = v; return this; }
		public Builder setAggreLevel(int v) { settings.aggreLevel = v; return this; }

		public ConvertorSettings getSettings() {
			return settings;
		}
	}

	public TimeInterval getTimeInterval() { return timeInterval; }
	public int getIncrements() { return increments; }
	public int getNumOfDaysPerWeek() { return numOfDaysPerWeek; }
	public DayOfWeek getStartDayOfWeek() { return startDayOfWeek; }
	public int getNumOfHoursPerDay() { return numOfHoursPerDay; }
	public int getStartHourOfDay() { return startHourOfDay; }
	public int getNumOfValidPointsPerDay() { return numOfValidPointsPerDay; }
	public List<CyclicValidRange> getCyclicRangeList() { return cyclicRangeList; }
	/** @return the number of innermost cyclic levels aggregated away */
	public int getAggreLevel() { return aggreLevel; }

	/** @return the number of cyclic levels */
	public int getRemainedCyclics() {
		return cyclicRangeList.size();
	}
}
