package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.reestimate.mapreduce.ContainerParser4Reestimate;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.componentapi.ComponentContext;

/**
 * Settings of the map components: a director records its model type in the parameters it hands
 * to the map stream, and each mapper creates and parses the settings of that type.
 */
public class SettingUtils {

	/** The parameter that carries the model type to the mappers. */
	public static final String MODEL_TYPE = "modelType";

	/**
	 * Records the model type of the settings in the parameters.
	 */
	public static void addModelType2Param(Settings settings, MutableParameters params) {
		params.setParameter(Parameter.makeStringParam(MODEL_TYPE, settings.getModelType().toString()));
	}

	/**
	 * Creates the settings of the model type that the parameters carry.
	 */
	public static Settings createSettings(ComponentContext context, Parameters params) {
		Parameter type = params.getParameter(MODEL_TYPE);
		if (type == null || !(type.getValue() instanceof StringParamValue)) {
			throw new ACException(ACMessages.SETTINGS_ERROR, MODEL_TYPE);
		}
		Settings settings;
		switch (TSModelType.valueOf(((StringParamValue) type.getValue()).getValue())) {
		case ES:
			settings = new ESSettings();
			break;
		case Arima:
			settings = new ArimaSettings();
			break;
		case ExhaustiveArima:
			settings = new ExpertSettings();
			break;
		default:
			throw new ACException(ACMessages.SETTINGS_ERROR, MODEL_TYPE);
		}
		settings.setMessageService(new ACMessageService(context.getMessageService(), true));
		return settings;
	}

	/**
	 * @return the parameters that the mappers of these settings support, with the model type
	 */
	public static Parameters createSuppParams(Settings settings) {
		Parameters supported = new Parameters(settings.isExpert() ? SupportedParameters.getExpertSupportedParameters()
				: settings instanceof ArimaSettings ? SupportedParameters.getArimaSupportedParameters()
						: SupportedParameters.getESSupportedParameters());
		supported.setParameter(Parameter.makeStringParam(MODEL_TYPE, settings.getModelType().toString()));
		return supported;
	}

	/**
	 * Creates the settings of re-estimation: those of the exponential smoothing models, or of the
	 * ARIMA models, of the model container.
	 */
	public static Settings createReestSettings(ComponentContext context, Parameters params, boolean es) {
		Settings settings = es ? new ESSettings() : new ArimaSettings();
		settings.setMessageService(new ACMessageService(context.getMessageService(), true));
		return settings;
	}

	/**
	 * Parses the parameters and the models of the container into re-estimation settings.
	 */
	public static void parseReestSettings(Settings settings, Parameters params, VarList varList, TSDPOutput tsdpOutput,
			ContainerParser4Reestimate containerParser) {
		new ParameterParser(varList, tsdpOutput).parseReest(settings, params, containerParser);
	}

	/**
	 * Parses the parameters into settings created by {@link #createSettings}.
	 */
	public static void parseSettings(Settings settings, Parameters params, VarList varList, TSDPOutput tsdpOutput) {
		ParameterParser parser = new ParameterParser(varList, tsdpOutput);
		if (settings instanceof ESSettings) {
			parser.parseES((ESSettings) settings, params);
		} else if (settings instanceof ArimaSettings) {
			parser.parseArima((ArimaSettings) settings, params);
		} else {
			parser.parseExpert((ExpertSettings) settings, params);
		}
	}
}
