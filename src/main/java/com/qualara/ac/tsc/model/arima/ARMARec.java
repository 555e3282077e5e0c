package com.qualara.ac.tsc.model.arima;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.collections.VADouble;

/**
 * Innovations-style recursion for an ARMA process: the first M = max(p,q) theta/v pairs are
 * precomputed, later ones are produced one per call while keeping only the last M rows.
 */
@FromCppClass("ARMARec")
public class ARMARec {
	private double fAlpha[] = ArrayUtils.ZERO_DOUBLE_ARRAY;
	private double fXzi[] = ArrayUtils.ZERO_DOUBLE_ARRAY;
	private double fOmega[] = ArrayUtils.ZERO_DOUBLE_ARRAY;
	private double[][] fThetaStorage;
	private double fVStorage[] = ArrayUtils.ZERO_DOUBLE_ARRAY;

	private int fIterationCount;

	public ARMARec(double[] phi, double[] theta) {
		InitConstants(phi, theta);
		fIterationCount = 0;
		ComputeInitialThetaV();
	}

	/**
	 * Restores a saved state. The storages are copied, so the caller's arrays are not shared, and
	 * the initial theta/v pass is skipped so iteration resumes at iterationCount.
	 */
	public ARMARec(double[] phi, double[] theta,double[][] thetaStorage, double[] vStorage, int iterationCount) {
		fThetaStorage = ACUtils.clone(thetaStorage);
		fVStorage = (vStorage != null) ? vStorage.clone() : ArrayUtils.ZERO_DOUBLE_ARRAY;
		fIterationCount = iterationCount;
		InitConstants(phi, theta);
	}

	/**
	 * Precomputes theta rows and v for iterations 0..M-1. Row n holds n coefficients stored in
	 * reverse order, so tmpTheta[n-1] pairs with lag 1. Row 0 stays null.
	 */
	private void ComputeInitialThetaV() {
		int M = fAlpha.length - 1;
		int k, n, j;
		double sum;
		fThetaStorage = new double[M][];
		fVStorage = ArrayUtils.resize(fVStorage, M);
		fVStorage[0] = ComputeK(1, 1);
		for (n = 1; n < M; n++) {
			double tmpTheta[] = new double[n];
			// Dividing by fVStorage[0] assumes ComputeK(1,1) is nonzero; a zero autocovariance
			// would produce infinities or NaN.
			tmpTheta[n - 1] = ComputeK(n + 1, 1) / fVStorage[0];
			for (k = 1; k < n; k++) {
				sum = ComputeK(n + 1, k + 1);
				// Rows k < n are already filled, so each coefficient uses only earlier rows and
				// the lower entries of the current row.
				for (j = 0; j < k; j++)
					sum -= fThetaStorage[k][k - j - 1] * tmpTheta[n - j - 1]	* fVStorage[j];
				sum /= fVStorage[k];
				tmpTheta[n - k - 1] = sum;
			}
			fThetaStorage[n] = tmpTheta;
			double tmpV = ComputeK(n + 1, n + 1);
			for (j = 0; j < n; j++)
				tmpV -= fThetaStorage[n][n - j - 1] * fThetaStorage[n][n - j - 1] * fVStorage[j];
			fVStorage[n] = tmpV;
		}
		fIterationCount = 0;
	}

	/**
	 * Once past the precomputed block, each step needs only the last q theta rows and v values.
	 * The storage acts as a sliding window whose newest entry sits at the end.
	 */
	private void ComputeNextThetaV(VADouble newTheta, double[] newV) {
		int M = fAlpha.length - 1;
		int q = fOmega.length - 1;
		int tStorageLength = fThetaStorage.length;
		int vStorageLength = fVStorage.length;
		int k, j;
		double sum;
		if (q > 0) {
			if (newTheta.size() != q)
				newTheta.resize(q);
			double[] newThetaArray = newTheta.toArray();
			int n = fIterationCount;
			// k runs over the q lags before n, so offset goes 0..q-1 and the window row used is
			// tStorageLength-q+offset.
			for (k = n - q; k < n; k++) {
				int offset = k - (n - q);
				sum = ComputeK(n + 1, k + 1);
				for (j = 0; j < offset; j++)
					sum -= fThetaStorage[tStorageLength - q + offset][offset - j - 1] * newThetaArray[q - j - 1]
					* fVStorage[vStorageLength - q + j];
				sum /= fVStorage[vStorageLength - q + offset];
				newThetaArray[q - offset - 1] = sum;
			}
			int i;
			// The swaps move row 0 to the end and shift every other row down by one. The old row 0
			// then sits in the last slot and is overwritten by the new row.
			for (i = 0; i < tStorageLength - 1; i++) {
				double[] tmp = fThetaStorage[i];
				fThetaStorage[i] = fThetaStorage[i + 1];
				fThetaStorage[i + 1] = tmp;
			}
			fThetaStorage[tStorageLength - 1] =(double[]) newThetaArray.clone();

			// New v is the variance at n minus the weighted squares of the new coefficients,
			// computed before the v window shifts so it still uses the old window.
			newV[0] = ComputeK(n + 1, n + 1);
			for (j = 0; j < q; j++)
				newV[0] -= newThetaArray[q - j - 1] * newThetaArray[q - j - 1]* fVStorage[vStorageLength - q + j];
			for (i = 0; i + 1 < vStorageLength; i++)
				fVStorage[i] = fVStorage[i + 1];
			fVStorage[vStorageLength - 1] = newV[0];
		} else {
			// With no MA terms the coefficients are empty and the one-step variance is fixed at
			// 1.0.
			newTheta.resize(0);
			newV[0] = 1.0;
		}
	}

	/**
	 * Covariance of the transformed process. Both indices are at most M: ARMA autocovariance. They
	 * straddle M within 2M: fXzi. Both are past M: MA autocovariance up to lag q. Otherwise zero.
	 */
	private double ComputeK(int i, int j) {
		int minij;
		int maxij;
		double K;
		if (i < j) {
			minij = i;
			maxij = j;
		} else {
			minij = j;
			maxij = i;
		}
		int M = fAlpha.length - 1;
		if (maxij <= M)
			K = fAlpha[maxij - minij];
		else if (minij <= M && M < maxij && maxij <= 2 * M)
			K = fXzi[maxij - minij - 1];
		else if (minij > M && maxij - minij < fOmega.length)
			K = fOmega[maxij - minij];
		else
			K = 0;
		return K;
	}

	/**
	 * Initialize the constants that will be used for the algorithm.
	 * @param phi Array of current AR  parameters.
	 * @param theta Array of current MA  parameters.
	 */
	private void InitConstants(double[] phi, double[] theta) {
		int k, j;
		int p = phi.length;
		int q = theta.length;
		int M = 0;
		int M1 = 0; //loop limit for the fXzi computation
		// When q >= p, M1 = q+1 so fXzi is filled for M lags rather than M-1, but the array length
		// 2M-1 still bounds it.
		if (p > q) {
			M = p;
			M1 = p;
		} else {
			M = q;
			M1 = q + 1;
		}
		fAlpha = ArrayUtils.resize(fAlpha, M + 1);
		acf(phi, theta, M + 1, fAlpha);

		fXzi = ArrayUtils.resize(fXzi, 2 * M - 1, 0.0);
		for (j = 0; j + 1< M1; j++) {
			double tmp = 0.0;
			for (k = 0; k < p; k++)
				if (k< j)
					tmp += phi[k] * fAlpha[j - k];
				else
					tmp += phi[k] * fAlpha[k - j];
			fXzi[j] = fAlpha[j + 1]  - tmp ;
		}
		VADouble vaOmega= new VADouble();
		MAacf(theta, vaOmega); //MA acf from model MA coefficients
		fOmega = vaOmega.toArray();
	}

	/**
	 * Report the next iteration's parameter values.
	 * @param theta Array of MA coefficient values.
	 * @param v One step ahead forecast error variance estimates for the current iteration.
	 * @return Current iteration count.
	 */
	public int GetNextThetaV(VADouble theta, double v[]) {
		// The first M calls replay precomputed values; later calls compute and slide the window.
		// The returned count is the value before the increment.
		if (fIterationCount < fAlpha.length - 1) {
			theta.assign(fThetaStorage[fIterationCount]);
			v[0] = fVStorage[fIterationCount];
		} else
			ComputeNextThetaV(theta, v);
		return fIterationCount++;
	}

	/**
	 * @return the fThetaStorage
	 */
	public double[][] GetStoredTheta() {
		return fThetaStorage;
	}

	/**
	 * @return the fVStorage
	 */
	double[] GetStoredV() {
		return fVStorage;
	}

	/**
	 * @return the fIterationCount
	 */
	int GetIterationCount() {
		return fIterationCount;
	}

	/**
	 * Compute the autocovariances of a moving average process of order q.
	 * @param theta Array of current MA  parameters.
	 * @param maAcf ARRAY OF LENGTH q+1.
	 */
	private static void MAacf(double theta[], VADouble maAcf) {
		int q = theta.length;
		maAcf.resize(1+q, 1.0);
		MAacf(theta,maAcf.toArray());
	}

	/**
	 * Lag-h autocovariance of the MA part with theta0 = 1, for example theta = {0.5}: maAcf =
	 * {1.25, 0.5}. For q = 0 the array is left as passed, so the VADouble overload leaves it at
	 * 1.0.
	 */
	private static void MAacf(double theta[], double maAcf[]) {
		int q = (theta == null) ? 0 :  theta.length;
		double[] augTheta = ArrayUtils.newArray(1.0, 1+q);
		for (int j = 0; j < q; j++)
			augTheta[j + 1] = theta[j];
		if (q > 0) {
			for (int h = 0; h <= q; h++) {
				maAcf[h] = 0.0;
				for (int j = 0; j + h <= q; j++)
					maAcf[h] += augTheta[j] * augTheta[j + h]; //exception  when maAcf does not have eough size to storage
			}
		}
	}

	/**
	 * Compute the autocovariances of an autoregressive moving-average process of order
	 * (p,q).
	 * @param phi Array of current AR  parameters.
	 * @param theta Array of current MA  parameters.
	 * @param ma Cut-off value at which to end the function.
	 * @param ACF Array to receive the computed autocorrelations.
	 */
	public static void acf(double[] phi, double[] theta, int ma, VADouble ACF) {
		ACF.resize(ma, 0.0);
		acf(phi, theta, ma, ACF.toArray());
	}

	/**
	 * Writes ma autocovariances into ACF. The first ma entries are cleared first, and ACF[0] is 1
	 * when m is 0.
	 */
	public static void acf(double phi[], double theta[], int ma, double[] ACF) {
		int i, j, k, l, m, p, q, kc, j1, kp1;
		double  div;
		p = (phi == null)? 0 : phi.length;
		q = (theta == null) ? 0 : theta.length;
		m = (p > q) ? p : q;
		l = m+1;
		
		for(i = 0; i < ma; i++)
			ACF[i] = 0.0;
		
		double[] alpha = ArrayUtils.newArray(0.0, m);
		double[] CVLI = ArrayUtils.newArray(0.0, l);
		
		VADouble cu = new VADouble();
		MAacf(theta, cu);
		ACF[0] = 1.0;
		CVLI[0] = 1.0;
		if (m > 0) {
			if (q > 0) {
				for (i = 1; i <= q; i++)
					CVLI[i] = theta[i - 1];
				for (i = 0; i <= q; i++)
					ACF[i] = cu.get()[i];
			}
			// A pure MA process needs no AR recursion, so its autocovariances are the MA values
			// just copied.
			if (p == 0) {
				return;
			}
			for (i = 0; i < p; i++) {
				alpha[i] = phi[i];
				CVLI[i] = phi[i];
			}
			for (k = 1; k <= m; k++) {
				kc = m - k;
				if (kc < p && k < m) {
					div = 1.0 - alpha[kc] * alpha[kc];
					for (j = 1; j <= kc; j++)
						alpha[j - 1] = (CVLI[j - 1] + alpha[kc]
						                                    * CVLI[kc - j]) / div;
				}
				if (kc < q && k < m)  {
					j1 = kc + 1 > p ? kc + 1 - p : 1;
					for (j = j1; j <= kc; j++)
						ACF[j] += ACF[kc + 1] * alpha[kc - j];
				}
				if (kc < p && k < m) {
					for (i = 0; i < kc; i++)
						CVLI[i] = alpha[i];
				}
			}
			// The lag-0 term is halved here and doubled back at the end so the symmetric recursion
			// counts it once.
			ACF[0] = .5 * ACF[0];
			for (k = 1; k <= m; k++) {
				kp1 = k + 1;
				if (k <= p) {
					div = 1.0 - alpha[k - 1] * alpha[k - 1];
					for (j = 0; j < kp1; j++)
						CVLI[j] = (ACF[j] + alpha[k - 1] * ACF[k - j]) / div;
					for (j = 0; j < kp1; j++)
						ACF[j] = CVLI[j];
				}
			}
			// Extends past lag p using the AR difference equation ACF[i-1] += sum
			// phi[j-1]*ACF[i-j-1].
			for (i = 1; i <= ma; i++) {
				l = i < p + 1 ? i - 1 : p;
				if (l > 0)
					for (j = 1; j <= l; j++)
						ACF[i - 1] += phi[j - 1] * ACF[i - j - 1];
			}
			ACF[0] *= 2.0;
		}
	}
		
}
