/*
 * Reads the parameters of ES, ARIMA, Expert Modeler and re-estimation runs into their settings
 * objects. Each public parse method goes through parseCommon, which resolves the dimension, metric
 * and values fields of the data preparation output to indexes in the var list, reads the targets,
 * the seasons, the performance options and, last, the score settings. Targets become FieldIDs
 * through fieldIds and expand, which turn each name list into one category code per field. The
 * model-specific checks on seasons run after parseCommon, because the period they test is read
 * there.
 */
package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.reestimate.mapreduce.ContainerParser4Reestimate;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the parameters of the model building components (see {@link SupportedParameters}) into
 * their settings. The series records are described by the time series data preparation output:
 * its dimension fields and metric field identify a series, its values field holds the series.
 * A target is named by a list of strings, one for each dimension and then the metric: a value, its
 * category code when the series ids are encoded, or "*" for all values.
 */
public class ParameterParser {

	/**
	 * Field metadata searched by name; when it is null, fieldIndex throws for the first field
	 * looked up, and parseScore leaves the number of time points unset.
	 */
	private final VarList varList;
	/**
	 * When null, parseCommon throws INVALID_INPUT_CONTAINER before any parameter is read.
	 */
	private final TSDPOutput tsdpOutput;

	public ParameterParser(VarList varList, TSDPOutput tsdpOutput) {
		this.varList = varList;
		this.tsdpOutput = tsdpOutput;
	}

	public void parseES(ESSettings settings, Parameters params) {
		parseCommon(settings, params);
		ParamParser parser = ParamParser.getParser(params);
		Parameter modelType = params.getParameter("esModelType");
		if (modelType != null && modelType.getValue() instanceof StructParamValue) {
			// A trend or season missing from the struct becomes none through trendSeason, so a
			// given esModelType struct replaces both types, not only the one it names.
			ParamParser typeParser = ParamParser.getParser(new Parameters((StructParamValue) modelType.getValue()));
			settings.setTrendType(trendSeason(typeParser.getString("trendType")));
			settings.setSeasonType(trendSeason(typeParser.getString("seasonType")));
		}
		String transformation = parser.getString("transformationType");
		if (transformation != null) {
			BFSharedConst.TSFunctionType type = BFSharedConst.TSFunctionType.fromString(transformation);
			// fromString gives null for an unknown name, which is reported as a settings error
			// rather than left as no transformation.
			if (type == null) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "transformationType", transformation);
			}
			settings.setTransformationType(type);
		}
		// The period was set by parseCommon from "seasons"; without that parameter it keeps
		// whatever the settings already held, so an additive or multiplicative season with a
		// period below 2 fails here.
		if (settings.getSeasonType() != TrendSeasonType.none && settings.getPeriod() < 2) {
			// a seasonal model needs a season of two points or more
			throw new ACException(ACMessages.SETTINGS_ERROR, "seasons", settings.getPeriod());
		}
	}

	public void parseArima(ArimaSettings settings, Parameters params) {
		parseCommon(settings, params);
		ParamParser parser = ParamParser.getParser(params);
		// Only the global constant is set here; per-target constants come from re-estimation.
		if (parser.hasParam("isIncludeConst")) {
			settings.setIncludeConst(parser.getBool("isIncludeConst"));
		}
		Parameter orderList = params.getParameter("targetOrderList");
		// With no order list every target keeps the ArimaSettings defaults: all six orders 0 and
		// no transformation.
		if (orderList == null || !(orderList.getValue() instanceof ListParamValue)) {
			return;
		}
		for (ParamValue entry : (ListParamValue) orderList.getValue()) {
			Parameters struct = new Parameters((StructParamValue) entry);
			ParamParser entryParser = ParamParser.getParser(struct);
			// Layout p, d, q at 0..2 and P, D, Q at 3..5; a missing list leaves its three zeros.
			// Example: noSeasonal [1,1,0] and seasonal [0,1,1] give {1,1,0,0,1,1}, and D = 1 then
			// needs a period of 2 or more.
			int[] orders = new int[6];
			copyOrders(entryParser.getIntList("noSeasonal"), orders, 0);
			copyOrders(entryParser.getIntList("seasonal"), orders, 3);
			if ((orders[3] > 0 || orders[4] > 0 || orders[5] > 0) && settings.getPeriod() < 2) {
				// seasonal orders need a season of two points or more
				throw new ACException(ACMessages.SETTINGS_ERROR, "seasons", settings.getPeriod());
			}
			String transformation = entryParser.getString("transformationType");
			BFSharedConst.TSFunctionType type = transformation == null ? BFSharedConst.TSFunctionType.kNone
					: BFSharedConst.TSFunctionType.fromString(transformation);
			if (type == null) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "transformationType", transformation);
			}
			// All targets of one entry are given this same array instance; a target named in
			// several entries keeps the orders and transformation of the last one.
			for (FieldID target : fieldIds(struct.getParameter("targetList"))) {
				settings.setOrders(target, orders);
				settings.setTransformationType(target, type);
			}
		}
	}

	private static void copyOrders(List<Integer> values, int[] orders, int offset) {
		if (values == null) {
			return;
		}
		// A list of any length other than three cannot be split into one order each, so it is
		// rejected.
		if (values.size() != 3) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetOrderList", values);
		}
		for (int i = 0; i < 3; i++) {
			orders[offset + i] = values.get(i);
		}
	}

	public void parseExpert(ExpertSettings settings, Parameters params) {
		parseCommon(settings, params);
		ParamParser parser = ParamParser.getParser(params);
		List<String> types = parser.getStringList("expertModelTypeList");
		// An absent or empty list keeps the model types already in the settings; blank names are
		// skipped and an unknown name makes valueOf throw.
		if (types != null && !types.isEmpty()) {
			List<TSModelType> modelTypes = new ArrayList<TSModelType>();
			for (String type : types) {
				if (type != null && !type.isEmpty()) {
					modelTypes.add(TSModelType.valueOf(type));
				}
			}
			settings.setModelTypes(modelTypes);
		}
		if (parser.hasParam("isConsiderSeason")) {
			settings.setConsiderSeason(parser.getBool("isConsiderSeason"));
		}
		if (parser.getString("searchType") != null) {
			settings.setExhaustiveArimaType(ExhaustiveArimaType.valueOf(parser.getString("searchType")));
		}
		// Absent sums keep the current maxima, 5 and 2 on new ExpertSettings.
		settings.setMaxOrders(intParam(parser, "sumT1", settings.getMaxOrderT1()), intParam(parser, "sumT2", settings.getMaxOrderT2()));
		// The ranges are only replaced when all four lists are given; setRanges reads four entries
		// (p, q, P, Q) from each individual list and two (d, D) from each difference list.
		if (parser.hasParam("maxIndividualList") && parser.hasParam("minIndividualList") && parser.hasParam("maxDiffList")
				&& parser.hasParam("minDiffList")) {
			settings.setRanges(parser.getIntList("minIndividualList"), parser.getIntList("maxIndividualList"),
					parser.getIntList("minDiffList"), parser.getIntList("maxDiffList"));
		}
		settings.setMaxOutputModels(intParam(parser, "maxOutputModels", settings.getMaxOutputModels()));
		if (parser.hasParam("significantLevel")) {
			settings.setSignificantLevel(parser.getDouble("significantLevel"));
		}
		if (parser.getString("modelSelectCriterion") != null) {
			settings.setCriterion(ModelSelectCriterion.valueOf(parser.getString("modelSelectCriterion")));
		}
		if (parser.getString("weightType") != null) {
			settings.setWeightType(WeightType.valueOf(parser.getString("weightType")));
		}
	}

	/**
	 * The fields of the series records, the targets, seasons, export, performance and score
	 * settings.
	 */
	private void parseCommon(Settings settings, Parameters params) {
		parseCommon(settings, params, true);
	}

	/**
	 * Re-estimation: the targets are those of the models of the container, each with the type,
	 * orders, transformation and predictors of its model, exponential smoothing models into ES
	 * settings and ARIMA models into ARIMA settings.
	 */
	public void parseReest(Settings settings, Parameters params, ContainerParser4Reestimate models) {
		// The type of the settings object picks which models of the container are re-estimated.
		boolean es = settings instanceof ESSettings;
		for (String name : es ? models.getEsModelTargetList() : models.getArimaModelTargetList()) {
			TSFModel model = models.getModel(name);
			FieldID target = new FieldID(name);
			// The period becomes the largest over the models and the prior value, e.g. 1, 12 and 4
			// give 12; a "seasons" parameter read later by parseCommon still overrides it.
			settings.setPeriod(Math.max(settings.getPeriod(), model.getPeriod()));
			if (es) {
				((ESSettings) settings).setTypes(target, model.getTrendType(), model.getSeasonType(), model.getTransformation());
				settings.addTarget(target);
			} else {
				ArimaSettings arima = (ArimaSettings) settings;
				arima.setOrders(target, model.getOrders());
				arima.setTransformationType(target, model.getTransformation());
				arima.setIncludeConst(target, model.isIncludeConstant());
				List<FieldID> predictors = new ArrayList<FieldID>();
				for (String predictor : model.getPredictors()) {
					predictors.add(new FieldID(predictor));
				}
				// ARIMA targets keep the predictors of their models by name, with no exclusions
				// and predictorIsAll off; ES targets above get no predictors.
				settings.addComplexField(new ComplexField(target, predictors, null, false));
			}
		}
		// Runs after the targets are added and without reading "targetPredictorList", so
		// parseScore copies the model targets into the score settings.
		parseCommon(settings, params, false);
	}

	/**
	 * @param withTargets whether the targets are read from the parameters
	 */
	private void parseCommon(Settings settings, Parameters params, boolean withTargets) {
		if (tsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		// The indexes must be set before parseScore, which reads the values field index back from
		// the settings.
		settings.setDimMetricFieldIndex(dimMetricIndexes());
		settings.setValuesFieldIndex(fieldIndex(tsdpOutput.getValueField()));
		settings.setDataEncoded(tsdpOutput.getEncodeFlag());

		ParamParser parser = ParamParser.getParser(params);
		if (withTargets) {
			parseTargets(settings, params.getParameter("targetPredictorList"));
		}
		// Only the first season of the list is used as the period.
		List<Integer> seasons = parser.getIntList("seasons");
		if (seasons != null && !seasons.isEmpty()) {
			settings.setPeriod(seasons.get(0));
		}
		settings.setMaxNumLags(intParam(parser, "maxNumLags", settings.getMaxNumLags()));
		if (parser.hasParam("isExportModels4NoSplit")) {
			settings.setExportModels(parser.getBool("isExportModels4NoSplit"));
		}
		if (parser.hasParam("isBuildScoringModelOnly")) {
			settings.setBuildScoringModelOnly(parser.getBool("isBuildScoringModelOnly"));
		}
		if (parser.getString("parallelMode") != null) {
			settings.setParallelMode(parser.getString("parallelMode"));
		}
		settings.setMinModelsPerJobs(intParam(parser, "minModelsPerJobs", settings.getMinModelsPerJobs()));
		// Last, because the score settings take the global target list that the steps above
		// filled.
		parseScore(settings.getScoreSettings(), parser, settings);
	}

	private void parseScore(TSScoreSettings score, ParamParser parser, Settings settings) {
		score.setMetricField(tsdpOutput.getMetricField());
		score.setValueField(tsdpOutput.getValueField());
		// A copy, so targets added to the settings later do not reach the score target list.
		score.setTargetList(new ArrayList<FieldID>(settings.getGlobalTargetList()));
		// Each absent flag keeps the value the score settings already hold.
		score.setForecast(boolParam(parser, "isForecast", score.isForecast()));
		score.setForecastSpan(intParam(parser, "forecastSpan", score.getForecastSpan()));
		score.setForecastInterval(boolParam(parser, "isForecastInterval", score.isForecastInterval()));
		if (parser.hasParam("confidenceLevel")) {
			score.setConfidenceLevel(parser.getDouble("confidenceLevel"));
		}
		score.setFit(boolParam(parser, "isFit", score.isFit()));
		score.setFitInterval(boolParam(parser, "isFitInterval", score.isFitInterval()));
		score.setFitResidual(boolParam(parser, "isFitResidual", score.isFitResidual()));
		score.setOutputInputData(boolParam(parser, "isOutputInputData", score.isOutputInputData()));
		score.setOutUsedData(boolParam(parser, "isOutUsedData", score.isOutUsedData()));
		score.setOutputOthers(boolParam(parser, "isOutputOthers", score.isOutputOthers()));
		score.setOutputVolatility(boolParam(parser, "isOutputVolatility", score.isOutputVolatility()));
		if (parser.getString("intervalType") != null) {
			score.setIntervalType(parser.getString("intervalType"));
		}
		if (varList != null) {
			score.setNumOfTimePoints(varListElementCount(settings.getValuesFieldIndex()));
		}
	}

	private int varListElementCount(int index) {
		Encoder encoder = varList.getVar(index).getEncoder();
		// The number of time points is the element count of the values field's list encoder, or 0
		// for any other encoder.
		return encoder instanceof ListEncoder
				? ((ListEncoder) encoder).getElementCount() : 0;
	}

	/**
	 * Targets of all entries of the target list, less their exclusions.
	 */
	private void parseTargets(Settings settings, Parameter targetPredictorList) {
		// Unlike the other parameters, a target list is required whenever targets are read.
		if (targetPredictorList == null || !(targetPredictorList.getValue() instanceof ListParamValue)) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetPredictorList");
		}
		for (ParamValue entry : (ListParamValue) targetPredictorList.getValue()) {
			Parameters struct = new Parameters((StructParamValue) entry);
			Set<FieldID> targets = fieldIds(struct.getParameter("targetList"));
			// Excluded targets are dropped from this entry only; another entry may still add them.
			targets.removeAll(fieldIds(struct.getParameter("targetExcludeList")));
			// predictors: those included less those excluded; all other series when only
			// exclusions are given
			Parameter include = struct.getParameter("predictorIncludeList");
			Set<FieldID> excluded = fieldIds(struct.getParameter("predictorExcludeList"));
			Set<FieldID> predictors = fieldIds(include);
			predictors.removeAll(excluded);
			// predictorIsAll is set only when exclusions are given without inclusions. Example:
			// targets {A, B}, no include list, exclude {C} gives each target no named predictors,
			// all set, and excluded [C, A, B].
			boolean all = include == null && struct.getParameter("predictorExcludeList") != null;
			for (FieldID target : targets) {
				List<FieldID> own = new ArrayList<FieldID>(predictors);
				// A target is never its own predictor, and every target of the entry is listed as
				// excluded, so targets of one entry do not predict each other.
				own.remove(target);
				List<FieldID> notPredictors = new ArrayList<FieldID>(excluded);
				notPredictors.addAll(targets);
				settings.addComplexField(new ComplexField(target, own, notPredictors, all));
			}
		}
		// Checked once after all entries, so entries whose targets were all excluded fail only if
		// no other entry adds a target.
		if (settings.getGlobalTargetList().isEmpty()) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetList");
		}
	}

	private Set<FieldID> fieldIds(Parameter fieldList) {
		// A LinkedHashSet drops duplicate series and keeps the order in which they first appear.
		Set<FieldID> result = new LinkedHashSet<FieldID>();
		if (fieldList == null || !(fieldList.getValue() instanceof ListParamValue)) {
			return result;
		}
		for (ParamValue names : (ListParamValue) fieldList.getValue()) {
			List<String> values = new ArrayList<String>();
			for (ParamValue name : (ListParamValue) names) {
				values.add(String.valueOf(name.getRawValue()));
			}
			int[] dimMetric = dimMetricIndexes();
			// Each name must have one value per dimension plus one for the metric.
			if (values.size() != dimMetric.length) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "targetList", values);
			}
			expand(values, dimMetric, 0, new int[values.size()], result);
		}
		return result;
	}

	/**
	 * Codes each value of a series name; "*" stands for every category of its field.
	 */
	private void expand(List<String> values, int[] dimMetric, int pos, int[] codes, Set<FieldID> result) {
		// All positions are coded, so the codes make up one series id; the codes array is reused
		// across the recursion.
		if (pos == values.size()) {
			result.add(new FieldID(codes));
			return;
		}
		String value = values.get(pos);
		Encoder encoder = varList.getVar(dimMetric[pos]).getEncoder();
		if ("*".equals(value)) {
			// "*" walks every category of the field, so names ["*", m] over a first dimension of 3
			// categories give three ids with codes 0, 1 and 2; with no encoder it gives none.
			int n = encoder == null ? 0 : encoder.getNumOfCategories();
			for (int code = 0; code < n; code++) {
				codes[pos] = code;
				expand(values, dimMetric, pos + 1, codes, result);
			}
			return;
		}
		double code;
		// With encoded series ids the value must be an integer code; anything else becomes NaN.
		if (tsdpOutput.getEncodeFlag()) {
			try {
				code = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				code = Double.NaN;
			}
		} else {
			// Otherwise the field's encoder codes the string; a NaN from it, or no encoder, is
			// rejected below.
			code = encoder == null ? Double.NaN : encoder.encodeConst(new StringVal(value));
		}
		if (Double.isNaN(code)) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetList", value);
		}
		codes[pos] = (int) code;
		expand(values, dimMetric, pos + 1, codes, result);
	}

	private int[] dimMetricIndexes() {
		List<String> dims = tsdpOutput.getDimFields();
		// Dimensions first, then the metric in the last slot, in the same order as the values of a
		// target name.
		int[] dimMetric = new int[dims.size() + 1];
		for (int i = 0; i < dims.size(); i++) {
			dimMetric[i] = fieldIndex(dims.get(i));
		}
		dimMetric[dims.size()] = fieldIndex(tsdpOutput.getMetricField());
		return dimMetric;
	}

	private int fieldIndex(String name) {
		int index = varList == null ? -1 : varList.indexOf(name);
		// A null var list or an unknown field name is reported as missing metadata.
		if (index < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	private static TrendSeasonType trendSeason(String name) {
		// A missing name means no trend or season; an unknown one makes valueOf throw.
		return name == null ? TrendSeasonType.none : TrendSeasonType.valueOf(name);
	}

	private static int intParam(ParamParser parser, String name, int defaultValue) {
		// An absent parameter keeps the default, which callers pass as the setting's current
		// value.
		return parser.hasParam(name) ? parser.getInt(name) : defaultValue;
	}

	/**
	 * Like intParam: an absent flag keeps the current value.
	 */
	private static boolean boolParam(ParamParser parser, String name, boolean defaultValue) {
		return parser.hasParam(name) ? parser.getBool(name) : defaultValue;
	}
}
