package com.qualara.ac.tcm.score.mr;

/**
 * The map/reduce jobs of the TCM scoring, in the order they run: re-estimation of the models,
 * the forecast steps, the fit or the output of the forecasts, and UNKNOWN once all are done.
 */
public enum MRJobType {
	UNKNOWN("unknown"), RE_ESTIMATE("re-estimate"), FORECAST("forecast"), FIT("fit"), OUTPUT("output");

	private final String name;

	private MRJobType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
