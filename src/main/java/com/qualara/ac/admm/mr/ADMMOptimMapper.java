package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Minimizes the block's augmented objective f(x) + rho/2 |x - z + u|^2 by Newton-Raphson steps on
 * the value, gradient and Hessian of f that the client gives, until a step is shorter than epsilonP
 * or maxNumOfInnerIterations steps are done.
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
			DenseSymMatrix system = new DenseSymMatrix(p);
			hessian.copyTo(system);
			system.addConstToDiagonal(rho);
			double[] grad = new double[p];
			for (int i = 0; i < p; i++) {
				grad[i] = -(gradient[i] + rho * (x[i] - z[i] + u[i]));
			}
			double[] step = new double[p];
			if (!system.lTChol(tol, 1e-4, null, true) || !system.lTSubstitute(grad, step)) {
				internalError = true;
				return;
			}
			double size = 0.0;
			for (int i = 0; i < p; i++) {
				x[i] += step[i];
				size = Math.max(size, Math.abs(step[i]));
			}
			if (size < eps * Math.max(1.0, maxAbs(x))) {
				return;
			}
			callClient();
		}
	}

	private static double maxAbs(double[] v) {
		double m = 0.0;
		for (double d : v) {
			m = Math.max(m, Math.abs(d));
		}
		return m;
	}
}
