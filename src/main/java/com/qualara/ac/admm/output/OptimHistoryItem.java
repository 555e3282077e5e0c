/*
 * Records one outer iteration's state as a snapshot for the exported result. The exporter takes
 * the last item as the final result and, when asked, writes every item with its rho.
 */
package com.qualara.ac.admm.output;

/**
 * The state after one outer ADMM iteration, with the number of records that the objective covers.
 */
public class OptimHistoryItem {

	private final double[] globalParams;
	private final double objFun;
	private final double penFun;
	private final double[] paramAverage;
	private final double[] lagrMultiplierAverage;
	private final double rho;
	private final double numRecords;

	public OptimHistoryItem(double[] globalParams, double objFun, double penFun, double[] paramAverage,
			double[] lagrMultiplierAverage, double rho, double numRecords) {
		// Copied so that later changes to the caller's global parameters leave this snapshot as it
		// was; the two average arrays are kept by reference.
		this.globalParams = globalParams.clone();
		this.objFun = objFun;
		this.penFun = penFun;
		this.paramAverage = paramAverage;
		this.lagrMultiplierAverage = lagrMultiplierAverage;
		this.rho = rho;
		this.numRecords = numRecords;
	}

	public double[] getGlobalParams() {
		return globalParams;
	}

	public double getObjFun() {
		return objFun;
	}

	public double getPenFun() {
		return penFun;
	}

	public double[] getParamAverage() {
		return paramAverage;
	}

	public double[] getLagrMultiplierAverage() {
		return lagrMultiplierAverage;
	}

	public double getRho() {
		return rho;
	}

	public double getNumRecords() {
		return numRecords;
	}
}
