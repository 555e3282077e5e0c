package com.qualara.math.matrix;

/**
 * A rectangular matrix held in full, row by row.
 */
public class DenseRectMatrix implements RectMatrix {

	private final int nRows;
	private final int nCols;
	private final double[] matrix;

	/**
	 * @param nRows number of rows
	 * @param nCols number of columns; all elements start at 0
	 */
	public DenseRectMatrix(int nRows, int nCols) {
		this.nRows = nRows;
		this.nCols = nCols;
		this.matrix = new double[nRows * nCols];
	}

	@Override
	public int getNRows() {
		return nRows;
	}

	@Override
	public int getNCols() {
		return nCols;
	}

	@Override
	public double getElem(int iRow, int iCol) {
		return matrix[iRow * nCols + iCol];
	}

	@Override
	public void setElem(int iRow, int iCol, double value) {
		matrix[iRow * nCols + iCol] = value;
	}

	/**
	 * @return the dot product of columns iCol1 and iCol2
	 */
	public double dotProductCol(int iCol1, int iCol2) {
		double sum = 0.0;
		for (int i = 0; i < nRows; i++) {
			sum += matrix[i * nCols + iCol1] * matrix[i * nCols + iCol2];
		}
		return sum;
	}

	/**
	 * @return the dot product of column iCol with the vector, which has one entry per row
	 */
	public double dotProductColVector(int iCol, double[] vector) {
		double sum = 0.0;
		for (int i = 0; i < nRows; i++) {
			sum += matrix[i * nCols + iCol] * vector[i];
		}
		return sum;
	}
}
