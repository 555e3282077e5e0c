package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Minimizes the block's augmented objective f(x) + rho/2 |x - z + u|^2 by Newton-Raphson steps on
 * the value, gradient and Hessian of f that the client gives, damped where they are far from the
 * minimum, until a step is shorter than epsilonP or maxNumOfInnerIterations steps are done.
 */
public class ADMMOptimMapper extends ADMMMapper {

	@Override
	protected void solve() {
		ParamParser parser = ParamParser.getParser(parameters);
		int maxIter = parser.getInt("maxNumOfInnerIterations");
		double eps = parser.getDouble("epsilonP");
		double tol = parser.getDouble("compTol");
		int p = x.length;
		for (int iter = 0; iter < maxIter; iter++) {
			double[] grad = new double[p];
			for (int i = 0; i < p; i++) {
				grad[i] = -(gradient[i] + rho * (x[i] - z[i] + u[i]));
			}
			double[] step = new double[p];
			// where the Hessian plus rho I is not positive definite, as it can be far from the
			// minimum, the diagonal is shifted further until it is: a damped Newton step
			for (double shift = 0.0; !newtonStep(rho + shift, tol, grad, step); shift = Math.max(2 * shift, 1e-3)) {
				if (shift > 1e15) {
					internalError = true;
					return;
				}
			}
			// the step is halved while it does not lower the augmented objective
			double before = augmentedObjective();
			for (int i = 0; i < p; i++) {
				x[i] += step[i];
			}
			callClient();
			for (int half = 0; half < 50 && !(augmentedObjective() <= before); half++) {
				for (int i = 0; i < p; i++) {
					step[i] /= 2;
					x[i] -= step[i];
				}
				callClient();
			}
			if (maxAbs(step) < eps * Math.max(1.0, maxAbs(x))) {
				return;
			}
		}
	}

	/** Solves (H + diagonal I) step = grad; false when the matrix is not positive definite. */
	private boolean newtonStep(double diagonal, double tol, double[] grad, double[] step) {
		DenseSymMatrix system = new DenseSymMatrix(x.length);
		hessian.copyTo(system);
		system.addConstToDiagonal(diagonal);
		return system.lTChol(tol, 1e-4, null, true) && system.lTSubstitute(grad, step);
	}

	/** @return f(x) + rho/2 |x - z + u|^2 at the point the client answered for */
	private double augmentedObjective() {
		double sum = 0.0;
		for (int i = 0; i < x.length; i++) {
			sum += (x[i] - z[i] + u[i]) * (x[i] - z[i] + u[i]);
		}
		return objective + rho / 2 * sum;
	}

	private static double maxAbs(double[] v) {
		double m = 0.0;
		for (double d : v) {
			m = Math.max(m, Math.abs(d));
		}
		return m;
	}
}
