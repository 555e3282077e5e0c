package com.qualara.ac.actimeseries.meta;

/**
 * One series: its id and its values in time order, NaN for a missing value.
 */
public class FieldRecord {

	private final FieldID fieldID;
	private final double[] seriesData;

	public FieldRecord(FieldID fieldID, double[] seriesData) {
		this.fieldID = fieldID;
		this.seriesData = seriesData;
	}

	public FieldID getFieldID() {
		return fieldID;
	}

	public double[] getSeriesData() {
		return seriesData;
	}
}
