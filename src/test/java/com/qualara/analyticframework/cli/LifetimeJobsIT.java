package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parametric distribution fitting and parametric regression jobs run through the start on the
 * shipped examples.
 */
class LifetimeJobsIT {

	@TempDir
	Path out;

	private String code(String... args) {
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	/** @return the number the xpath gives on the XML file of the output folder */
	private double num(String file, String xpath) throws Exception {
		return Double.parseDouble(XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve(file).toFile())));
	}

	@Test
	void distributionFitGivesTheExponentialRatePerGroup() throws Exception {
		// group a: complete lifetimes 1, 2, 3, 6: rate 1 / mean = 1/3, standard error rate / sqrt(4),
		// ln L = 4 ln(1/3) - 4; group b: 2 failures over a total time of 12, rate 1/6
		RunStream.run(new String[] { "examples/paramDistFit/stream.xml", out.toString(), "pdf=examples/paramDistFit/input.csv" });
		String a = "//Partition[@group='g:a']/Distribution";
		assertEquals(1.0 / 3, num("pdf/StatXML.xml", a + "/Parameter[@name='rate']/@estimate"), 1e-6);
		assertEquals(1.0 / 6, num("pdf/StatXML.xml", a + "/Parameter[@name='rate']/@stdError"), 1e-4);
		assertEquals(4 * Math.log(1.0 / 3) - 4, num("pdf/StatXML.xml", a + "/@logLikelihood"), 1e-9);
		assertEquals(1.0 / 6, num("pdf/StatXML.xml", "//Partition[@group='g:b']/Distribution/Parameter[@name='rate']/@estimate"), 1e-6);
	}

	@Test
	void distributionFitRefusesANegativeInitialRate() {
		assertEquals("AEQWE0004E", code("examples/paramDistFit/negative-initial.xml", out.toString(), "pdf=examples/paramDistFit/input.csv"));
	}

	@Test
	void regressionOfTheLogMeanOnAFlag() throws Exception {
		// lifetimes 1, 3 at x = 0 (mean 2) and 2, 6 at x = 1 (mean 4): intercept ln 2, coefficient ln 4 - ln 2
		RunStream.run(new String[] { "examples/paramRegression/stream.xml", out.toString(), "prm=examples/paramRegression/input.csv" });
		assertEquals(Math.log(2), num("prm/StatXML.xml", "//Distribution/Parameter[@name='(Intercept)']/@estimate"), 1e-3);
		assertEquals(Math.log(2), num("prm/StatXML.xml", "//Distribution/Parameter[@name='x']/@estimate"), 1e-3);
		assertEquals(-2 * Math.log(2) - 2 * Math.log(4) - 4, num("prm/StatXML.xml", "//Distribution/@logLikelihood"), 1e-3);
		assertEquals(Math.log(2), num("prm_1/PMML.xml", "//*[local-name()='NumericPredictor'][@name='x']/@coefficient"), 1e-3);
	}

	@Test
	void weibullRegressionReachesTheMaximumLikelihood() throws Exception {
		// 24 censored lifetimes against dose and site; the estimates of an independent fit
		RunStream.run(new String[] { "examples/paramRegression/weibull.xml", out.toString(), "prm=examples/paramRegression/lifetimes.csv" });
		String p = "//Distribution/Parameter[@name='%s']/@estimate";
		assertEquals(1.3100, num("prm/StatXML.xml", String.format(p, "(Intercept)")), 1e-3);
		assertEquals(0.7334, num("prm/StatXML.xml", String.format(p, "dose")), 1e-3);
		assertEquals(-1.7131, num("prm/StatXML.xml", String.format(p, "site")), 1e-3);
		assertEquals(0.8419, num("prm/StatXML.xml", String.format(p, "scale")), 1e-3);
		assertEquals(-29.7815, num("prm/StatXML.xml", "//Distribution/@logLikelihood"), 1e-3);
		assertEquals(-1.7131, num("prm_1/PMML.xml", "//*[local-name()='NumericPredictor'][@name='site']/@coefficient"), 1e-3);
		// one StatXML and one PMML container
		assertFalse(Files.exists(out.resolve("prm_2")));
	}

	@Test
	void autoSelectsTheDistributionOfTheLowestAIC() throws Exception {
		// AIC: exponential 66.12, log-logistic 67.13, log-normal 67.16, Weibull 67.56
		RunStream.run(new String[] { "examples/paramRegression/auto.xml", out.toString(), "prm=examples/paramRegression/lifetimes.csv" });
		assertEquals(4, num("prm/StatXML.xml", "count(//Distribution)"));
		assertEquals(1, num("prm/StatXML.xml", "count(//Distribution[@selected='true'])"));
		assertEquals(66.1198, num("prm/StatXML.xml", "//Distribution[@selected='true'][@name='EXPONENTIAL']/@AIC"), 1e-3);
		assertEquals(67.1255, num("prm/StatXML.xml", "//Distribution[@name='LOGLOGISTIC']/@AIC"), 1e-3);
		assertFalse(Files.exists(out.resolve("prm_2")));
	}

	@Test
	void autoSelectsTheDistributionOfTheLowestBICOverTheRecordsUsed() throws Exception {
		// 32 of 33 records (one lacks its dose); AIC would take the Weibull (103.24 against 104.36),
		// BIC = k ln 32 - 2 ln L takes the exponential (108.7595 against 109.1028)
		RunStream.run(new String[] { "examples/paramRegression/auto-bic.xml", out.toString(), "prm=examples/paramRegression/lifetimes32.csv" });
		assertEquals(1, num("prm/StatXML.xml", "count(//Distribution[@selected='true'])"));
		assertEquals(108.7595, num("prm/StatXML.xml", "//Distribution[@selected='true'][@name='EXPONENTIAL']/@BIC"), 1e-3);
		assertEquals(109.1028, num("prm/StatXML.xml", "//Distribution[@name='WEIBULL']/@BIC"), 1e-3);
	}

	@Test
	void regressionRefusesAnUnknownPredictor() {
		assertEquals("AEQAC0008E", code("examples/paramRegression/unknown-predictor.xml", out.toString(), "prm=examples/paramRegression/input.csv"));
	}
}
