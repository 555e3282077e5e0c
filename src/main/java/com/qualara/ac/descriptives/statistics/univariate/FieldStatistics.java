/*
 * Gathers, for one field, the derived results of its continuous or categorical statistics,
 * together with its variable and the MRFieldStatistics they came from. It only stores what the
 * setters give it, and each getter returns null until its setter has run.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;

/**
 * The results of the statistics of one field, derived from its {@link MRFieldStatistics}.
 */
public class FieldStatistics {

	private MRFieldStatistics mrFieldStat;
	private DEVariable var;
	private CountStat scaCountStat;
	private ScaUniStat scaUniStat;
	private ScaOrdStat scaOrdStat;
	private CountStat catCountStat;
	private CatUniStat catUniStat;
	private ScaByIDExtremeOutliers extremeOutliers;

	public MRFieldStatistics getMrFieldStat() {
		return mrFieldStat;
	}

	public void setMrFieldStat(MRFieldStatistics mrFieldStat) {
		this.mrFieldStat = mrFieldStat;
	}

	public DEVariable getVar() {
		return var;
	}

	public void setVar(DEVariable var) {
		this.var = var;
	}

	/**
	 * @return the counts of the continuous statistics, else of the categorical ones
	 */
	public CountStat getCountStat() {
		// The continuous counts win when both are set, and with neither set the result is null.
		// Example: a field where only setCatCountStat was called returns those categorical counts.
		return scaCountStat != null ? scaCountStat : catCountStat;
	}

	public void setScaCountStat(CountStat scaCountStat) {
		this.scaCountStat = scaCountStat;
	}

	public ScaUniStat getScaUniStat() {
		return scaUniStat;
	}

	public void setScaUniStat(ScaUniStat scaUniStat) {
		this.scaUniStat = scaUniStat;
	}

	public ScaOrdStat getScaOrdStat() {
		return scaOrdStat;
	}

	public void setScaOrdStat(ScaOrdStat scaOrdStat) {
		this.scaOrdStat = scaOrdStat;
	}

	/**
	 * Read back only through getCountStat, and only while no continuous counts are set.
	 */
	public void setCatCountStat(CountStat catCountStat) {
		this.catCountStat = catCountStat;
	}

	public CatUniStat getCatUniStat() {
		return catUniStat;
	}

	public void setCatUniStat(CatUniStat catUniStat) {
		this.catUniStat = catUniStat;
	}

	public ScaByIDExtremeOutliers getExtremeOutliers() {
		return extremeOutliers;
	}

	public void setExtremeOutliers(ScaByIDExtremeOutliers extremeOutliers) {
		this.extremeOutliers = extremeOutliers;
	}
}
