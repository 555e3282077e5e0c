package com.qualara.ac.complexSampling.stratified;

/**
 * Sampling settings of one stratum: the sample is given by a count or by a ratio (subclasses),
 * and the stratum's record count may be known beforehand.
 */
public abstract class StratumSettings {

	/** Number of records of the stratum, or null when it is not given */
	private final Long recordCount;

	protected StratumSettings(final Long recordCount) {
		this.recordCount = recordCount;
	}

	/**
	 * @return the stratum's record count, or null when it is not given
	 */
	public Long getRecordCount() {
		return this.recordCount;
	}
}
