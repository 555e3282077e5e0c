package com.qualara.ac.acpmml.record;

/**
 * Which treatments an {@link EncodedRecord} applies: missing values replaced by each field's
 * missing value replacement, and outliers and factor missing flags kept for the model.
 */
public class MissingOutlierHandler {
	private boolean handleMissing = false;
	private boolean handleOutlier = false;
	private boolean handleFactorMissing = false;

	public MissingOutlierHandler setHandleMissing(boolean handleMissing) {
		this.handleMissing = handleMissing;
		return this;
	}

	public MissingOutlierHandler setHandleOutlier(boolean handleOutlier) {
		this.handleOutlier = handleOutlier;
		return this;
	}

	public MissingOutlierHandler setHandleFactorMissing(boolean handleFactorMissing) {
		this.handleFactorMissing = handleFactorMissing;
		return this;
	}

	public boolean isHandleMissing() { return handleMissing; }
	public boolean isHandleOutlier() { return handleOutlier; }
	public boolean isHandleFactorMissing() { return handleFactorMissing; }
}
