package com.qualara.math.matrix;

/**
 * A matrix of nRows x nCols numbers, read and written element by element.
 */
public interface RectMatrix {

	int getNRows();

	int getNCols();

	double getElem(int iRow, int iCol);

	void setElem(int iRow, int iCol, double value);
}
