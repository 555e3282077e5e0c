package com.qualara.ac.svm.settings;

import com.qualara.ac.acregres.RegSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a linear SVM run, read by {@link SVMSettingParser}.
 */
public class SVMSettings {

	/** design columns above which the cases are kept as records instead of coded rows */
	static final int LARGE_P = 1000;

	private RegSettings regSettings = new RegSettings();
	private List<Integer> inputs = new ArrayList<Integer>();
	private int numberOfColumns = 0;
	private double penalty = 1.0;
	private double epsilon = 0.1;
	private int maxIterations = 1000;
	private double convergenceTolerance = 1e-4;

	/**
	 * @return the indexes of the target and of the frequency and regression weights
	 */
	public RegSettings getRegSettings() {
		return regSettings;
	}

	/**
	 * @return the variable list indexes of the predictors
	 */
	public List<Integer> getInputs() {
		return inputs;
	}

	void setInputs(List<Integer> inputs) {
		this.inputs = inputs;
	}

	/**
	 * @return the number of design columns: one a continuous predictor, one a category of a
	 *         categorical one
	 */
	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	public void setNumberOfColumns(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}

	/**
	 * @return whether there are so many design columns that the cases are kept as records
	 */
	public boolean isLargeP() {
		return numberOfColumns > LARGE_P;
	}

	public double getPenalty() {
		return penalty;
	}

	void setPenalty(double penalty) {
		this.penalty = penalty;
	}

	public double getEpsilon() {
		return epsilon;
	}

	void setEpsilon(double epsilon) {
		this.epsilon = epsilon;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public double getConvergenceTolerance() {
		return convergenceTolerance;
	}

	void setConvergenceTolerance(double convergenceTolerance) {
		this.convergenceTolerance = convergenceTolerance;
	}
}
