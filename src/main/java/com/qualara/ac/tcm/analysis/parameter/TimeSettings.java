/*
 * Holds the time window settings for an analysis in two parallel forms: single Long timestamps,
 * and Integer lists for the non-standard range and furthest point. A flag marks which form is in
 * use, and a date-time converter is carried alongside. The class only stores values through plain
 * accessors; it never checks that start precedes end or that the fields matching the flag are set.
 */
package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;

import java.util.List;

public class TimeSettings {

	//standard timestamp range
	protected Long stdStartTime;
	protected Long stdEndTime;
	
	//non-standard timestamp range
	protected List<Integer> nonStdStartTime;
	protected List<Integer> nonStdEndTime;
	
	/**
	 * Defaults to false, so until setStdTime(true) is called the Integer-list fields are the ones
	 * flagged as in use.
	 */
	protected boolean isStdTime = false;
	
	//standard furthest timestamp
	protected Long stdFurthestTime;
	
	//non-standard furthest timestamp
	protected List<Integer> nonStdFurthestTime;
	
	/**
	 * Only stored and handed back here; no conversion is done inside this class.
	 */
	protected DateTimeConvertor dateTimeConvertor;

	public Long getStdStartTime() {
		return stdStartTime;
	}

	public void setStdStartTime(Long stdStartTime) {
		this.stdStartTime = stdStartTime;
	}

	public Long getStdEndTime() {
		return stdEndTime;
	}

	public void setStdEndTime(Long stdEndTime) {
		this.stdEndTime = stdEndTime;
	}

	public List<Integer> getNonStdStartTime() {
		return nonStdStartTime;
	}

	/**
	 * The caller's list reference is kept as is, so later changes to that list show through
	 * getNonStdStartTime.
	 */
	public void setNonStdStartTime(List<Integer> nonStdStartTime) {
		this.nonStdStartTime = nonStdStartTime;
	}

	public List<Integer> getNonStdEndTime() {
		return nonStdEndTime;
	}

	public void setNonStdEndTime(List<Integer> nonStdEndTime) {
		this.nonStdEndTime = nonStdEndTime;
	}

	public boolean isStdTime() {
		return isStdTime;
	}

	public void setStdTime(boolean isStdTime) {
		this.isStdTime = isStdTime;
	}

	public Long getStdFurthestTime() {
		return stdFurthestTime;
	}

	public void setStdFurthestTime(Long stdFurthestTime) {
		this.stdFurthestTime = stdFurthestTime;
	}

	public List<Integer> getNonStdFurthestTime() {
		return nonStdFurthestTime;
	}

	public void setNonStdFurthestTime(List<Integer> nonStdFurthestTime) {
		this.nonStdFurthestTime = nonStdFurthestTime;
	}

	public DateTimeConvertor getDateTimeConvertor() {
		return dateTimeConvertor;
	}

	public void setDateTimeConvertor(DateTimeConvertor dateTimeConvertor) {
		this.dateTimeConvertor = dateTimeConvertor;
	}
	
}
