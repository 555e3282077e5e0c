package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.tsc.model.TSAcf;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.output.OutputStats;

/**
 * Tests whether residuals are still serially correlated: the Ljung-Box test over
 * {@link OutputStats#LJUNG_BOX_LAGS} lags (fewer for short series), its degrees of freedom less
 * the parameters of the model.
 */
public class ModelEffectTest {

	private final TSDataSeries residuals;
	private final TSSpan span;
	private final int numParams;
	private final int numValid;
	private double pValue = Double.NaN;

	/**
	 * @param numParams the parameters of the model of the residuals
	 * @param numValid the number of valid residuals
	 */
	public ModelEffectTest(TSDataSeries residuals, TSSpan span, int numParams, int numValid) {
		this.residuals = residuals;
		this.span = span;
		this.numParams = numParams;
		this.numValid = numValid;
	}

	public void testLjungBox() {
		int lags = Math.min(OutputStats.LJUNG_BOX_LAGS, Math.max(numValid / 4, numParams + 1));
		int[] df = new int[1];
		double[] stat = new double[1];
		double[] sig = new double[1];
		TSAcf.LjungBox(residuals, span, numParams, lags, df, stat, sig);
		pValue = sig[0];
	}

	/**
	 * @return the significance of the test; small when the residuals are correlated
	 */
	public double getPValue() {
		return pValue;
	}
}
