package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.settings.TSModelType;

/**
 * Settings of an ARMA(P,Q)-GARCH(p,q) model: the orders of the mean (AR P and MA Q, -1 when the
 * builder is to choose) and of the variance (p lags of the variance, q lags of the squared errors),
 * and whether the iterations of the estimation are kept.
 */
public class GARCHSettings extends Settings {

	private int ar_P = -1;
	private int ma_Q = -1;
	private int garch_p = 1;
	private int garch_q = 1;
	private boolean outputIteration;

	/**
	 * @return ARIMA: the mean of the model is an ARMA model
	 */
	@Override
	public TSModelType getModelType() {
		return TSModelType.Arima;
	}

	public int getAr_P() {
		return ar_P;
	}

	public void setAr_P(int ar_P) {
		this.ar_P = ar_P;
	}

	public int getMa_Q() {
		return ma_Q;
	}

	public void setMa_Q(int ma_Q) {
		this.ma_Q = ma_Q;
	}

	public int getGarch_p() {
		return garch_p;
	}

	public void setGarch_p(int garch_p) {
		this.garch_p = garch_p;
	}

	public int getGarch_q() {
		return garch_q;
	}

	public void setGarch_q(int garch_q) {
		this.garch_q = garch_q;
	}

	public boolean getOutputIteration() {
		return outputIteration;
	}

	public void setOutputIteration(boolean outputIteration) {
		this.outputIteration = outputIteration;
	}
}
