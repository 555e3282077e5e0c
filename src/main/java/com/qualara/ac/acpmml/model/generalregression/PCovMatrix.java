package com.qualara.ac.acpmml.model.generalregression;

/**
 * The PMML PCovMatrix: the covariance matrix of the parameter estimates.
 */
public class PCovMatrix {
	private final double[][] values;

	public PCovMatrix(int size) {
		values = new double[size][size];
	}

	/** Sets a cell and its mirror. */
	public void set(int row, int col, double value) {
		values[row][col] = value;
		values[col][row] = value;
	}

	/**
	 * @param indexes parameter indexes of the sparse vector x
	 * @param x values of x
	 * @return x' V x
	 */
	public double computeVSV(int[] indexes, double[] x) {
		double result = 0.0;
		for (int i = 0; i < indexes.length; i++) {
			for (int j = 0; j < indexes.length; j++) {
				result += x[i] * values[indexes[i]][indexes[j]] * x[j];
			}
		}
		return result;
	}
}
