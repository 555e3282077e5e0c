package com.qualara.ac.paramdistfit.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.ac.paramdistfit.settings.PDFSettings.Distribution;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

/**
 * Fills the settings of the parametric distribution fit from its parameters.
 */
public class PDFParameterParser {

	/**
	 * @param varList the variables of the input data; without them, no field index is set
	 * @throws ACException if a named field is not in the variable list, the distribution is unknown,
	 *             or the initial values do not suit the distribution
	 */
	public void parsePDF(PDFSettings settings, Parameters parameters, VarList varList) {
		settings.parse(parameters, varList);
		ParamParser parser = ParamParser.getParser(parameters);
		String dist = parser.getString("distribution");
		if (dist != null && !"Auto".equalsIgnoreCase(dist)) {
			settings.distribution = Distribution.fromString(dist);
			if (settings.distribution == null) {
				throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT, "distribution", dist);
			}
		}
		if (parser.getString("distSelCriterion") != null) {
			settings.distSelCriterion = ModelSelectionCriterion.fromString(parser.getString("distSelCriterion"));
		}
		if (parser.hasParam("maxIter")) {
			settings.maxIter = parser.getInt("maxIter");
		}
		if (parser.hasParam("paramConvergCriterion")) {
			settings.paramConvergCriterion = parser.getDouble("paramConvergCriterion");
		}
		if (parser.hasParam("objFunConvergCriterion")) {
			settings.objFunConvergCriterion = parser.getDouble("objFunConvergCriterion");
		}
		if (parser.hasParam("useRelativeParamChange")) {
			settings.useRelativeParamChange = parser.getBool("useRelativeParamChange");
		}
		if (parser.hasParam("useRelativeObjFunChange")) {
			settings.useRelativeObjFunChange = parser.getBool("useRelativeObjFunChange");
		}
		if (parser.hasParam("maxNumObservedTimePoints")) {
			settings.maxNumObservedTimePoints = parser.getInt("maxNumObservedTimePoints");
		}
		if (parser.hasParam("outProbDensityFunc")) {
			settings.outProbDensityFunc = parser.getBool("outProbDensityFunc");
		}
		if (parser.hasParam("outCumDistFunc")) {
			settings.outCumDistFunc = parser.getBool("outCumDistFunc");
		}
		if (parser.hasParam("outSurvivalFunc")) {
			settings.outSurvivalFunc = parser.getBool("outSurvivalFunc");
		}
		if (parser.hasParam("outHazardFunc")) {
			settings.outHazardFunc = parser.getBool("outHazardFunc");
		}
		settings.initialValues = null;
		List<Double> init = parser.hasParam("initialValues") ? parser.getDoubleList("initialValues") : null;
		if (init != null && !init.isEmpty()) {
			if (settings.distribution == null) {
				// the automatic choice fits every distribution from its own starting values
				warn(Messages.AUTO_INIT_VALUES);
			} else {
				checkInitialValues(settings.distribution, init);
				settings.initialValues = init;
			}
		}
	}

	/** Sends a warning through the message service of the running analysis, if there is one. */
	public static void warn(Messages msgId, Object... params) {
		MessageService service = SingletonMessageService.getInstance().getMessageService();
		if (service != null) {
			new ACMessageService(service).sendWarningMessage(msgId, params);
		}
	}

	/**
	 * The initial values are the parameters as put out: Weibull scale and shape, exponential rate,
	 * lognormal mu and sigma, loglogistic scale and shape; all but mu are positive.
	 */
	private static void checkInitialValues(Distribution dist, List<Double> init) {
		boolean valid = init.size() == dist.numParams();
		for (int i = 0; valid && i < init.size(); i++) {
			valid = init.get(i) != null && (init.get(i) > 0 || (dist == Distribution.LOGNORMAL && i == 0));
		}
		if (!valid) {
			switch (dist) {
			case WEIBULL:
				throw new ACException(Messages.WEIBULL_INITIAL_VALUE_ERR);
			case EXPONENTIAL:
				throw new ACException(Messages.EXP_INITIAL_VALUE_ERR);
			case LOGNORMAL:
				throw new ACException(Messages.LOG_NORMAL_INITIAL_VALUE_ERR);
			default:
				throw new ACException(Messages.LOG_LOGISTIC_INITIAL_VALUE_ERR);
			}
		}
	}
}
