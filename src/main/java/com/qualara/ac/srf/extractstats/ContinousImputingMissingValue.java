/*
 * Keeps the mean and median of a continuous field beside the parent's field name. StatsInfo fills
 * both from a StatXML Field element, where the median comes only from its 50 percent Percentile
 * and may stay null.
 */
package com.qualara.ac.srf.extractstats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A continuous field's missing values are replaced by its median, or by its mean when the median is
 * not known.
 */
public class ContinousImputingMissingValue extends AbstractImputingMissingValue {

	private Double mean;
	private Double median;

	public Double getMean() {
		return mean;
	}

	public void setMean(Double mean) {
		this.mean = mean;
	}

	public Double getMedian() {
		return median;
	}

	public void setMedian(Double median) {
		this.median = median;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		SRFStatisticsCollectionUtils.writeConvertedString(mean, dataOutput);
		SRFStatisticsCollectionUtils.writeConvertedString(median, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// Read in the order written: name, mean, median; since both are doubles, swapping the two
		// reads would exchange the values without any error.
		mean = SRFStatisticsCollectionUtils.readStringDouble(dataInput);
		median = SRFStatisticsCollectionUtils.readStringDouble(dataInput);
		return this;
	}
}
