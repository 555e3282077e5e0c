package com.qualara.ac.complexSampling.stratified;

/**
 * A stratum from which an exact number of records (units of the frequency field) is sampled.
 */
public class StratumCountSettings extends StratumSettings {

	private final long samplingCount;

	public StratumCountSettings(final Long samplingCount, final Long recordCount) {
		super(recordCount);
		this.samplingCount = samplingCount;
	}

	public long getSamplingCount() {
		return this.samplingCount;
	}

	@Override
	public String toString() {
		return "samplingCount=" + this.samplingCount + ", recordCount=" + getRecordCount();
	}
}
