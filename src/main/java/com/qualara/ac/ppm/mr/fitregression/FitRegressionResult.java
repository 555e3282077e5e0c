package com.qualara.ac.ppm.mr.fitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The ordinary least squares fit of the target on an intercept and the inputs: the sums of cross
 * products X'X and X'y, y'y and the number of rows, merged over the tasks, and the coefficients
 * (intercept first) once solved. The director shares an empty one that names the variables.
 */
public class FitRegressionResult implements ACSerializable {

	private int[] inputs = new int[0];
	private int target = -1;
	private double[] xtx = new double[1];
	private double[] xty = new double[1];
	private double yty = 0;
	private double n = 0;
	private double[] beta = null;
	private double[] covariance = null;

	public FitRegressionResult() {
	}

	/**
	 * @param inputs the variable indexes of the inputs
	 * @param target the variable index of the target
	 */
	public FitRegressionResult(int[] inputs, int target) {
		this.inputs = inputs;
		this.target = target;
		this.xtx = new double[(inputs.length + 1) * (inputs.length + 1)];
		this.xty = new double[inputs.length + 1];
	}

	/** @param sharedDataInput the serialized fit that names the variables */
	public FitRegressionResult(DataInput sharedDataInput) {
		try {
			readObject(sharedDataInput);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}

	/** Adds the rows, one encoded value a variable. */
	public void updateForIterator(Traversable<double[]> rows) {
		int m = inputs.length + 1;
		double[] x = new double[m];
		while (rows.hasNext()) {
			double[] row = rows.next();
			x[0] = 1.0;
			for (int i = 0; i < inputs.length; i++) {
				x[i + 1] = row[inputs[i]];
			}
			double y = row[target];
			for (int i = 0; i < m; i++) {
				for (int j = 0; j < m; j++) {
					xtx[i * m + j] += x[i] * x[j];
				}
				xty[i] += x[i] * y;
			}
			yty += y * y;
			n++;
		}
	}

	public void merge(FitRegressionResult other) {
		for (int i = 0; i < xtx.length; i++) {
			xtx[i] += other.xtx[i];
		}
		for (int i = 0; i < xty.length; i++) {
			xty[i] += other.xty[i];
		}
		yty += other.yty;
		n += other.n;
	}

	/**
	 * Solves the normal equations for the coefficients, and works out their covariance
	 * s^2 (X'X)^-1 with the error variance s^2 = (y'y - beta'X'y) / (n - m).
	 */
	public void solve() {
		int m = inputs.length + 1;
		beta = PPMUtils.solve(xtx, xty, m);
		double sse = yty;
		for (int i = 0; i < m; i++) {
			sse -= beta[i] * xty[i];
		}
		double s2 = n > m ? Math.max(sse, 0.0) / (n - m) : 0.0;
		covariance = PPMUtils.inverse(xtx, m, s2);
	}

	/** @return the covariance of the coefficients, row by row, or null before solving */
	public double[] getCovariance() {
		return covariance;
	}

	/** @return the coefficients, intercept first, or null before solving */
	public double[] getBeta() {
		return beta;
	}

	public double getNumRecords() {
		return n;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(inputs.length);
		for (int input : inputs) {
			out.writeInt(input);
		}
		out.writeInt(target);
		ACSerializationUtils.writeDoubleArray(xtx, out);
		ACSerializationUtils.writeDoubleArray(xty, out);
		out.writeDouble(yty);
		out.writeDouble(n);
		ACSerializationUtils.writeDoubleArray(beta, out);
		ACSerializationUtils.writeDoubleArray(covariance, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		inputs = new int[in.readInt()];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = in.readInt();
		}
		target = in.readInt();
		xtx = ACSerializationUtils.readDoubleArray(in);
		xty = ACSerializationUtils.readDoubleArray(in);
		yty = in.readDouble();
		n = in.readDouble();
		beta = ACSerializationUtils.readDoubleArray(in);
		covariance = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
