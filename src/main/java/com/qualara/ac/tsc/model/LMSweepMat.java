package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;

/**
 * A cross product matrix for least squares, reduced with the sweep operator. Rows are numbered
 * from 1: the regressors first, the response last. Sweeping all regressor rows leaves the
 * regression coefficients in the last column, the residual sum of squares in the last diagonal
 * element, and minus the inverse cross products of the regressors on their diagonal.
 */
@FromCppClass("LMSweepMat")
public class LMSweepMat {
	private static final double TOLERANCE = 1e-10;

	private int fNRows;
	private double[][] fMat;
	private double[] fOrgDiag;
	private boolean[] fSwept;

	/**
	 * @param ind whether the model has an intercept; without it the first (constant) row and
	 *            column of the cross products are left out
	 * @param coVect the number of rows of the cross product matrix, then its lower triangle packed
	 *            row by row, constant row first and response row last
	 */
	public LMSweepMat(boolean ind, double[] coVect) {
		int n = (int) coVect[0];
		int skip = ind ? 0 : 1;
		fNRows = n - skip;
		fMat = new double[fNRows][fNRows];
		fOrgDiag = new double[fNRows];
		fSwept = new boolean[fNRows];
		int p = 1;
		for (int r = 0; r < n; r++) {
			for (int c = 0; c <= r; c++, p++) {
				if (r >= skip && c >= skip) {
					fMat[r - skip][c - skip] = coVect[p];
					fMat[c - skip][r - skip] = coVect[p];
				}
			}
		}
		for (int i = 0; i < fNRows; i++) {
			fOrgDiag[i] = fMat[i][i];
		}
	}

	public int NRows() {
		return fNRows;
	}

	/**
	 * Sweeps row pivot (from 1). A row whose diagonal element is not above the tolerance relative
	 * to its first value is redundant and stays unswept.
	 */
	public void DoSweep(int pivot) {
		int k = pivot - 1;
		double d = fMat[k][k];
		if (fSwept[k] || Math.abs(d) <= TOLERANCE * Math.abs(fOrgDiag[k]) || d == 0.0) {
			return;
		}
		for (int i = 0; i < fNRows; i++) {
			if (i == k) {
				continue;
			}
			for (int j = 0; j < fNRows; j++) {
				if (j != k) {
					fMat[i][j] -= fMat[i][k] * fMat[k][j] / d;
				}
			}
		}
		for (int i = 0; i < fNRows; i++) {
			if (i != k) {
				fMat[i][k] /= d;
				fMat[k][i] = fMat[i][k];
			}
		}
		fMat[k][k] = -1.0 / d;
		fSwept[k] = true;
	}

	public boolean Swept(int pivot) {
		return fSwept[pivot - 1];
	}

	public double DiagonalElement(int row) {
		return fMat[row - 1][row - 1];
	}

	/**
	 * @return the number of swept (non-redundant) rows
	 */
	public int NonRedundant() {
		int count = 0;
		for (boolean swept : fSwept) {
			if (swept) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes the coefficient of regressor row r (from 1) to coef[r-1+offset]; an unswept row
	 * gets 0.
	 */
	public void ExtractCoef(double[] coef, int offset) {
		int last = fNRows - 1;
		for (int k = 0; k < last; k++) {
			coef[k + offset] = fSwept[k] ? fMat[k][last] : 0.0;
		}
	}
}
