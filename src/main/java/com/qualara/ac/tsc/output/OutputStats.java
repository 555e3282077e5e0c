package com.qualara.ac.tsc.output;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.TSAcf;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.settings.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A model of one series with the statistics of its fit: the error statistics of the one step
 * ahead residuals (RMSE, MAE, maximum absolute error, normalized BIC), the Ljung-Box test of the
 * residuals and their autocorrelations and partial autocorrelations.
 */
public class OutputStats implements ACSerializable {

	/** Lags of the Ljung-Box test. */
	public static final int LJUNG_BOX_LAGS = 18;

	private String fid = "";
	private TSFModel model = new TSFModel();
	private int maxNumLags = 24;

	private double rmse = Double.NaN;
	private double mae = Double.NaN;
	private double maxAE = Double.NaN;
	private double normalizedBIC = Double.NaN;
	private int numResiduals;
	private double ljungBoxStat = Double.NaN;
	private int ljungBoxDF;
	private double ljungBoxSig = Double.NaN;
	private double[] acf = new double[0];
	private double[] acfSE = new double[0];
	private double[] pacf = new double[0];

	public OutputStats() {
	}

	public OutputStats(Settings settings, FieldID fid, TSFModel model) {
		this.fid = fid.toString();
		this.model = model;
		this.maxNumLags = settings.getMaxNumLags();
	}

	/**
	 * Computes the statistics of the residuals of the model.
	 */
	public void computeACFAndPACF(double[] residuals, TSFModel model) {
		double sse = 0.0;
		double sae = 0.0;
		double max = 0.0;
		int n = 0;
		int first = -1;
		int last = -1;
		for (int t = 0; t < residuals.length; t++) {
			double r = residuals[t];
			if (Double.isNaN(r)) {
				continue;
			}
			if (first < 0) {
				first = t;
			}
			last = t;
			n++;
			sse += r * r;
			sae += Math.abs(r);
			max = Math.max(max, Math.abs(r));
		}
		numResiduals = n;
		if (n == 0) {
			return;
		}
		double mse = sse / n;
		rmse = Math.sqrt(mse);
		mae = sae / n;
		maxAE = max;
		int k = model.getNumParams();
		normalizedBIC = mse > 0 ? Math.log(mse) + k * Math.log(n) / n : Double.NaN;

		TSDataSeries series = new TSDataSeries(residuals);
		TSSpan span = new TSSpan(first, last - first + 1);
		VADouble corr = new VADouble();
		VADouble se = new VADouble();
		int nCorr = TSAcf.AcfMiss(series, span, maxNumLags + 1, corr, se);
		acf = new double[Math.max(0, nCorr - 1)];
		acfSE = new double[acf.length];
		for (int lag = 1; lag < nCorr; lag++) {
			acf[lag - 1] = corr.get(lag);
			acfSE[lag - 1] = se.get(lag);
		}
		pacf = partial(acf);
		int[] df = new int[1];
		double[] stat = new double[1];
		double[] sig = new double[1];
		TSAcf.LjungBox(series, span, k, LJUNG_BOX_LAGS, df, stat, sig);
		ljungBoxStat = stat[0];
		ljungBoxDF = df[0];
		ljungBoxSig = sig[0];
	}

	/**
	 * @return the partial autocorrelations of lags 1.. from the autocorrelations of lags 1..,
	 *         by the Durbin-Levinson recursion
	 */
	static double[] partial(double[] r) {
		int n = r.length;
		double[] result = new double[n];
		double[] phi = new double[n];
		double[] prev = new double[n];
		for (int k = 0; k < n; k++) {
			double num = r[k];
			double den = 1.0;
			for (int j = 0; j < k; j++) {
				num -= prev[j] * r[k - j - 1];
				den -= prev[j] * r[j];
			}
			if (den == 0.0 || Double.isNaN(num)) {
				double[] cut = new double[k];
				System.arraycopy(result, 0, cut, 0, k);
				return cut;
			}
			phi[k] = num / den;
			for (int j = 0; j < k; j++) {
				phi[j] = prev[j] - phi[k] * prev[k - j - 1];
			}
			result[k] = phi[k];
			System.arraycopy(phi, 0, prev, 0, k + 1);
		}
		return result;
	}

	public String getFieldID() {
		return fid;
	}

	public TSFModel getModel() {
		return model;
	}

	public double getRMSE() {
		return rmse;
	}

	public double getMAE() {
		return mae;
	}

	public double getMaxAE() {
		return maxAE;
	}

	public double getNormalizedBIC() {
		return normalizedBIC;
	}

	public int getNumResiduals() {
		return numResiduals;
	}

	public double getLjungBoxStat() {
		return ljungBoxStat;
	}

	public int getLjungBoxDF() {
		return ljungBoxDF;
	}

	public double getLjungBoxSig() {
		return ljungBoxSig;
	}

	public double[] getACF() {
		return acf;
	}

	public double[] getACFSE() {
		return acfSE;
	}

	public double[] getPACF() {
		return pacf;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeString(fid, out);
		model.writeObject(out);
		out.writeInt(maxNumLags);
		out.writeDouble(rmse);
		out.writeDouble(mae);
		out.writeDouble(maxAE);
		out.writeDouble(normalizedBIC);
		out.writeInt(numResiduals);
		out.writeDouble(ljungBoxStat);
		out.writeInt(ljungBoxDF);
		out.writeDouble(ljungBoxSig);
		ACSerializationUtils.writeDoubleArray(acf, out);
		ACSerializationUtils.writeDoubleArray(acfSE, out);
		ACSerializationUtils.writeDoubleArray(pacf, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		fid = ACSerializationUtils.readString(in);
		model = new TSFModel();
		model.readObject(in);
		maxNumLags = in.readInt();
		rmse = in.readDouble();
		mae = in.readDouble();
		maxAE = in.readDouble();
		normalizedBIC = in.readDouble();
		numResiduals = in.readInt();
		ljungBoxStat = in.readDouble();
		ljungBoxDF = in.readInt();
		ljungBoxSig = in.readDouble();
		acf = ACSerializationUtils.readDoubleArray(in);
		acfSE = ACSerializationUtils.readDoubleArray(in);
		pacf = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
