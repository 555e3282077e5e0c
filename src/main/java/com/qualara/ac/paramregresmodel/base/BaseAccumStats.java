package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the map step of the estimation answers ADMM: the negative log-likelihood of its records at
 * the parameters, its gradient and Hessian, its own minimizer of the augmented objective, and the
 * number of records the log-likelihood covers, their frequencies counted.
 */
public class BaseAccumStats implements ACSerializable {

	private double objective;
	private double[] gradient;
	private DenseSymMatrix hessian;
	private double[] minimizer;
	private double numRecords;

	public BaseAccumStats() {
	}

	public BaseAccumStats(double objective, double[] gradient, DenseSymMatrix hessian, double[] minimizer,
			double numRecords) {
		this.objective = objective;
		this.gradient = gradient;
		this.hessian = hessian;
		this.minimizer = minimizer;
		this.numRecords = numRecords;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(objective);
		ACSerializationUtils.writeDoubleArray(gradient, out);
		ACSerializationUtils.writeDenseSymMatrix(hessian, out);
		ACSerializationUtils.writeDoubleArray(minimizer, out);
		out.writeDouble(numRecords);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		objective = in.readDouble();
		gradient = ACSerializationUtils.readDoubleArray(in);
		hessian = ACSerializationUtils.readDenseSymMatrix(in);
		minimizer = ACSerializationUtils.readDoubleArray(in);
		numRecords = in.readDouble();
		return this;
	}
}
