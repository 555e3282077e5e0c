package com.qualara.ac.acregres;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * The regression of the linear component's map step: the design matrix that the director shares
 * expands each record, the cross products are swept, and the estimates and the residual sum of
 * squares come out.
 */
class RegressionSumsOfSquaresTest {

	@Test
	void factorAndCovariateRegressionGivesKnownSumsOfSquares() throws IOException {
		// records: x (factor, 2 categories), z, y
		// y = 3.7 - 3.3 [x = 0] + 1.4 z; the pooled within-group Sxy is 3.5, Sxx 2.5 and Syy 5,
		// so the slope is 1.4 and the residual sum of squares 5 - 1.4 * 3.5 = 0.1
		LiteDesignMatrix shared = new LiteDesignMatrix(Arrays.asList(new ModelEffect(new int[0], new int[0]),
				new ModelEffect(new int[] { 0 }, new int[] { 2 }), new ModelEffect(new int[] { 1 }, new int[] { 0 })), 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		shared.writeObject(new DataOutputStream(bytes));
		LiteDesignMatrix design = new LiteDesignMatrix();
		design.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(new int[] { 1, 2, 1 }, design.getvNEffectParams());

		int nParams = design.getNParameters();
		DenseSymMatrix xProds = new DenseSymMatrix(nParams + 1);
		int[] indexes = new int[design.getNEffects() + 1];
		double[] values = new double[design.getNEffects() + 1];
		for (double[] record : new double[][] { { 0, 1, 2 }, { 0, 2, 3 }, { 1, 1, 5 }, { 1, 3, 8 } }) {
			assertTrue(design.expandRowXY(record, indexes, values));
			xProds.updateXXSparse(indexes.length, indexes, values, 1.0);
		}
		CCBitSet swept = new CCBitSet();
		assertTrue(xProds.sweepOnMany(nParams, 1e-10, false, swept, null, false, null));

		// the second category column is redundant beside the intercept and the first one
		assertFalse(swept.get(2));
		assertArrayEquals(new double[] { 3.7, -3.3, 0, 1.4 }, xProds.extractPartOfLastRow(0, nParams), 1e-9);
		assertEquals(0.1, xProds.getElem(nParams, nParams), 1e-9);
	}

	@Test
	void recordWithCategoryOutOfRangeIsNotExpanded() {
		LiteDesignMatrix design = new LiteDesignMatrix(Arrays.asList(new ModelEffect(new int[] { 0, 1 }, new int[] { 2, 0 })), 2);
		int[] indexes = new int[2];
		double[] values = new double[2];
		// the interaction of category 1 with z = 4 sets the second column to 4
		assertTrue(design.expandRowXY(new double[] { 1, 4, 9 }, indexes, values));
		assertArrayEquals(new int[] { 1, 2 }, indexes);
		assertArrayEquals(new double[] { 4, 9 }, values);
		assertFalse(design.expandRowXY(new double[] { 2, 4, 9 }, indexes, values));
		assertFalse(design.expandRowXY(new double[] { 0, Double.NaN, 9 }, new double[3]));
	}
}
