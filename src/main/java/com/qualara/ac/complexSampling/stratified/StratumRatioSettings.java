package com.qualara.ac.complexSampling.stratified;

/**
 * A stratum whose records (units of the frequency field) are each sampled with a given ratio.
 */
public class StratumRatioSettings extends StratumSettings {

	private final double samplingRatio;

	public StratumRatioSettings(final Double samplingRatio, final Long recordCount) {
		super(recordCount);
		this.samplingRatio = samplingRatio;
	}

	public double getSamplingRatio() {
		return this.samplingRatio;
	}

	@Override
	public String toString() {
		return "samplingRatio=" + this.samplingRatio + ", recordCount=" + getRecordCount();
	}
}
