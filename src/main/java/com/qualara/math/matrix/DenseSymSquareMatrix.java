package com.qualara.math.matrix;

/**
 * A symmetric square matrix held in full, both triangles stored.
 */
public class DenseSymSquareMatrix {

	private final int nRows;
	private final double[] matrix;

	public DenseSymSquareMatrix(int nRows) {
		this.nRows = nRows;
		this.matrix = new double[nRows * nRows];
	}

	/**
	 * Sets one element only; callers mirror it to keep the matrix symmetric.
	 */
	public void setElem(int iRow, int iCol, double value) {
		matrix[iRow * nRows + iCol] = value;
	}
}
