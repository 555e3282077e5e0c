/*
 * Two seeded 24-point series are built, one with a period-4 pattern and one with a linear trend,
 * and ExpertComponent runs on them with 4 seasons. The test reads each model's type from StatXML
 * and compares it with the model of least BIC found by building every candidate directly with
 * UniBuilder. The BIC is computed in the test from the non-NaN noise residuals and the model's
 * parameter count.
 */
package com.qualara.ac.tsc;

import static com.qualara.ac.tsc.TSRun.documents;
import static com.qualara.ac.tsc.TSRun.series;
import static com.qualara.ac.tsc.TSRun.targets;
import static com.qualara.ac.tsc.TSRun.tsdp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.settings.ESSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;

import java.util.Random;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The Expert Modeler through the stream executor picks, for each target, the exponential
 * smoothing model of least BIC.
 */
public class ExpertComponentTest {

	@Test
	public void picksTheSmoothingModelOfLeastBIC() throws Exception {
		Random random = new Random(5);
		double[] seasonal = new double[24];
		double[] trend = new double[24];
		// The seasonal series repeats 10, 14, 12, 18 plus noise with standard deviation 0.3; the
		// trend series rises by 1.5 per step from 20.
		double[] pattern = {10, 14, 12, 18};
		for (int t = 0; t < 24; t++) {
			seasonal[t] = pattern[t % 4] + 0.3 * random.nextGaussian();
			trend[t] = 20 + 1.5 * t + 0.3 * random.nextGaussian();
		}
		// The seasons value 4 matches the period used in best().
		Parameters params = new Parameters(targets("north", "south"), new Parameter("seasons", new ListParamValue(new IntParamValue(4))));
		Document stat = documents(TSRun.run(new ExpertComponent(), params, series(new String[] {"north", "south"}, seasonal, trend),
				tsdp(24), new UniTaskParallelMapComponent())).get("StatXML");
		assertEquals(best(seasonal), type(stat, "0-0"));
		assertEquals(best(trend), type(stat, "1-0"));
	}

	private static String type(Document stat, String series) throws Exception {
		return (String) XPathFactory.newInstance().newXPath().evaluate("//Model[@series='" + series + "']/@type", stat, XPathConstants.STRING);
	}

	/** The model of least BIC, each candidate built on its own. */
	private static String best(double[] y) {
		TrendSeasonType n = TrendSeasonType.none;
		TrendSeasonType a = TrendSeasonType.additive;
		TrendSeasonType m = TrendSeasonType.multiplicative;
		// The damped trend is tried only without a season; the multiplicative season is tried only
		// with no trend or an additive trend.
		TrendSeasonType[][] types = {{n, n}, {a, n}, {TrendSeasonType.damped, n}, {n, a}, {a, a}, {n, m}, {a, m}};
		String best = null;
		double least = Double.MAX_VALUE;
		for (TrendSeasonType[] type : types) {
			ESSettings settings = new ESSettings();
			settings.setTrendType(type[0]);
			settings.setSeasonType(type[1]);
			settings.setPeriod(4);
			UniBuilder builder = new UniBuilder(settings);
			TSFModel model = builder.buildModel(y, new FieldID("0-0"))[0];
			double sse = 0;
			int count = 0;
			// NaN residuals are skipped, so count is the number of residuals actually used.
			for (double r : builder.getHistoricalFit().get(0).GetNoiseResiduals()) {
				if (!Double.isNaN(r)) {
					sse += r * r;
					count++;
				}
			}
			// BIC = count ln(SSE/count) + k ln(count). For example, count 20, SSE 2 and k 3 give
			// 20 ln 0.1 + 3 ln 20 ≈ −46.05 + 8.99 = −37.06.
			double bic = count * Math.log(sse / count) + model.getNumParams() * Math.log(count);
			if (bic < least) {
				least = bic;
				// The model name is what the test compares with the StatXML type attribute.
				best = model.getModelName();
			}
		}
		return best;
	}
}
