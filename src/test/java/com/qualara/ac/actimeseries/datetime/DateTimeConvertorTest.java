/*
 * Checks how a DateTimeConvertor from the factory maps between point indexes and times in epoch
 * seconds, given a start, an end and interval settings. It covers day, week, month, quarter and
 * hour steps, and a five-day working week. Every time is taken at UTC midnight, so each expected
 * value is an exact count of seconds.
 */
package com.qualara.ac.actimeseries.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class DateTimeConvertorTest {

	/**
	 * Gives midnight UTC of the date in epoch seconds, the unit the convertor works in.
	 */
	private static double seconds(int year, int month, int day) {
		return LocalDate.of(year, month, day).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
	}

	private static DateTimeConvertor convertor(TimeInterval interval, int increments, double start, double end) {
		return DateTimeConvertorFactory.create(start, end,
				new ConvertorSettings.Builder().setTimeInterval(interval).setIncrements(increments).getSettings());
	}

	@Test
	void stepsByDayWeekMonthAndQuarter() {
		// Starting on January 31 of a leap year tests month steps through short months.
		double start = seconds(2024, 1, 31);
		DateTimeConvertor day = convertor(TimeInterval.DAY, 1, start, seconds(2024, 3, 1));
		// 29 days after January 31 is February 29, and January 31 through March 1 inclusive is 31
		// points.
		assertEquals(seconds(2024, 2, 29), day.mapIndex2Time(29));
		assertEquals(31, day.getNumOfPoints());

		DateTimeConvertor week = convertor(TimeInterval.WEEK, 2, start, seconds(2024, 3, 1));
		// With two-week increments, index 2 is 28 days on, February 28; only Jan 31, Feb 14 and
		// Feb 28 fit before March 1.
		assertEquals(seconds(2024, 2, 28), week.mapIndex2Time(2));
		assertEquals(3, week.getNumOfPoints());

		DateTimeConvertor month = convertor(TimeInterval.MONTH, 1, start, seconds(2024, 12, 31));
		// Month steps keep the end-of-month anchor: index 1 is February 29 and index -1 is the
		// December 31 before the start.
		assertEquals(seconds(2024, 2, 29), month.mapIndex2Time(1));
		assertEquals(seconds(2023, 12, 31), month.mapIndex2Time(-1));
		assertEquals(1, month.mapTime2Index(seconds(2024, 2, 29)));
		// A time that falls between grid points maps to -1.
		assertEquals(-1, month.mapTime2Index(seconds(2024, 3, 15)));
		assertEquals(12, month.getNumOfPoints());

		DateTimeConvertor quarter = convertor(TimeInterval.QUARTER, 1, seconds(2024, 1, 1), seconds(2024, 12, 31));
		// Quarter steps are three months long, so index 3 is October 1 and July 1 is index 2.
		assertEquals(seconds(2024, 10, 1), quarter.mapIndex2Time(3));
		assertEquals(2, quarter.mapTime2Index(seconds(2024, 7, 1)));
		assertEquals(4, quarter.getNumOfPoints());
	}

	@Test
	void dayIntervalSkipsDaysOutsideTheWeek() {
		ConvertorSettings settings = new ConvertorSettings.Builder().setTimeInterval(TimeInterval.DAY).setIncrements(1)
				.setNumOfDaysPerWeek(5).setStartDayOfWeek(DayOfWeek.MONDAY).getSettings();
		// 2024-01-05 is a Friday
		DateTimeConvertor workdays = DateTimeConvertorFactory.create(seconds(2024, 1, 5), seconds(2024, 1, 12), settings);
		// With five days a week from Monday, the point after Friday the 5th is Monday the 8th and
		// January 9 is index 2; the points are Jan 5, 8, 9, 10, 11 and 12.
		assertEquals(seconds(2024, 1, 8), workdays.mapIndex2Time(1));
		assertEquals(6, workdays.getNumOfPoints());
		assertEquals(2, workdays.mapTime2Index(seconds(2024, 1, 9)));
	}

	@Test
	void hourIntervalRunsThroughEveryHourOfTheDay() {
		ConvertorSettings settings = new ConvertorSettings.Builder().setTimeInterval(TimeInterval.HOUR).setIncrements(1)
				.setNumOfHoursPerDay(8).getSettings();
		DateTimeConvertor hours = DateTimeConvertorFactory.create(seconds(2024, 1, 1), seconds(2024, 1, 3), settings);
		// Even with eight hours per day set, index 24 lands exactly one day on and the period is
		// 24.
		assertEquals(seconds(2024, 1, 2), hours.mapIndex2Time(24));
		assertEquals(24, hours.getPeriod());
	}
}
