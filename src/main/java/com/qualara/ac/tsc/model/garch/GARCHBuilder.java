/*
 * Fits a model to one series along one of two paths, both of which can change the passed settings.
 * If both AR and MA orders differ from -1, a GARCH model is estimated once with every parameter
 * included. Otherwise an initial ARMA fit is made and a Ljung-Box test is run on its residuals: an
 * insignificant result returns that ARMA model, while a significant one fixes GARCH orders at
 * (1,1). That model is then re-estimated repeatedly, dropping AR/MA coefficients with |t| < 2 and
 * finally trimming trailing dropped lags. The GARCH paths then share post-estimation and output
 * statistics computed on residuals scaled by the fitted standard deviation.
 */
package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.output.OutputStats;

import java.util.ArrayList;
import java.util.List;

public class GARCHBuilder {
	public static TSFModel build(double[] ySeries, GARCHSettings settings) {
		TSFModel model = build("", ySeries, settings);
		return model;
	}

	public static TSFModel build(String yName, double[] ySeries,
			GARCHSettings settings) {
		int P = settings.getAr_P();
		int Q = settings.getMa_Q();
		Tuple2<TSFModel, TSHistoricalFit> initResult = null;
		TSSpan span = new TSSpan(0, ySeries.length);
		double variance = computeVariance(ySeries);
		// Single-element array used as an out-parameter so the estimation and setFinalModel can
		// report the degrees of freedom back to this method.
		int[] degreesOfFreedom = { 0 };
		GARCHModel model = null;
		ArrayList<String> warnings = new ArrayList<String>();
		List<Tuple3<Double, double[], double[]>> interationHist = null;
		// Negative orders other than -1 take this branch and are passed to the initial estimate as
		// zero.
		if (P != -1 && Q != -1) {
			initResult = GARCHInitialEstimate.initAMModel(ySeries, span,
					((P < 0) ? 0 : P), (Q < 0) ? 0 : Q);
			double initParam[] = GARCHInitialEstimate.getInitValue(variance,
					initResult, settings.getGarch_p(), settings.getGarch_q());
			model = new GARCHModel(settings);
			// The flag array covers every parameter slot: two single entries plus the AR, MA and
			// both GARCH orders. With GARCH (1,1) its length is 4 + AR order + MA order.
			boolean[] isInModel = new boolean[1 + settings.getAr_P()
					+ settings.getMa_Q() + 1 + settings.getGarch_p()
					+ settings.getGarch_q()];
			for (int i = 0; i < isInModel.length; i++) {
				isInModel[i] = true;
			}
			model.Estimate(ySeries, initParam, isInModel, degreesOfFreedom,
					null);
			warnings.addAll(model.getWarnings());
		} else {
		    double[] noiseResiduals = null;
			initResult = GARCHInitialEstimate.initAMModel(ySeries, span,
					settings);
			// Both the initial fit and its residuals must exist; otherwise the method returns
			// null.
			if (null != initResult.second && 
			        null != (noiseResiduals = initResult.second.GetNoiseResiduals())) {
				ModelEffectTest modelEffect = new ModelEffectTest(
						new TSDataSeries(noiseResiduals), span,
						settings.getAr_P() + settings.getMa_Q(), TSBUtils
								.nonMissingSize(noiseResiduals));
				modelEffect.testLjungBox();
				if (modelEffect.getPValue() > 0.05) {
					// serial correlations test not significant, fit as ARMA
					// model
					TSFModel tsfModel = initResult.first;
					if (!tsfModel.isError()) {
						OutputStats stats = new OutputStats(settings, new FieldID(
								yName), tsfModel);
						stats.computeACFAndPACF(noiseResiduals, tsfModel);
						ARMATSFModel armatsfModel = new ARMATSFModel(
								tsfModel.GetEstimationInfo(),
								tsfModel.GetForecastState());
						armatsfModel.setTarget(yName);
						armatsfModel.setOutputStats(stats);
						warnings.add(Messages.EFFECT_TEST_ARMA.getCode());
						armatsfModel.setWarnings(warnings);
						return armatsfModel;
					}
					// A failed ARMA model yields null here, as does an initial fit without residuals.
					return null;
				} else {
					/* serial correlation test is significant, fit GARCH(1,1) model */
					settings.setGarch_p(1);
					settings.setGarch_q(1);
					double initParam[] = GARCHInitialEstimate.getInitValue(
							variance, initResult, settings.getGarch_p(),
							settings.getGarch_q());
					model = new GARCHModel(settings);
					boolean[] isInModel = new boolean[1 + settings.getAr_P()
							+ settings.getMa_Q() + 1 + settings.getGarch_p()
							+ settings.getGarch_q()];
					for (int i = 0; i < isInModel.length; i++) {
						isInModel[i] = true;
					}

					// Stays false unless a converged pass drops at least one coefficient, so the
					// loop ends on any pass that drops nothing, stops at a limit or throws.
					boolean continueBuild = false;
					CompStatus estStatus = new CompStatus();
					if (settings.getOutputIteration()) {
						interationHist = new ArrayList<Tuple3<Double, double[], double[]>>();
					}
					do {
						// get new initial parameters array
						int validParmLen = getValidParmLen(isInModel);
						// Estimate receives only the included parameters, packed in slot order.
						// For example, flags [T,T,T,T,F,T] take initial values 0-3 and 5.
						double newInitParm[] = new double[validParmLen];
						int startPos = 0;
						for (int i = 0; i < isInModel.length; i++) {
							if (isInModel[i]) {
								newInitParm[startPos] = initParam[i];
								startPos++;
							}
						}
						try {
							// Reset before estimating so that an exception thrown by Estimate
							// leaves it false and the loop ends.
							continueBuild = false;
							model.Estimate(ySeries, newInitParm, isInModel,
									degreesOfFreedom, false, estStatus);
							VADouble parmVector = new VADouble();
							VADouble parmSEVector = new VADouble();
							model.GetParmAll(parmVector, false);
							model.GetParmSEAll(parmSEVector);
							boolean allSignification = true;
							if (interationHist != null) {
								addItherationHistory(model, isInModel,
										interationHist);
							}
							// Coefficients are pruned only after a normal stop. When the iteration
							// or step-halving limit is reached, the current parameter set is kept
							// as final.
							if (!model.getStopReason().equals(
									ConverCrit.MAX_ITERATIONS)
									&& !model.getStopReason().equals(
											ConverCrit.MAX_STEPHALVING)) {
								// Deletions are written to a copy while the index mapping keeps
								// reading the unchanged flags, so several deletions in one pass
								// all map against the same layout.
								boolean[] tmpInModel = new boolean[isInModel.length];
								System.arraycopy(isInModel, 0, tmpInModel, 0,
										isInModel.length);
								// Tests start at packed index 4, so the first four parameters are
								// never dropped. A zero standard error gives an infinite or NaN
								// ratio, and neither is below 2.
								for (int index = 4; index < parmVector.size(); index++) {
									if (Math.abs(parmVector.get(index)
											/ parmSEVector.get(index)) < 2) {
										deleteInsignifParm(isInModel,
												tmpInModel, index);
										allSignification = false;
									}
								}
								System.arraycopy(tmpInModel, 0, isInModel, 0,
										isInModel.length);
								if (!allSignification)
									continueBuild = true;
							}
						} catch (Exception e) {
							// estimation failed, stop refining the model
							continueBuild = false;
						}
					} while (continueBuild);
					// coefficients with |t| < 2 have been dropped; build the final model
					setFinalModel(ySeries, isInModel, settings, model,
							degreesOfFreedom);
					warnings.addAll(model.getWarnings());

				}
			} else {
				return null;
			}
		}
		// estimation output
		EstimationInfo info = new EstimationInfo(span, degreesOfFreedom[0]);
		TSHistoricalFit pHistoricalFit = new TSHistoricalFit();
		GARCHPostEstimate.postEstimation(model, new TSDataSeries(ySeries),
				span, degreesOfFreedom[0], info, pHistoricalFit, settings);

		TSFModel tsfModel = model.toTSFModel(info);
		tsfModel.setTarget(yName);
		// set output statistics
		if (!tsfModel.isError()) {
			tsfModel.SetHistoryData(ySeries);

			OutputStats stats = new OutputStats(settings, new FieldID(yName),
					tsfModel);
			double garchPredVal[] = pHistoricalFit.GetFittedBand()
					.getVariance();
			double residuals[] = pHistoricalFit.GetNoiseResiduals();
			// Standardised residuals are only computed when the fitted variance and residual
			// arrays line up element by element.
			if (null != garchPredVal && null!=residuals && garchPredVal.length == residuals.length) {
				double r[] = ArrayUtils.div(residuals,
						ArrayUtils.sqrt(garchPredVal));
				stats.computeACFAndPACF(r, tsfModel);
				stats.computeLjungBox(span, new TSDataSeries(r));
			}
			tsfModel.setOutputStats(stats);
			tsfModel.setWarnings(warnings);
			if (settings.getOutputIteration()) {
				// The fixed-order path reads the model's own iteration history; the pruning path
				// uses the list collected once per pass.
				if (P != -1 && Q != -1) {
					stats.setItrHist4NonExpert(model.getIterationHist());
				} else{
					stats.setItrHist4Expert(interationHist);
				}
			}
		}
		return tsfModel;
	}

	/**
	 * Expands the packed estimates back to full slot positions so every history row has the same
	 * length. Excluded slots get zero for both value and t; an included slot with zero standard
	 * error gets NaN as its t.
	 */
	private static void addItherationHistory(GARCHModel model,
			boolean[] isInModel,
			List<Tuple3<Double, double[], double[]>> interationHist) {
		VADouble parmVector = new VADouble();
		VADouble parmSEVector = new VADouble();
		model.GetParmAll(parmVector, false);
		model.GetParmSEAll(parmSEVector);
		double objectFunValue = model.getFinalObjFunValue();
		double parameters[] = null;
		double tValues[] = null;
		int pos = 0;
		parameters = new double[isInModel.length];
		tValues = new double[isInModel.length];
		for (int i = 0; i < isInModel.length; i++) {
			if (isInModel[i]) {
				parameters[i] = parmVector.get(pos);
				if (parmSEVector.get(pos) != 0.0)
					tValues[i] = parmVector.get(pos) / parmSEVector.get(pos);
				else
					tValues[i] = Double.NaN;
				pos++;
			} else {
				parameters[i] = 0.0;
				tValues[i] = 0.0;
			}
		}
		interationHist.add(new Tuple3<Double, double[], double[]>(
				objectFunValue, parameters, tValues));
	}

	/**
	 * Shrinks the AR and MA orders by dropping only trailing excluded lags. Interior excluded lags
	 * stay in the model as zero coefficients with zero standard error.
	 */
	private static void setFinalModel(double[] ySeries, boolean[] isInModel,
			GARCHSettings settings, GARCHModel model, int degreesOfFreedom[]) {
		VADouble parmVector = new VADouble();
		VADouble parmSEVector = new VADouble();
		model.GetParmAll(parmVector, false);
		model.GetParmSEAll(parmSEVector);
		int parmLen = 4;
		int new_AR_P = settings.getAr_P();
		// Scans from the highest AR lag down and stops at the first included one. For example, AR
		// flags [T,F,F] with order 3 give a new order of 1.
		for (int i = settings.getAr_P(); i > 0; i--) {
			if (!isInModel[4 + i - 1]) {
				new_AR_P--;
			} else {
				break;
			}
		}
		parmLen += new_AR_P;
		int new_MA_Q = settings.getMa_Q();
		for (int i = settings.getMa_Q(); i > 0; i--) {
			// MA flags sit after all original AR slots, so the offset uses the original AR order
			// rather than the trimmed one.
			if (!isInModel[4 + settings.getAr_P() + i - 1]) {
				new_MA_Q--;
			} else {
				break;
			}
		}
		parmLen += new_MA_Q;
		double finalParmVector[] = new double[parmLen];
		double finalParmSEVector[] = new double[parmLen];
		System.arraycopy(parmVector.get(), 0, finalParmVector, 0, 4);
		System.arraycopy(parmSEVector.get(), 0, finalParmSEVector, 0, 4);
		// Tracks the position in the packed estimates beyond the first four; it advances only for
		// included slots and carries over from the AR loop to the MA loop.
		int startPos = 0;
		for (int i = 0; i < new_AR_P; i++) {
			if (isInModel[4 + i]) {
				finalParmVector[4 + i] = parmVector.get(4 + startPos);
				finalParmSEVector[4 + i] = parmSEVector.get(4 + startPos);
				startPos++;
			} else {
				finalParmVector[4 + i] = 0;
				finalParmSEVector[4 + i] = 0;
			}
		}
		int AR_P = settings.getAr_P();
		for (int i = 0; i < new_MA_Q; i++) {
			if (isInModel[4 + AR_P + i]) {
				finalParmVector[4 + new_AR_P + i] = parmVector.get(4 + startPos);
				finalParmSEVector[4 + new_AR_P + i] = parmSEVector.get(4 + startPos);
				startPos++;
			} else {
				finalParmVector[4 + new_AR_P + i] = 0;
				finalParmSEVector[4 + new_AR_P + i] = 0;
			}
		}
		// Overwrites the caller's settings with the trimmed orders, which later output code reads
		// through the same settings object.
		settings.setAr_P(new_AR_P);
		settings.setMa_Q(new_MA_Q);
		model.SetParmAll(finalParmVector, false);
		model.SetParmSEAll(finalParmSEVector, false);
		model.setGarchState(new TSDataSeries(ySeries));
		// Counts every slot of the final vector, zeroed interior lags included, as a parameter.
		degreesOfFreedom[0] = ySeries.length - finalParmVector.length;
	}

	private static int getValidParmLen(boolean[] isInModel) {
		int validParmLen = 0;
		for (int i = 0; i < isInModel.length; i++) {
			if (isInModel[i])
				validParmLen++;
		}
		return validParmLen;
	}

	/**
	 * Maps a packed index back to a full slot, assuming slots 0-3 are always included (startPos
	 * begins at 3). For example, flags [T,T,T,T,F,T,T] with index 5 skip slot 4, count slot 5 as
	 * 4, and clear slot 6.
	 */
	private static void deleteInsignifParm(boolean[] isInModel,
			boolean[] newIsInModel, int index) {
		int startPos = 3;
		for (int i = 4; i < isInModel.length; i++) {
			if (isInModel[i]) {
				startPos++;
				if (startPos == index) {
					newIsInModel[i] = false;
					break;
				}
			}
		}
	}

	/**
	 * Sample variance with an n-1 denominator. It feeds the GARCH starting values on both paths.
	 */
	private static double computeVariance(double[] ySeries) {
		double variance;
		double mean = 0.0;
		for (int i = 0; i < ySeries.length; i++) {
			mean += ySeries[i];
		}
		mean /= (double) ySeries.length;
		variance = 0.0;
		for (int i = 0; i < ySeries.length; i++) {
			variance += (ySeries[i] - mean) * (ySeries[i] - mean);
		}
		variance /= (double) (ySeries.length - 1);
		return variance;
	}
}
