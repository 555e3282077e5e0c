package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * The parallel tests of model effects, as the map tasks run them on the shared estimates and the
 * reduce step joins them.
 */
class ModelTestTypeIIIMRResultTest {

	private static DataInputStream bytes(ACSerializable obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		obj.writeObject(new DataOutputStream(out));
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void waldTestsOfEffectsSplitOverTasks() throws IOException {
		// parameters: intercept; a (continuous); b (factor, 2 columns); c (factor, 2 columns, the
		// second redundant with variance 0)
		double[] estimates = { 1, 2, 2, 2, 3, 0 };
		DenseSymMatrix cov = new DenseSymMatrix(6);
		cov.setElem(0, 0, 1);
		cov.setElem(1, 1, 4);
		cov.setElem(2, 2, 4);
		cov.setElem(3, 3, 4);
		cov.setElem(3, 2, 2);
		cov.setElem(4, 4, 9);
		ModelTestTypeIIISharedData shared = new ModelTestTypeIIISharedData(Arrays.asList(
				new ModelEffect(new int[0], new int[0]), new ModelEffect(new int[] { 0 }, new int[] { 0 }),
				new ModelEffect(new int[] { 1 }, new int[] { 2 }), new ModelEffect(new int[] { 2 }, new int[] { 2 })),
				estimates, cov);

		ModelTestTypeIIIMRResult task1 = new ModelTestTypeIIIMRResult(bytes(shared),
				new ModelEffectsTypeIIIList(Arrays.asList(1, 2)));
		task1.testModelEffect();
		ModelTestTypeIIIMRResult task2 = new ModelTestTypeIIIMRResult(bytes(shared),
				new ModelEffectsTypeIIIList(Arrays.asList(3)));
		task2.testModelEffect();

		ModelTestTypeIIIMRResult reduced = new ModelTestTypeIIIMRResult();
		reduced.readObject(bytes(task1));
		ModelTestTypeIIIMRResult other = new ModelTestTypeIIIMRResult();
		other.readObject(bytes(task2));
		reduced.merge(other);

		assertEquals(Arrays.asList(1, 2, 3), reduced.getTestedEffects());
		// a: 2^2 / 4 = 1 on 1 df, p = 0.3173
		assertEquals(1.0, reduced.getChiSquares().get(0), 1e-12);
		assertEquals(0.31731, reduced.getPValues().get(0), 1e-5);
		// b: (2, 2) [[4, 2], [2, 4]]^-1 (2, 2)' = 16 / 12 on 2 df, p = exp(-2 / 3)
		assertEquals(4.0 / 3, reduced.getChiSquares().get(1), 1e-12);
		assertEquals(2.0, reduced.getDFs().get(1), 0);
		assertEquals(Math.exp(-2.0 / 3), reduced.getPValues().get(1), 1e-9);
		// c: only the first column counts, 3^2 / 9 = 1 on 1 df
		assertEquals(1.0, reduced.getChiSquares().get(2), 1e-12);
		assertEquals(1.0, reduced.getDFs().get(2), 0);
	}
}
