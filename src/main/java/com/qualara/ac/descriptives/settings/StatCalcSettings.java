/*
 * Reads which statistics a run computes and their limits from the parameters. Each flag falls back
 * to the same default its field starts with, so an unparsed instance and one parsed from empty
 * parameters agree. The nested OrdStatSettings parses and checks the order statistic settings.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Which statistics are computed and their limits.
 */
public class StatCalcSettings {

	private boolean computeSummaryStats = true;
	private boolean computeDistSummaryForString = true;
	private int maxNOfDistinctStrings = 1000;
	private boolean computeBivariateStats = true;
	private boolean identifyExtremeOutliers = true;
	private int maxNumOfOutliers = 10;
	/**
	 * One instance for the object's life: parseParameters fills it in place, so a reference got
	 * from getOrdStatSettings before a parse sees the new values.
	 */
	private OrdStatSettings ordStatSettings = new OrdStatSettings();

	public void parseParameters(Parameters params) {
		computeSummaryStats = DESettings.getBool(params, "computeSummaryStats", true);
		computeDistSummaryForString = DESettings.getBool(params, "computeDistSummaryForString", true);
		maxNOfDistinctStrings = DESettings.getInt(params, "maxNOfDistinctStrings", 1000);
		computeBivariateStats = DESettings.getBool(params, "computeBivariateStats", true);
		identifyExtremeOutliers = DESettings.getBool(params, "identifyExtremeOutliers", true);
		maxNumOfOutliers = DESettings.getInt(params, "maxNumOfOutliers", 10);
		// May throw ACException for an unknown accuracy level or a custom percentile outside 0 to
		// 100; the flags above are already set by then.
		ordStatSettings.parseParameters(params);
	}

	public boolean isComputeSummaryStats() {
		return computeSummaryStats;
	}

	public boolean isComputeDistSummaryForString() {
		return computeDistSummaryForString;
	}

	public int getMaxNOfDistinctStrings() {
		return maxNOfDistinctStrings;
	}

	public boolean isComputeBivariateStats() {
		return computeBivariateStats;
	}

	public boolean isIdentifyExtremeOutliers() {
		return identifyExtremeOutliers;
	}

	public int getMaxNumOfOutliers() {
		return maxNumOfOutliers;
	}

	public OrdStatSettings getOrdStatSettings() {
		return ordStatSettings;
	}
}
