package com.qualara.ac.admm.utils;

import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.math.statistics.CCBitSet;

import java.util.List;

/**
 * The residuals and convergence tests of ADMM and the updates of its state. For N blocks with
 * parameters x_i, scaled multipliers u_i and global parameters z, the primal residual is
 * sqrt(sum |x_i - z|^2) and the dual residual rho sqrt(N) |z - zPrev|.
 */
public class ADMMUtils {

	/** @return the primal residual */
	public static double lhsPrimalConv(int nBlocks, int nParams, List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream,
			double[] globalParams) {
		double s = 0.0;
		for (Tuple4<Integer, double[], CCBitSet, double[]> t : dataStream) {
			for (int j = 0; j < nParams; j++) {
				double d = t.second[j] - globalParams[j];
				s += d * d;
			}
		}
		return Math.sqrt(s);
	}

	/** @return the dual residual */
	public static double lhsDualConv(int nBlocks, int nParams, double rho, double[] globalParams,
			double[] globalParamsPrev) {
		double s = 0.0;
		for (int j = 0; j < nParams; j++) {
			double d = globalParams[j] - globalParamsPrev[j];
			s += d * d;
		}
		return rho * Math.sqrt(nBlocks * s);
	}

	/**
	 * Tests the primal residual, which goes to lhsPrimalConv[0], against
	 * sqrt(N p) epsAbs + epsRel max(sqrt(sum |x_i|^2), sqrt(N) |z|).
	 */
	public static boolean checkPrimalConv(int nBlocks, int nParams, double epsAbs, double epsRel,
			List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream, double[] globalParams,
			double[] globalParamsPrev, double[] lhsPrimalConv) {
		lhsPrimalConv[0] = lhsPrimalConv(nBlocks, nParams, dataStream, globalParams);
		double xs = 0.0;
		for (Tuple4<Integer, double[], CCBitSet, double[]> t : dataStream) {
			xs += squares(t.second, nParams);
		}
		double rhs = Math.sqrt(nBlocks * nParams) * epsAbs
				+ epsRel * Math.max(Math.sqrt(xs), Math.sqrt(nBlocks * squares(globalParams, nParams)));
		return lhsPrimalConv[0] <= rhs;
	}

	/**
	 * Tests the dual residual, which goes to lhsDualConv[0], against
	 * sqrt(N p) epsAbs + epsRel rho sqrt(sum |u_i|^2).
	 */
	public static boolean checkDualConv(int nBlocks, int nParams, double epsAbs, double epsRel, double rho,
			List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream, double[] globalParams,
			double[] globalParamsPrev, double[] lhsDualConv) {
		lhsDualConv[0] = lhsDualConv(nBlocks, nParams, rho, globalParams, globalParamsPrev);
		double us = 0.0;
		for (Tuple4<Integer, double[], CCBitSet, double[]> t : dataStream) {
			us += squares(t.fourth, nParams);
		}
		return lhsDualConv[0] <= Math.sqrt(nBlocks * nParams) * epsAbs + epsRel * rho * Math.sqrt(us);
	}

	/** values += coef (values - prev) */
	public static void incrByDiff(double[] values, double[] prev, double coef) {
		for (int i = 0; i < values.length; i++) {
			values[i] += coef * (values[i] - prev[i]);
		}
	}

	/** u_i += coef (u_i - uPrev_i) for each block */
	public static void incr4Tuple4ByDiff(List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream,
			List<double[]> prev, double coef) {
		for (int b = 0; b < dataStream.size(); b++) {
			incrByDiff(dataStream.get(b).fourth, prev.get(b), coef);
		}
	}

	/** Copies each block's u into prev. */
	public static void copy4FromTuple4(List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream,
			List<double[]> prev) {
		for (int b = 0; b < dataStream.size(); b++) {
			double[] u = dataStream.get(b).fourth;
			System.arraycopy(u, 0, prev.get(b), 0, u.length);
		}
	}

	/** u_i *= coef for each block */
	public static void scaleU(double coef, List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream) {
		for (Tuple4<Integer, double[], CCBitSet, double[]> t : dataStream) {
			for (int j = 0; j < t.fourth.length; j++) {
				t.fourth[j] *= coef;
			}
		}
	}

	private static double squares(double[] v, int n) {
		double s = 0.0;
		for (int j = 0; j < n; j++) {
			s += v[j] * v[j];
		}
		return s;
	}
}
