/*
 * Reads a model container once, in the constructor, and keeps its content in memory: the data
 * preparation output, the data model, and a map from the modelName of each TimeSeriesModel element
 * to a TSFModel built from that element. readModel turns one PMML element into a model and
 * flattens its parameters into a single array in a fixed order. addArray, child and children walk
 * the DOM by local name, so prefixed tags match as well. The target-list getters split that one
 * map by model kind and by whether an ARIMA model has predictors, and subclasses change the map in
 * place through getModels.
 */
package com.qualara.ac.tsc.score.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a model container of the model building components: the data preparation output and
 * the data model of the series the models were built on, and the models (PMML), one for each
 * target, by the target's series id.
 */
public class ContainerParser {

	/**
	 * These are the entry names looked up in the container; when one is absent, entry fails with
	 * PMML_NOT_EXISTING and the entry's name.
	 */
	private static final String TSDP_ENTRY = "TSDPOutput.json";
	private static final String DATA_MODEL_ENTRY = "DataModel.xml";
	private static final String PMML_ENTRY = "PMML.xml";

	private TSDPOutput tsdpOutput;
	private DataModel dataModel;
	/**
	 * Keyed by modelName. The LinkedHashMap keeps document order, so the target lists come out in
	 * PMML order. A repeated modelName keeps the later element's model in the first one's
	 * position.
	 */
	private final Map<String, TSFModel> models = new LinkedHashMap<String, TSFModel>();

	/**
	 * With false, a container without PMML.xml is not a valid input; reading it fails.
	 */
	public ContainerParser(ReadableContainer container) {
		this(container, false);
	}

	/**
	 * @param allowOnlyTsdp whether a container with the data preparation output alone (no
	 *            models) is read too
	 */
	public ContainerParser(ReadableContainer container, boolean allowOnlyTsdp) {
		// The container is opened here and closed in the finally block, so it is closed again
		// whether the constructor returns or throws.
		container.open();
		try {
			// This is the data-preparation-only case: it needs both the flag and an absent
			// PMML.xml. dataModel stays null and models stays empty, which is what the
			// re-estimation subclass tests to detect it.
			if (allowOnlyTsdp && !container.getEntriesSet().contains(PMML_ENTRY)) {
				tsdpOutput = new TSDPOutput(entry(container, TSDP_ENTRY), false);
				return;
			}
			tsdpOutput = new TSDPOutput(entry(container, TSDP_ENTRY), true, true);
			dataModel = ScoreUtils.parseDataModel(entry(container, DATA_MODEL_ENTRY));
			// Namespace awareness gives elements a local name, which the wildcard namespace lookup
			// and children's name match rely on. XInclude processing is switched off.
			DocumentBuilderFactory factory = XmlUtils.newDocumentBuilderFactory();
			factory.setNamespaceAware(true);
			factory.setXIncludeAware(false);
			Document pmml = factory.newDocumentBuilder().parse(entry(container, PMML_ENTRY));
			// Finds every TimeSeriesModel element at any depth, in any namespace, in document
			// order.
			NodeList list = pmml.getElementsByTagNameNS("*", "TimeSeriesModel");
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				models.put(element.getAttribute("modelName"), readModel(element));
			}
		} catch (ACException e) {
			// An ACException, such as a missing entry, passes through with its own message.
			throw e;
		} catch (Exception e) {
			// Any other failure is reported as a PMML parse error. This covers I/O, XML syntax,
			// bad numbers, and a required element or attribute that is absent.
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		} finally {
			IOUtils.close(container);
		}
	}

	/**
	 * Returns the entry's stream for the caller to read; it never returns null for a missing
	 * entry.
	 */
	private static InputStream entry(ReadableContainer container, String name) {
		ContainerReadEntry entry = container.getEntry(name);
		if (entry == null) {
			throw new ACException(ACMessages.PMML_NOT_EXISTING, name);
		}
		return entry.getData();
	}

	/**
	 * @return the model of a time series model element
	 */
	static TSFModel readModel(Element element) {
		// Holds the Extension values by name; a repeated name keeps the last value. sigma2 and
		// numObs are parsed at the end and must be present.
		Map<String, String> extensions = new HashMap<String, String>();
		for (Element extension : children(element, "Extension")) {
			extensions.put(extension.getAttribute("name"), extension.getAttribute("value"));
		}
		TSFModel model;
		// This is the flat parameter list. For exponential smoothing it holds alpha, gamma, phi
		// and delta, each only when its element applies. For ARIMA it holds the constant,
		// nonseasonal AR, nonseasonal MA, seasonal AR, seasonal MA, then each regressor's
		// numerator factors.
		List<Double> parms = new ArrayList<Double>();
		// The presence of ExponentialSmoothing decides the model kind; any element without it is
		// read as ARIMA.
		Element es = child(element, "ExponentialSmoothing");
		if (es != null) {
			BFSharedConst.TSFunctionType transformation = BFSharedConst.TSFunctionType.fromString(es.getAttribute("transformation"));
			Element level = child(es, "Level");
			Element trend = child(es, "Trend_ExpoSmooth");
			Element season = child(es, "Seasonality_ExpoSmooth");
			TrendSeasonType trendType = TrendSeasonType.none;
			// Level is required for exponential smoothing; alpha is always the first parameter.
			parms.add(Double.parseDouble(level.getAttribute("alpha")));
			if (trend != null) {
				String type = trend.getAttribute("trend");
				// PMML spells the damped trend damped_additive. Any other value must equal an enum
				// constant exactly, or valueOf throws.
				trendType = "damped_additive".equals(type) ? TrendSeasonType.damped : TrendSeasonType.valueOf(type);
				parms.add(Double.parseDouble(trend.getAttribute("gamma")));
				// phi is added only for a damped trend. For example, a damped trend with an
				// additive season gives four values: alpha, gamma, phi, delta.
				if (trendType == TrendSeasonType.damped) {
					parms.add(Double.parseDouble(trend.getAttribute("phi")));
				}
			}
			TrendSeasonType seasonType = TrendSeasonType.none;
			// With no Seasonality_ExpoSmooth, the season type stays none and the period stays 1.
			int period = 1;
			if (season != null) {
				seasonType = TrendSeasonType.valueOf(season.getAttribute("type"));
				period = Integer.parseInt(season.getAttribute("period"));
				parms.add(Double.parseDouble(season.getAttribute("delta")));
			}
			model = new TSFModel(trendType, seasonType, period, transformation);
		} else {
			Element arima = child(element, "ARIMA");
			BFSharedConst.TSFunctionType transformation = BFSharedConst.TSFunctionType.fromString(arima.getAttribute("transformation"));
			Element nonSeasonal = child(arima, "NonseasonalComponent");
			Element seasonal = child(arima, "SeasonalComponent");
			// The orders are p, d, q, P, D, Q. Without a SeasonalComponent, the seasonal three
			// stay 0 and the period stays 1.
			int[] orders = new int[6];
			orders[0] = Integer.parseInt(nonSeasonal.getAttribute("p"));
			orders[1] = Integer.parseInt(nonSeasonal.getAttribute("d"));
			orders[2] = Integer.parseInt(nonSeasonal.getAttribute("q"));
			int period = 1;
			if (seasonal != null) {
				orders[3] = Integer.parseInt(seasonal.getAttribute("P"));
				orders[4] = Integer.parseInt(seasonal.getAttribute("D"));
				orders[5] = Integer.parseInt(seasonal.getAttribute("Q"));
				period = Integer.parseInt(seasonal.getAttribute("period"));
			}
			// A missing includeConstant, or any value but true (ignoring case), means no constant,
			// and then constantTerm is not read.
			boolean constant = Boolean.parseBoolean(extensions.get("includeConstant"));
			model = new TSFModel(orders, period, constant, transformation);
			if (constant) {
				parms.add(Double.parseDouble(arima.getAttribute("constantTerm")));
			}
			// addArray skips a missing component or part. For example, ARIMA(1,0,1) with a
			// constant and no season gives three values: constant, AR, MA.
			addArray(parms, nonSeasonal, "AR");
			addArray(parms, nonSeasonal, "MA");
			addArray(parms, seasonal, "AR");
			addArray(parms, seasonal, "MA");
			// Only direct DynamicRegressor children count. The predictor names and their numerator
			// factors are appended in the same order.
			List<Element> regressors = children(arima, "DynamicRegressor");
			String[] predictors = new String[regressors.size()];
			for (int j = 0; j < predictors.length; j++) {
				predictors[j] = regressors.get(j).getAttribute("field");
				addArray(parms, child(regressors.get(j), "Numerator"), "NonseasonalFactor");
			}
			model.setPredictors(predictors);
		}
		double[] values = new double[parms.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = parms.get(i);
		}
		model.SetParmAll(values);
		// The error variance and observation count come only from the Extension elements.
		model.setErrorStats(Double.parseDouble(extensions.get("sigma2")), Integer.parseInt(extensions.get("numObs")));
		// The target is the modelName, the same key under which the constructor stores the model.
		model.setTarget(element.getAttribute("modelName"));
		return model;
	}

	/**
	 * Appends the whitespace-separated numbers of the first Array under component/name. A null
	 * component or a missing part adds nothing.
	 */
	private static void addArray(List<Double> parms, Element component, String name) {
		Element part = component == null ? null : child(component, name);
		if (part == null) {
			return;
		}
		NodeList arrays = part.getElementsByTagNameNS("*", "Array");
		// Trimming before the split stops leading whitespace from producing an empty token that
		// parseDouble would reject. A blank Array adds no values.
		String text = arrays.item(0).getTextContent().trim();
		for (String value : text.isEmpty() ? new String[0] : text.split("\\s+")) {
			parms.add(Double.parseDouble(value));
		}
	}

	/**
	 * Returns the first matching direct child, or null; deeper descendants are not searched.
	 */
	private static Element child(Element parent, String name) {
		List<Element> result = children(parent, name);
		return result.isEmpty() ? null : result.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// The local name ignores any prefix; the node name is used only for nodes that have no
			// local name.
			if (node instanceof Element && name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	public TSDPOutput getTsdpOutput() {
		return tsdpOutput;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	/**
	 * @return the model of the target, or null
	 */
	public TSFModel getModel(String target) {
		// Returns null when the target has no model, and for every target in a
		// data-preparation-only container.
		return models.get(target);
	}

	/**
	 * @return the targets with exponential smoothing models
	 */
	public List<String> getEsModelTargetList() {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, TSFModel> entry : models.entrySet()) {
			// Every model that is not ARIMA counts as exponential smoothing, matching readModel's
			// two branches.
			if (!entry.getValue().isArima()) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/**
	 * @return the targets with ARIMA models
	 */
	public List<String> getArimaModelTargetList() {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, TSFModel> entry : models.entrySet()) {
			if (entry.getValue().isArima()) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/**
	 * @return the targets with ARIMA models without predictors
	 */
	public List<String> getNoPredictorArimaModelTargetList() {
		// The ARIMA list is built fresh on each call, so removing from it leaves the models
		// untouched.
		List<String> result = getArimaModelTargetList();
		result.removeAll(getPredictorArimaModelTargetList());
		return result;
	}

	/**
	 * @return the targets with ARIMA models with predictors
	 */
	public List<String> getPredictorArimaModelTargetList() {
		List<String> result = new ArrayList<String>();
		for (String target : getArimaModelTargetList()) {
			// readModel gives every ARIMA model a predictor array, which is empty when it has no
			// DynamicRegressor.
			if (models.get(target).getPredictors().length > 0) {
				result.add(target);
			}
		}
		return result;
	}

	/**
	 * @return the predictors of each ARIMA target
	 */
	public Map<String, ArrayList<String>> getArimaModel() {
		// Unlike the lists, this map has no order. Each value is a new list, so editing it leaves
		// the model's predictors alone.
		Map<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
		for (String target : getArimaModelTargetList()) {
			result.put(target, new ArrayList<String>(Arrays.asList(models.get(target).getPredictors())));
		}
		return result;
	}

	/**
	 * @return the models by their targets
	 */
	protected Map<String, TSFModel> getModels() {
		// Returns the live map, not a copy; changes made here show in every getter.
		return models;
	}

	/**
	 * @return whether the container holds no model to score with
	 */
	public boolean isNot_score() {
		// Also true for a data-preparation-only container, whose map stays empty.
		return models.isEmpty();
	}
}
