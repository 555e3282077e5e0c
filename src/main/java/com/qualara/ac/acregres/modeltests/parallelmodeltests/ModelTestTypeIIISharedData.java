/*
 * Carries the fitted model's effects, parameter estimates and covariance, which every task of the
 * effect tests reads before testing its own effects. The effects must be in parameter order,
 * because a test finds an effect's parameters by summing getNParams of all effects before it.
 */
package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * What the tasks of the model effect tests share: the effects of the fitted model in parameter
 * order, the parameter estimates and their covariance matrix.
 */
public class ModelTestTypeIIISharedData implements ACSerializable {

	/**
	 * These parameter counts, summed, must not exceed the length of estimates or the order of
	 * covariance, since the tests index both by those sums.
	 */
	private List<ModelEffect> modelEffect = new ArrayList<ModelEffect>();
	private double[] estimates = null;
	private DenseSymMatrix covariance = null;

	public ModelTestTypeIIISharedData() {
	}

	/**
	 * Keeps the given list, array and matrix themselves, so later changes by the caller show
	 * through.
	 */
	public ModelTestTypeIIISharedData(List<ModelEffect> modelEffect, double[] estimates, DenseSymMatrix covariance) {
		this.modelEffect = modelEffect;
		this.estimates = estimates;
		this.covariance = covariance;
	}

	public List<ModelEffect> getModelEffect() {
		return modelEffect;
	}

	public double[] getEstimates() {
		return estimates;
	}

	public DenseSymMatrix getCovariance() {
		return covariance;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The count goes first so readObject knows how many effects to read back.
		dataOutput.writeInt(modelEffect.size());
		for (ModelEffect effect : modelEffect) {
			effect.writeObject(dataOutput);
		}
		ACSerializationUtils.writeDoubleArray(estimates, dataOutput);
		ACSerializationUtils.writeDenseSymMatrix(covariance, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fields are read in the order writeObject wrote them; changing one order without the
		// other misreads the stream.
		int n = dataInput.readInt();
		modelEffect = new ArrayList<ModelEffect>(n);
		for (int i = 0; i < n; i++) {
			modelEffect.add((ModelEffect) new ModelEffect().readObject(dataInput));
		}
		estimates = ACSerializationUtils.readDoubleArray(dataInput);
		covariance = ACSerializationUtils.readDenseSymMatrix(dataInput);
		return this;
	}
}
