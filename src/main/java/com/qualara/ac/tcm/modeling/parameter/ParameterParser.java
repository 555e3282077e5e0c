/*
 * Fills the Settings from three sources in a fixed order. First the TSDPOutput.json stream gives
 * the encoding flag and the field names, which are turned into indexes of the variable list. Next
 * the structured parameters give the field setting, the maximum number of predictors and the
 * maximum lag. Last the plain parameters are read through ParamParser, with defaults for the two
 * epsilons. A missing stream, a missing or empty field setting, an entry with no targets, or a
 * maximum lag below 1 each raise ACException. The maximum predictors and the maximum lag fall back
 * to 5 when no usable user value is given.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of the TCM model building, and the field names of the time series data
 * preparation output, into the settings.
 */
public class ParameterParser {

	private static final int DEFAULT_MAX_NUMBER_OF_PREDICTOR = 5;
	private static final int DEFAULT_MAX_LAG = 5;

	/**
	 * @param tsdpOutput the TSDPOutput.json stream of the input container
	 */
	public void parse(Settings setting, Parameters parameters, VarList varList, InputStream tsdpOutput) {
		// The stream is required even without a variable list, because the encode flag is always
		// read from it.
		if (tsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		TSDPOutput tsdp = new TSDPOutput(tsdpOutput, false, false);
		setting.setDataEncoded(tsdp.getEncodeFlag());
		// Field indexes are resolved only when the variable list has variables; with a null or
		// empty list, the index settings stay as they were.
		if (varList != null && varList.size() > 0) {
			List<Integer> dims = Utility.getVarIndex(varList, tsdp.getDimFields());
			setting.setDimensionMetricFieldIndex(dims, Utility.getVarIndex(varList, tsdp.getMetricField()));
			int valuesFieldIndex = Utility.getVarIndex(varList, tsdp.getValueField());
			setting.setValuesFieldIndex(valuesFieldIndex);
			// The time point count is set only when the values field has a list encoder with a
			// fixed element count; a list encoder whose count is null leaves it unset.
			if (varList.getVar(valuesFieldIndex).getEncoder() instanceof ListEncoder
					&& ((ListEncoder) varList.getVar(valuesFieldIndex).getEncoder()).getElementCount() != null) {
				setting.setNumberOfTimePoints(Utility.getListVariableElementCount(varList, valuesFieldIndex));
			}
		}

		ParamParser parser = ParamParser.getParser(parameters);
		// The field setting is mandatory: parseFieldList throws when it is missing or is not a
		// list.
		setting.setFieldList(parseFieldList(parameters.getParameter(ParameterName.FIELD_SETTING)));

		StructParamValue maxPred = struct(parameters, ParameterName.MAX_NUMBER_OF_PREDICTOR);
		// The default applies when the struct is missing, its useDefault member is missing, or its
		// raw value equals Boolean.TRUE. For example {useDefault: false, value: 8} gives 8 with
		// the flag false, while {useDefault: false} with no value gives 5 with the flag true.
		boolean useDefault = maxPred == null || maxPred.get(ParameterName.USE_DEFAULT) == null
				|| Boolean.TRUE.equals(maxPred.get(ParameterName.USE_DEFAULT).getRawValue());
		if (useDefault || maxPred.get(ParameterName.VALUE) == null) {
			setting.setMaxNumberOfPredictor(DEFAULT_MAX_NUMBER_OF_PREDICTOR, true);
		} else {
			setting.setMaxNumberOfPredictor(intValue(maxPred.get(ParameterName.VALUE)), false);
		}

		StructParamValue maxLag = struct(parameters, ParameterName.MAX_LAG);
		// A missing source counts as USE_DEFAULT. For example, source USER_SPECIFIED with value 3
		// gives 3 with that source, but USER_SPECIFIED with no value falls back to 5 with
		// USE_DEFAULT.
		String source = maxLag == null || maxLag.get(ParameterName.SOURCE) == null ? LagValueSource.USE_DEFAULT.toString()
				: String.valueOf(maxLag.get(ParameterName.SOURCE).getRawValue());
		if (LagValueSource.USE_DEFAULT.toString().equals(source) || maxLag.get(ParameterName.VALUE) == null) {
			setting.setMaxLag(DEFAULT_MAX_LAG, LagValueSource.USE_DEFAULT.toString());
		} else {
			setting.setMaxLag(intValue(maxLag.get(ParameterName.VALUE)), source);
		}
		// The check runs after any default is put in, so only a user value of 0 or below fails.
		if (setting.getMaxLag() < 1) {
			throw new ACException(Messages.SETTINGS_ERROR, ParameterName.MAX_LAG);
		}

		setting.setEpsilon(parser.hasParam(ParameterName.EPSILON) ? parser.getDouble(ParameterName.EPSILON) : 0.001);
		setting.setEpsilon2(parser.hasParam(ParameterName.EPSILON2) ? parser.getDouble(ParameterName.EPSILON2) : 1e-8);
		if (parser.hasParam(ParameterName.CONFIDENCE_LEVEL)) {
			setting.setConfidenceLevel(parser.getDouble(ParameterName.CONFIDENCE_LEVEL));
		}
		if (parser.hasParam(ParameterName.EXPORT_COVARIANCE_MATRIX)) {
			setting.setExportCovarianceMatrix(parser.getBool(ParameterName.EXPORT_COVARIANCE_MATRIX));
		}
		if (parser.hasParam(ParameterName.EXPORT_TOP2_TOP3)) {
			setting.setExportTop23(parser.getBool(ParameterName.EXPORT_TOP2_TOP3));
		}
		if (parser.hasParam(ParameterName.MODELS_PER_JOB)) {
			setting.setModelsPerJob(parser.getInt(ParameterName.MODELS_PER_JOB));
		}
		// The job type must spell a JobType constant exactly; any other name makes valueOf throw
		// IllegalArgumentException.
		if (parser.getString(ParameterName.JOB_TYPE) != null) {
			setting.setJobType(JobType.valueOf(parser.getString(ParameterName.JOB_TYPE)));
		}
		// isTaskParallelMapper sees the Settings as they were before the parallel type is set
		// below.
		if (parser.hasParam(ParameterName.JOB_ID) && !setting.isTaskParallelMapper()) {
			setting.setJobID(parser.getInt(ParameterName.JOB_ID));
		}
		String mode = parser.getString(ParameterName.PARALLEL_MODE);
		// A missing mode means not task parallel; a name that is not a ParallelMode constant makes
		// valueOf throw.
		setting.setParallelType(mode != null && ParallelMode.valueOf(mode) == ParallelMode.TASK_PARALLEL);
	}

	/**
	 * Null here, for a missing parameter or one that is not a struct, is what sends the callers to
	 * their defaults.
	 */
	private static StructParamValue struct(Parameters parameters, String name) {
		Parameter p = parameters.getParameter(name);
		return p != null && p.getValue() instanceof StructParamValue ? (StructParamValue) p.getValue() : null;
	}

	/**
	 * The raw value must be a Number; intValue drops any fraction, so 3.7 gives 3.
	 */
	private static int intValue(Parameter p) {
		return ((Number) p.getRawValue()).intValue();
	}

	/**
	 * Each list element is cast to a struct, and an empty list is rejected just as a missing one
	 * is.
	 */
	private static List<ComplexField> parseFieldList(Parameter param) {
		if (param == null || !(param.getValue() instanceof ListParamValue)) {
			throw new ACException(Messages.SETTINGS_ERROR, ParameterName.FIELD_SETTING);
		}
		List<ComplexField> fields = new ArrayList<ComplexField>();
		for (Object entry : ((ListParamValue) param.getValue())) {
			StructParamValue s = (StructParamValue) entry;
			List<List<String>> targets = names(s, ParameterName.TARGET_LIST);
			// Only the target list is required per entry. ComplexField turns the other missing
			// lists into empty ones, but keeps a missing candidate list null, which means every
			// series is a candidate.
			if (targets == null || targets.isEmpty()) {
				throw new ACException(Messages.SETTINGS_ERROR, ParameterName.TARGET_LIST);
			}
			fields.add(new ComplexField(targets, names(s, ParameterName.TARGET_EXCLUDE_LIST),
					names(s, ParameterName.PREDICTOR_INCLUDE_LIST), names(s, ParameterName.PREDICTOR_CANDIDATE_LIST),
					names(s, ParameterName.PREDICTOR_EXCLUDE_LIST)));
		}
		if (fields.isEmpty()) {
			throw new ACException(Messages.SETTINGS_ERROR, ParameterName.FIELD_SETTING);
		}
		return fields;
	}

	/**
	 * @return the list of series names of the struct member, or null when it is missing
	 */
	private static List<List<String>> names(StructParamValue s, String name) {
		// Returning null rather than an empty list keeps "not given" apart from "given empty",
		// which the candidate list depends on.
		Parameter p = s.get(name);
		if (p == null || p.getValue() == null) {
			return null;
		}
		List<List<String>> result = new ArrayList<List<String>>();
		// The raw value must be a list of lists; String.valueOf makes each part text, so 2020
		// becomes "2020" and a null part becomes "null".
		for (Object field : (List<?>) p.getRawValue()) {
			List<String> parts = new ArrayList<String>();
			for (Object part : (List<?>) field) {
				parts.add(String.valueOf(part));
			}
			result.add(parts);
		}
		return result;
	}
}
