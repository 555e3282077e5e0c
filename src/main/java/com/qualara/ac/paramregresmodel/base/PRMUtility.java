/*
 * Derives the field list and the status definition that the modeling passes on as parameters,
 * turns the list values that ADMM hands on into double arrays and bit sets, and writes the fits of
 * PRMController into output containers. The StatXML writer puts out every fit, while the PMML
 * writer puts out only the fit flagged selected, so without a selected fit no PMML container is
 * added. Both write through an XMLStreamWriter callback given to XMLHelper and wrap stream errors
 * in ACException.
 */
package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramregresmodel.mr.PRMController.FitStats;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.ListVal;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.format.FormatWriter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helpers of parametric regression modeling: the parameters it derives, the conversion of the
 * values ADMM hands on, and the export of the fitted models.
 */
public class PRMUtility {

	/**
	 * Single-field parameters, read in this order; a parameter that is not set yields null, which
	 * the filter below drops.
	 */
	private static final String[] FIELD_PARAMS = { "beginField", "endField", "truncationField", "statusField",
			"freqField", "subjectField", "intervalField" };
	/**
	 * List parameters whose names follow the single fields; a list that is not set is skipped.
	 */
	private static final String[] FIELD_LIST_PARAMS = { "strataFields", "predictorFields" };

	/**
	 * @return "customerFieldsList": the fields of the data that the parameters name, in the order
	 *         of the parameters
	 */
	public static Parameter createCustomerFieldsList(Parameters parameters, VarList varList) {
		ParamParser parser = ParamParser.getParser(parameters);
		List<ParamValue> fields = new ArrayList<ParamValue>();
		List<String> names = new ArrayList<String>();
		for (String p : FIELD_PARAMS) {
			names.add(parser.getString(p));
		}
		for (String p : FIELD_LIST_PARAMS) {
			if (parser.getStringList(p) != null) {
				names.addAll(parser.getStringList(p));
			}
		}
		// A name is kept only if it is set, non-empty and found in varList, so with no varList the
		// result is empty; duplicates are not removed, so a field named both as a stratum and as a
		// predictor appears twice.
		for (String name : names) {
			if (name != null && !name.isEmpty() && varList != null && varList.indexOf(name) != -1) {
				fields.add(new StringParamValue(name));
			}
		}
		return new Parameter("customerFieldsList", new ListParamValue(new IterableParamValues(fields)));
	}

	/**
	 * @return the status definition of the prepared subject data, whose "status" field holds 1 for
	 *         a failure and 0 for a right censoring
	 */
	public static Parameter makeDefinedStatusParameter() {
		return new Parameter("definedStatus", new StructParamValue(
				new Parameter("failure", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("1"))))),
				new Parameter("rightCensored", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("0")))))));
	}

	/** @return the numbers of the list */
	public static double[] toDoubleArray(ListVal list) {
		double[] values = new double[list.size()];
		for (int i = 0; i < values.length; i++) {
			// Each element must hold a Number; any other value fails the cast with a
			// ClassCastException.
			values[i] = ((Number) list.getElement(i).getUnderlyingValue()).doubleValue();
		}
		return values;
	}

	/** @return the flags of the list, a value that is true or not 0 setting its bit */
	public static CCBitSet toBitSet(ListVal list) {
		CCBitSet bits = new CCBitSet(list.size());
		for (int i = 0; i < list.size(); i++) {
			Object v = list.getElement(i).getUnderlyingValue();
			// A Boolean is used as it is, a Number sets the bit when it is nonzero, and any other
			// value clears it: [true, 0, 2.5, "x"] sets bits 0 and 2.
			bits.set(i, v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).doubleValue() != 0);
		}
		return bits;
	}

	/**
	 * Adds the StatXML container of the fitted models to the output containers: each distribution
	 * with its log-likelihood, criteria and estimates, and the one chosen.
	 */
	public static void writeStatXML2Container(DataModel dataModel, ContainerService containerService,
			Parameters parameters, final List<FitStats> stats, List<ReadableContainer> outputContainers) {
		outputContainers.add(XMLHelper.writeStatXML2Container(containerService, new FormatWriter<XMLStreamWriter>() {
			@Override
			public void write(XMLStreamWriter w) {
				try {
					w.writeStartElement("StatXML");
					w.writeStartElement("ParametricRegression");
					for (FitStats fit : stats) {
						w.writeStartElement("Distribution");
						w.writeAttribute("name", fit.distribution.toString());
						w.writeAttribute("selected", Boolean.toString(fit.selected));
						w.writeAttribute("converged", Boolean.toString(fit.converged));
						w.writeAttribute("logLikelihood", Double.toString(fit.logLik));
						w.writeAttribute("AIC", Double.toString(fit.aic()));
						// AIC is always written, so the chosen criterion gets its own attribute
						// only when it differs; with BIC, k = 3, n = 100 and logLik = -50, AIC is
						// 6 + 100 = 106 and BIC is 3 ln 100 + 100, about 113.8.
						if (!"AIC".equals(fit.criterionName)) {
							w.writeAttribute(fit.criterionName, Double.toString(fit.criterion()));
						}
						writeParameters(w, fit);
						w.writeEndElement();
					}
					w.writeEndElement();
					w.writeEndElement();
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
				}
			}
		}));
	}

	/**
	 * Pairs each name with the estimate at the same index, so estimates must be at least as long
	 * as paramNames.
	 */
	private static void writeParameters(XMLStreamWriter w, FitStats fit) throws XMLStreamException {
		for (int i = 0; i < fit.paramNames.size(); i++) {
			w.writeStartElement("Parameter");
			w.writeAttribute("name", fit.paramNames.get(i));
			w.writeAttribute("estimate", Double.toString(fit.estimates[i]));
			w.writeEndElement();
		}
	}

	/**
	 * Adds the PMML container of the selected model to the output containers: a regression model
	 * of the location x'b of the log of the time, with the distribution and its scale as an
	 * extension.
	 */
	public static void writePMML2Container(final DataModel dataModel, ContainerService containerService,
			Parameters parameters, final List<FitStats> stats, List<ReadableContainer> outputContainers,
			ApplicationInfo applicationInfo) {
		FitStats chosen = null;
		// The loop does not stop at the first match, so if several fits are flagged the last one
		// wins.
		for (FitStats fit : stats) {
			if (fit.selected) {
				chosen = fit;
			}
		}
		if (chosen == null) {
			return;
		}
		// A final copy lets the anonymous writer capture the fit, since chosen is reassigned in
		// the loop above.
		final FitStats fit = chosen;
		outputContainers.add(XMLHelper.writePMML2Container(containerService, new FormatWriter<XMLStreamWriter>() {
			@Override
			public void write(XMLStreamWriter w) {
				try {
					w.writeStartElement("PMML");
					w.writeDefaultNamespace("http://www.dmg.org/PMML-4_2");
					w.writeAttribute("version", "4.2");
					w.writeEmptyElement("Header");
					w.writeStartElement("DataDictionary");
					int p = fit.predictors.size();
					// Writes the p predictor fields, then one more at index p for the target
					// logTimeLocation.
					for (int i = 0; i <= p; i++) {
						w.writeEmptyElement("DataField");
						w.writeAttribute("name", i < p ? fit.predictors.get(i) : "logTimeLocation");
						w.writeAttribute("optype", "continuous");
						w.writeAttribute("dataType", "double");
					}
					w.writeEndElement();
					w.writeStartElement("RegressionModel");
					w.writeAttribute("functionName", "regression");
					w.writeStartElement("Extension");
					w.writeAttribute("name", "distribution");
					w.writeAttribute("value", fit.distribution.toString());
					w.writeEndElement();
					// Estimates hold the intercept, p coefficients, then the scale if there is
					// one: with p = 2 a Weibull fit has 4 values and its scale is estimates[3],
					// while an exponential fit, trimmed to 3 values, writes no scale.
					if (fit.estimates.length > p + 1) {
						w.writeEmptyElement("Extension");
						w.writeAttribute("name", "scale");
						w.writeAttribute("value", Double.toString(fit.estimates[p + 1]));
					}
					w.writeStartElement("MiningSchema");
					for (int i = 0; i <= p; i++) {
						w.writeEmptyElement("MiningField");
						w.writeAttribute("name", i < p ? fit.predictors.get(i) : "logTimeLocation");
						if (i == p) {
							w.writeAttribute("usageType", "target");
						}
					}
					w.writeEndElement();
					w.writeStartElement("RegressionTable");
					// estimates[0] is the intercept, and predictor i takes estimates[i + 1].
					w.writeAttribute("intercept", Double.toString(fit.estimates[0]));
					for (int i = 0; i < p; i++) {
						w.writeEmptyElement("NumericPredictor");
						w.writeAttribute("name", fit.predictors.get(i));
						w.writeAttribute("coefficient", Double.toString(fit.estimates[i + 1]));
					}
					// Closes RegressionTable, RegressionModel and PMML, in that order.
					w.writeEndElement();
					w.writeEndElement();
					w.writeEndElement();
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
				}
			}
		}));
	}
}
