package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;

/**
 * Linear algebra on symmetric matrices packed as in {@link DSymMat}: the lower triangle row by
 * row, element (r,c) with c<=r at r*(r+1)/2+c.
 */
@FromCppClass("LaMath")
public class LaMath {

	/**
	 * Cholesky factorisation A = L*L', in place: the packed lower triangle of A is replaced by L.
	 * @return 0 on success, 1 when A is not positive definite (a pivot not above tol times the
	 *         diagonal element)
	 */
	public static int DChol(double[] a, double tol, int n) {
		for (int j = 0; j < n; j++) {
			int jj = j * (j + 1) / 2;
			double d = a[jj + j];
			for (int k = 0; k < j; k++) {
				d -= a[jj + k] * a[jj + k];
			}
			if (d <= tol * Math.abs(a[jj + j]) || d <= 0.0) {
				return 1;
			}
			d = Math.sqrt(d);
			a[jj + j] = d;
			for (int i = j + 1; i < n; i++) {
				int ii = i * (i + 1) / 2;
				double s = a[ii + j];
				for (int k = 0; k < j; k++) {
					s -= a[ii + k] * a[jj + k];
				}
				a[ii + j] = s / d;
			}
		}
		return 0;
	}

	/**
	 * Solves L*y = b in place for the packed lower triangular L.
	 * @return 0 on success, 1 on a zero diagonal element
	 */
	public static int DLtrSolve(double[] l, double[] b, int n) {
		for (int i = 0; i < n; i++) {
			int ii = i * (i + 1) / 2;
			double s = b[i];
			for (int k = 0; k < i; k++) {
				s -= l[ii + k] * b[k];
			}
			if (l[ii + i] == 0.0) {
				return 1;
			}
			b[i] = s / l[ii + i];
		}
		return 0;
	}

	/**
	 * Solves L'*x = b in place for the packed lower triangular L.
	 * @return 0 on success, 1 on a zero diagonal element
	 */
	public static int DUtrSolve(double[] l, double[] b, int n) {
		for (int i = n - 1; i >= 0; i--) {
			double s = b[i];
			for (int k = i + 1; k < n; k++) {
				s -= l[k * (k + 1) / 2 + i] * b[k];
			}
			double d = l[i * (i + 1) / 2 + i];
			if (d == 0.0) {
				return 1;
			}
			b[i] = s / d;
		}
		return 0;
	}
}
