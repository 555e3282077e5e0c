package com.qualara.math.matrix;

import java.util.Arrays;

import com.qualara.math.statistics.CCBitSet;

/**
 * A symmetric matrix held as its packed lower triangle, row by row: element (i, j) with j <= i
 * is at i(i+1)/2 + j.
 * <p>
 * The sweep operator follows this convention: sweeping pivot k of A gives -1/a_kk on the pivot,
 * a_ik/a_kk in its row and column, and a_ij - a_ik a_kj / a_kk elsewhere. Sweeping the predictor
 * pivots of a cross-product matrix [X'X X'y; y'X y'y] leaves -(X'X)^-1 in the swept block, the
 * regression coefficients in the last row and the residual sum of squares in its corner.
 */
public class DenseSymMatrix {

	private int nRows;
	private double[] matrix;

	public DenseSymMatrix() {
		this(0);
	}

	/**
	 * @param nRows number of rows and columns; all elements start at 0
	 */
	public DenseSymMatrix(int nRows) {
		resize(nRows);
	}

	public int getNRows() {
		return nRows;
	}

	/**
	 * @return the packed lower triangle itself, so changes to it change this matrix
	 */
	public double[] getMatrix() {
		return matrix;
	}

	/**
	 * Sets the size; all elements become 0.
	 */
	public void resize(int nRows) {
		this.nRows = nRows;
		this.matrix = new double[nRows * (nRows + 1) / 2];
	}

	public double getElem(int iRow, int iCol) {
		return matrix[index(iRow, iCol)];
	}

	/**
	 * Sets (iRow, iCol) and so (iCol, iRow).
	 */
	public void setElem(int iRow, int iCol, double value) {
		matrix[index(iRow, iCol)] = value;
	}

	/**
	 * @return a new array with the diagonal elements
	 */
	public double[] getDiagonal() {
		double[] diag = new double[nRows];
		for (int i = 0; i < nRows; i++) {
			diag[i] = matrix[index(i, i)];
		}
		return diag;
	}

	/**
	 * Copies the full row iRow into row, which has at least nRows entries.
	 */
	public void getRow(int iRow, double[] row) {
		for (int j = 0; j < nRows; j++) {
			row[j] = matrix[index(iRow, j)];
		}
	}

	/**
	 * Makes target a copy of this matrix, resizing it when needed.
	 */
	public void copyTo(DenseSymMatrix target) {
		if (target.nRows != nRows) {
			target.resize(nRows);
		}
		System.arraycopy(matrix, 0, target.matrix, 0, matrix.length);
	}

	public void addConstToDiagonal(double value) {
		for (int i = 0; i < nRows; i++) {
			matrix[index(i, i)] += value;
		}
	}

	public void changeSign() {
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = -matrix[i];
		}
	}

	/**
	 * This matrix becomes a * x + this.
	 * 
	 * @return false, with no change, when the sizes differ
	 */
	public boolean computeAXpY(double a, DenseSymMatrix x) {
		if (x.nRows != nRows) {
			return false;
		}
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] += a * x.matrix[i];
		}
		return true;
	}

	/**
	 * Adds weight * row row' (a weighted cross-product).
	 * 
	 * @return false, with no change, when row has fewer than nRows entries
	 */
	public boolean updateXX(double[] row, double weight) {
		if (row.length < nRows) {
			return false;
		}
		int k = 0;
		for (int i = 0; i < nRows; i++) {
			double wx = weight * row[i];
			for (int j = 0; j <= i; j++) {
				matrix[k++] += wx * row[j];
			}
		}
		return true;
	}

	/**
	 * Adds weight * v v' for the sparse row v that holds values[a] at column indices[a], for a
	 * below count; the indices must differ from each other.
	 * 
	 * @return false, with no change, when an index is outside the matrix
	 */
	public boolean updateXXSparse(int count, int[] indices, double[] values, double weight) {
		for (int a = 0; a < count; a++) {
			if (indices[a] < 0 || indices[a] >= nRows) {
				return false;
			}
		}
		for (int a = 0; a < count; a++) {
			double wx = weight * values[a];
			for (int b = 0; b <= a; b++) {
				matrix[index(indices[a], indices[b])] += wx * values[b];
			}
		}
		return true;
	}

	/**
	 * Sweeps pivot k, or with reverse undoes an earlier sweep of it.
	 * <p>
	 * A pivot is swept only when its current value exceeds tol * diag[k] and diag[k] is positive;
	 * otherwise it is redundant and left as it is. redun records the outcome: true for a swept
	 * pivot, false for a redundant or unswept one.
	 * 
	 * @param diag the diagonal before any sweep, the scale of the tolerance
	 * @return true when the pivot was swept (or unswept)
	 */
	public boolean sweep(int k, double tol, double[] diag, CCBitSet redun, boolean reverse) {
		double pivot = matrix[index(k, k)];
		if (reverse) {
			if (!redun.isIn(k) || pivot == 0.0) {
				return false;
			}
		} else if (!(diag[k] > 0 && pivot > tol * diag[k])) {
			redun.set(k, false);
			return false;
		}
		for (int i = 0; i < nRows; i++) {
			if (i == k) {
				continue;
			}
			double aik = matrix[index(i, k)];
			if (aik == 0.0) {
				continue;
			}
			double factor = aik / pivot;
			for (int j = 0; j <= i; j++) {
				if (j != k) {
					matrix[index(i, j)] -= factor * matrix[index(j, k)];
				}
			}
		}
		double sign = reverse ? -1.0 : 1.0;
		for (int i = 0; i < nRows; i++) {
			if (i != k) {
				matrix[index(i, k)] = sign * matrix[index(i, k)] / pivot;
			}
		}
		matrix[index(k, k)] = -1.0 / pivot;
		redun.set(k, !reverse);
		return true;
	}

	/**
	 * Sweeps pivots 0 .. nPivots-1 in turn (see sweep).
	 * 
	 * @param sumOfLogs if not null, its first entry receives the sum of the logarithms of the
	 *            swept pivots, the log-determinant of the non-redundant block
	 * @param stopOnRedundant stop and return false at the first redundant pivot
	 * @param diag the tolerance scale per pivot; null uses this matrix's diagonal before the
	 *            sweeps
	 * @return false when nPivots exceeds the size, or on a redundant pivot with stopOnRedundant
	 */
	public boolean sweepOnMany(int nPivots, double tol, boolean reverse, CCBitSet redun,
			double[] sumOfLogs, boolean stopOnRedundant, double[] diag) {
		if (nPivots > nRows) {
			return false;
		}
		double[] scale = diag != null ? diag : getDiagonal();
		if (sumOfLogs != null) {
			sumOfLogs[0] = 0.0;
		}
		for (int k = 0; k < nPivots; k++) {
			double pivot = matrix[index(k, k)];
			if (sweep(k, tol, scale, redun, reverse)) {
				if (sumOfLogs != null) {
					sumOfLogs[0] += Math.log(Math.abs(pivot));
				}
			} else if (stopOnRedundant) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the rows and columns of the pivots that redun does not mark as swept to 0.
	 */
	public void zeroOutRedundant(CCBitSet redun) {
		for (int i = 0; i < nRows; i++) {
			if (!redun.get(i)) {
				for (int j = 0; j < nRows; j++) {
					matrix[index(i, j)] = 0.0;
				}
			}
		}
	}

	/**
	 * @return a new matrix with all rows and columns but the last one
	 */
	public DenseSymMatrix extractFirstNRows() {
		DenseSymMatrix result = new DenseSymMatrix(Math.max(nRows - 1, 0));
		System.arraycopy(matrix, 0, result.matrix, 0, result.matrix.length);
		return result;
	}

	/**
	 * @return count elements of the last row, from column start on
	 */
	public double[] extractPartOfLastRow(int start, int count) {
		double[] part = new double[count];
		System.arraycopy(matrix, index(nRows - 1, start), part, 0, count);
		return part;
	}

	/**
	 * Replaces this matrix by its Cholesky factor L (A = L L'), held in the lower triangle.
	 * <p>
	 * A pivot that is not above tol times the original diagonal element counts as singular; it
	 * is set to minPivot and the factorization goes on, unless stopOnSingular is set.
	 * 
	 * @param minDiag if not null, its first entry receives the smallest pivot met, relative to the
	 *            original diagonal element
	 * @return false when stopped on a singular pivot
	 */
	public boolean lTChol(double tol, double minPivot, double[] minDiag, boolean stopOnSingular) {
		double smallest = Double.POSITIVE_INFINITY;
		for (int j = 0; j < nRows; j++) {
			double original = matrix[index(j, j)];
			double d = original;
			for (int k = 0; k < j; k++) {
				double ljk = matrix[index(j, k)];
				d -= ljk * ljk;
			}
			double relative = original != 0.0 ? d / Math.abs(original) : d;
			smallest = Math.min(smallest, relative);
			if (!(relative > tol)) {
				if (stopOnSingular) {
					if (minDiag != null) {
						minDiag[0] = smallest;
					}
					return false;
				}
				d = minPivot;
			}
			double ljj = Math.sqrt(d);
			matrix[index(j, j)] = ljj;
			for (int i = j + 1; i < nRows; i++) {
				double s = matrix[index(i, j)];
				for (int k = 0; k < j; k++) {
					s -= matrix[index(i, k)] * matrix[index(j, k)];
				}
				matrix[index(i, j)] = s / ljj;
			}
		}
		if (minDiag != null) {
			minDiag[0] = smallest;
		}
		return true;
	}

	/**
	 * Solves L L' x = b by forward and back substitution, with L from lTChol.
	 * 
	 * @return false when b or x has fewer than nRows entries
	 */
	public boolean lTSubstitute(double[] b, double[] x) {
		if (b.length < nRows || x.length < nRows) {
			return false;
		}
		double[] y = new double[nRows];
		for (int i = 0; i < nRows; i++) {
			double s = b[i];
			for (int k = 0; k < i; k++) {
				s -= matrix[index(i, k)] * y[k];
			}
			y[i] = s / matrix[index(i, i)];
		}
		for (int i = nRows - 1; i >= 0; i--) {
			double s = y[i];
			for (int k = i + 1; k < nRows; k++) {
				s -= matrix[index(k, i)] * x[k];
			}
			x[i] = s / matrix[index(i, i)];
		}
		return true;
	}

	@Override
	public String toString() {
		return "DenseSymMatrix [nRows=" + nRows + ", matrix=" + Arrays.toString(matrix) + "]";
	}

	private static int index(int iRow, int iCol) {
		return iRow >= iCol ? iRow * (iRow + 1) / 2 + iCol : iCol * (iCol + 1) / 2 + iRow;
	}
}
