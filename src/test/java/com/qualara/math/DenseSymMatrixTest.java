/*
 * Tests DenseSymMatrix, which returns a symmetric matrix as its packed triangle, through
 * least-squares sweeps, Cholesky solving and cross-product updates. Matrices are built by summing
 * weighted outer products of rows, and results are checked against values worked out by hand.
 */
package com.qualara.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

public class DenseSymMatrixTest {

	private static final double EPS = 1e-9;

	/** Sum of the cross-products of the rows. */
	private static DenseSymMatrix crossProducts(double[][] rows) {
		// The dimension is the row length; each row adds the row times its transpose, with weight
		// 1.
		DenseSymMatrix m = new DenseSymMatrix(rows[0].length);
		for (double[] row : rows) {
			assertTrue(m.updateXX(row, 1.0));
		}
		return m;
	}

	@Test
	public void sweepGivesCoefficientsAndInverse() {
		// The rows are [1, x, y] with y = 1 + 2x, so the last column holds X'y and an exact fit is
		// expected.
		DenseSymMatrix m = crossProducts(new double[][] { { 1, 1, 3 }, { 1, 2, 5 }, { 1, 3, 7 }, { 1, 4, 9 } });
		DenseSymMatrix original = new DenseSymMatrix();
		m.copyTo(original);
		CCBitSet redun = new CCBitSet();
		double[] logs = new double[1];
		// Sweeping the first two pivots leaves the coefficients 1 and 2 in the last row and the
		// residual sum of squares, zero here, at (2, 2).
		assertTrue(m.sweepOnMany(2, 1e-8, false, redun, logs, false, null));

		assertArrayEquals(new double[] { 1, 2 }, m.extractPartOfLastRow(0, 2), EPS);
		assertEquals(0.0, m.getElem(2, 2), EPS);
		// X'X = [4 10; 10 30], inverse = [1.5 -0.5; -0.5 0.2], det = 20
		DenseSymMatrix inverse = m.extractFirstNRows();
		// The swept block holds the negated inverse, so its sign is flipped before comparing.
		inverse.changeSign();
		assertArrayEquals(new double[] { 1.5, -0.5, 0.2 }, inverse.getMatrix(), EPS);
		assertEquals(Math.log(20), logs[0], EPS);
		// Each swept pivot is recorded in redun.
		assertTrue(redun.isIn(0) && redun.isIn(1));

		// sweeping back restores the matrix
		m.sweep(1, 1e-8, null, redun, true);
		m.sweep(0, 1e-8, null, redun, true);
		assertArrayEquals(original.getMatrix(), m.getMatrix(), EPS);
		assertFalse(redun.isIn(0));
	}

	@Test
	public void collinearPivotIsLeftRedundant() {
		// The second column is twice the first, so X'X has a00 = 14, a01 = 28 and a11 = 56, and
		// after sweeping pivot 0 the pivot at 1 becomes 56 − 28·28/14 = 0.
		DenseSymMatrix m = crossProducts(new double[][] { { 1, 2, 3 }, { 2, 4, 5 }, { 3, 6, 8 } });
		CCBitSet redun = new CCBitSet();
		double[] diag = m.getDiagonal();
		assertTrue(m.sweep(0, 1e-8, diag, redun, false));
		// A zero pivot makes sweep return false and leaves bit 1 unset.
		assertFalse(m.sweep(1, 1e-8, diag, redun, false));
		assertFalse(redun.isIn(1));
		DenseSymMatrix fresh = crossProducts(new double[][] { { 1, 2, 3 }, { 2, 4, 5 }, { 3, 6, 8 } });
		assertFalse(fresh.sweepOnMany(2, 1e-8, false, new CCBitSet(), null, true, null));
		m.zeroOutRedundant(redun);
		// Already after sweeping pivot 0, a12 is 74 − 28·37/14 = 0 in exact arithmetic; the test
		// requires exactly 0.0 once zeroOutRedundant has run.
		assertEquals(0.0, m.getElem(1, 2), 0.0);
	}

	@Test
	public void choleskySolvesLinearSystem() {
		DenseSymMatrix a = new DenseSymMatrix(3);
		double[][] full = { { 4, 2, 2 }, { 2, 5, 3 }, { 2, 3, 6 } };
		for (int i = 0; i < 3; i++)
			for (int j = 0; j <= i; j++)
				a.setElem(i, j, full[i][j]);
		// b = A·(1, −2, 3) = (6, 1, 14), so the solve must recover (1, −2, 3).
		double[] expected = { 1, -2, 3 };
		double[] b = new double[3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				b[i] += full[i][j] * expected[j];
		double[] minDg = new double[1];
		// minDg is a one-element output array.
		assertTrue(a.lTChol(1e-12, 1e-4, minDg, true));
		double[] x = new double[3];
		assertTrue(a.lTSubstitute(b, x));
		assertArrayEquals(expected, x, EPS);
	}

	@Test
	public void sparseUpdateMatchesDenseUpdate() {
		DenseSymMatrix dense = new DenseSymMatrix(4);
		dense.updateXX(new double[] { 0, 2, 0, 3 }, 2.0);
		DenseSymMatrix sparse = new DenseSymMatrix(4);
		// Only the first 2 index/value pairs are used, (3, 3) and (1, 2), and they need not be
		// sorted; the pair (0, 9) lies past the count and must not show in the result.
		assertTrue(sparse.updateXXSparse(2, new int[] { 3, 1, 0 }, new double[] { 3, 2, 9 }, 2.0));
		assertArrayEquals(dense.getMatrix(), sparse.getMatrix(), 0.0);
		assertTrue(sparse.computeAXpY(-1.0, dense));
		// Subtracting the dense result leaves all 10 entries of the packed 4 × 4 triangle at zero.
		assertArrayEquals(new double[10], sparse.getMatrix(), 0.0);
	}
}
