package com.qualara.ac.srf.extractstats.saxhelper;

/**
 * One bin of the equal frequency binning of a continuous field: values above the left margin up to
 * and including the right margin.
 */
public class DiscretizeBin {

	private final double leftMargin;
	private final double rightMargin;

	public DiscretizeBin(double leftMargin, double rightMargin) {
		this.leftMargin = leftMargin;
		this.rightMargin = rightMargin;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public double getRightMargin() {
		return rightMargin;
	}
}
