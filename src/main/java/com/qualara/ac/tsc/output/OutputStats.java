package com.qualara.ac.tsc.output;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.TSAcf;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ModelSelectCriterion;
import com.qualara.ac.tsc.settings.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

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
	// the Expert Modeler: the criterion that ranks the models (AIC or BIC), the scores of the
	// model (fit, residuals, forecasts and their bounds) and its weight among the models output
	private boolean aic;
	private double criterionVal = Double.NaN;
	private double[] fitted = new double[0];
	private double[] residuals = new double[0];
	private double[] forecasts = new double[0];
	private double[] lowerBounds = new double[0];
	private double[] upperBounds = new double[0];
	private double weight = 1.0;
	private List<Tuple3<Double, double[], double[]>> iterationHistory;

	public OutputStats() {
	}

	public OutputStats(Settings settings, FieldID fid, TSFModel model) {
		this.fid = fid.toString();
		this.model = model;
		this.maxNumLags = settings.getMaxNumLags();
		this.aic = settings instanceof ExpertSettings && ((ExpertSettings) settings).getCriterion() == ModelSelectCriterion.AIC;
	}

	/**
	 * A model of a target with predictors; the model names its predictors.
	 */
	public OutputStats(Settings settings, FieldID fid, TSFModel model, List<FieldID> predictors) {
		this(settings, fid, model);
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
		criterionVal = aic ? (mse > 0 ? Math.log(mse) + 2.0 * k / n : Double.NaN) : normalizedBIC;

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
	 * Recomputes the Ljung-Box test on a series of residuals over the span.
	 */
	public void computeLjungBox(TSSpan span, TSDataSeries series) {
		int[] df = new int[1];
		double[] stat = new double[1];
		double[] sig = new double[1];
		TSAcf.LjungBox(series, span, model.getNumParams(), LJUNG_BOX_LAGS, df, stat, sig);
		ljungBoxStat = stat[0];
		ljungBoxDF = df[0];
		ljungBoxSig = sig[0];
	}

	/**
	 * Keeps the iterations of an estimation: the objective function, the parameters and their t
	 * values of each.
	 */
	public void setItrHist4NonExpert(List<Tuple3<Double, double[], double[]>> history) {
		iterationHistory = history;
	}

	/**
	 * Keeps the iterations of an expert estimation, one for each refinement of the model.
	 */
	public void setItrHist4Expert(List<Tuple3<Double, double[], double[]>> history) {
		iterationHistory = history;
	}

	public List<Tuple3<Double, double[], double[]>> getIterationHistory() {
		return iterationHistory;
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

	/**
	 * @return the criterion of the model, normalized (divided by the number of residuals): the
	 *         normalized BIC, or ln(MSE) + 2k/n for AIC; the smaller the better
	 */
	public double getCriterionVal() {
		return criterionVal;
	}

	/**
	 * Keeps the scores of the model: its historical fit and residuals, its forecasts and their
	 * bounds (may be empty).
	 */
	public void setScores(double[] fitted, double[] residuals, double[] forecasts, double[] lowerBounds, double[] upperBounds) {
		this.fitted = fitted;
		this.residuals = residuals;
		this.forecasts = forecasts;
		this.lowerBounds = lowerBounds;
		this.upperBounds = upperBounds;
	}

	public double[] getFitted() {
		return fitted;
	}

	public double[] getResiduals() {
		return residuals;
	}

	public double[] getForecasts() {
		return forecasts;
	}

	public double[] getLowerBounds() {
		return lowerBounds;
	}

	public double[] getUpperBounds() {
		return upperBounds;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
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
		out.writeBoolean(aic);
		out.writeDouble(criterionVal);
		for (double[] part : new double[][] {fitted, residuals, forecasts, lowerBounds, upperBounds}) {
			ACSerializationUtils.writeDoubleArray(part, out);
		}
		out.writeDouble(weight);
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
		aic = in.readBoolean();
		criterionVal = in.readDouble();
		fitted = ACSerializationUtils.readDoubleArray(in);
		residuals = ACSerializationUtils.readDoubleArray(in);
		forecasts = ACSerializationUtils.readDoubleArray(in);
		lowerBounds = ACSerializationUtils.readDoubleArray(in);
		upperBounds = ACSerializationUtils.readDoubleArray(in);
		weight = in.readDouble();
		return this;
	}
}
