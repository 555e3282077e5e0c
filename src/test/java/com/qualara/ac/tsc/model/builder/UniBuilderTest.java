package com.qualara.ac.tsc.model.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ESSettings;

import org.junit.jupiter.api.Test;

/**
 * Forecasts of the models built, worked out by hand.
 */
public class UniBuilderTest {

	private static final FieldID ID = new FieldID("0-0");

	private static TSFModel es(TrendSeasonType trend, TrendSeasonType season, int period, double... y) {
		ESSettings settings = new ESSettings();
		settings.setTrendType(trend);
		settings.setSeasonType(season);
		settings.setPeriod(period);
		return new UniBuilder(settings).buildModel(y, ID)[0];
	}

	@Test
	public void holtForecastsALineAndWintersItsSeason() {
		// y = 3 + 2t: the first difference starts the trend and no error ever moves it
		TSFModel holt = es(TrendSeasonType.additive, TrendSeasonType.none, 1, 3, 5, 7, 9, 11, 13, 15, 17);
		assertArrayEquals(new double[] {19, 21, 23}, holt.forecast(3), 1e-6);
		// three cycles of 1, 5, 3, 7 around 4: the season is forecast as it is
		TSFModel winters = es(TrendSeasonType.none, TrendSeasonType.additive, 4, 1, 5, 3, 7, 1, 5, 3, 7, 1, 5, 3, 7);
		assertArrayEquals(new double[] {1, 5, 3, 7, 1}, winters.forecast(5), 1e-6);
		// leading and trailing missing values are left out; the forecast follows the last valid point
		TSFModel padded = es(TrendSeasonType.none, TrendSeasonType.none, 1, Double.NaN, 4, 4, 4, 4, Double.NaN);
		assertEquals(4, padded.getLastIndex());
		assertArrayEquals(new double[] {4, 4}, padded.forecast(2), 1e-9);
	}

	@Test
	public void randomWalkWithDriftForecastsItsMeanStep() {
		double[] y = {10, 12, 11, 15, 16, 18, 17, 21};
		ArimaSettings settings = new ArimaSettings();
		settings.setOrders(ID, new int[] {0, 1, 0, 0, 0, 0});
		UniBuilder builder = new UniBuilder(settings);
		TSFModel model = builder.buildModel(y, ID)[0];
		// the mean step is (21 - 10) / 7
		double step = 11.0 / 7;
		assertArrayEquals(new double[] {21 + step, 21 + 2 * step}, model.forecast(2), 1e-5);
		// the error variance of h steps is h sigma2, sigma2 the variance of the steps about their mean
		double ss = 0;
		for (int t = 1; t < y.length; t++) {
			ss += (y[t] - y[t - 1] - step) * (y[t] - y[t - 1] - step);
		}
		double sigma2 = ss / 6;
		assertArrayEquals(new double[] {sigma2, 2 * sigma2, 3 * sigma2}, model.forecastVariance(3), 1e-5);
		// one step fit: the last point less its residual
		double[] fitted = builder.getHistoricalFit().get(0).GetFittedValues();
		assertEquals(17 + step, fitted[7], 1e-5);
		assertTrue(Double.isNaN(fitted[0]));
	}

	@Test
	public void tooShortOrNonPositiveSeriesIsRefused() {
		ACException e = assertThrows(ACException.class, () -> es(TrendSeasonType.none, TrendSeasonType.additive, 4, 1, 2, 3, 4, 5));
		assertEquals(Messages.INVALID_DATA.getCode(), e.getLocMsg().getCode());
		e = assertThrows(ACException.class, () -> es(TrendSeasonType.multiplicative, TrendSeasonType.none, 1, 1, 2, 0, 4, 5, 6));
		assertEquals(Messages.INVALID_DATA.getCode(), e.getLocMsg().getCode());
	}

	@Test
	public void modelWithAPredictorRunsOnTheSeriesLessItsRegression() {
		// AR(1) about 10 with phi 0.5 of z = y - 2x: fits and forecasts add 2x back
		TSFModel model = new TSFModel(new int[] {1, 0, 0, 0, 0, 0}, 1, true, BFSharedConst.TSFunctionType.kNone);
		model.setPredictors(new String[] {"0-1"});
		model.SetParmAll(new double[] {10, 0.5, 2});
		double[] x = {1, 3, 2, 5, 4};
		double[] z = {12, 9, 11, 8, 14};
		double[] y = new double[5];
		for (int t = 0; t < 5; t++) {
			y[t] = z[t] + 2 * x[t];
		}
		TSHistoricalFit fit = UniBuilder.applyModel(model, y, 5, new double[][] {x});
		assertEquals(10 + 0.5 * (8 - 10) + 2 * 4, fit.GetFittedValues()[4], 1e-9);
		model.setPredictorFutures(new double[][] {{6}});
		assertEquals(10 + 0.5 * (14 - 10) + 2 * 6, model.forecast(1)[0], 1e-9);
	}
}
