/*
 * Turns the job's parameters into an OptimSettings and reports whether initial parameters and
 * initial redundancy flags were supplied. parse assigns every setting, replacing the defaults,
 * maps text options to enums and reads the penalty group lists. The two parseInitial methods only
 * append to the collections the caller passes in, and they add nothing and return false when their
 * flag is absent or false.
 */
package com.qualara.ac.admm.setting;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ADMM settings, the initial parameters and the initial redundancy information from the
 * parameters.
 */
public class ParametersParser {

	private final Parameters parameters;
	private final ParamParser parser;

	public ParametersParser(Parameters parameters) {
		this.parameters = parameters;
		this.parser = ParamParser.getParser(parameters);
	}

	public void parse(OptimSettings settings) {
		// Only mutable parameters are linked, so setRho can write an adapted rho back for the
		// mappers; otherwise setRho changes just the settings object.
		if (parameters instanceof MutableParameters) {
			settings.parameters = (MutableParameters) parameters;
		}
		settings.numberOfParameters = parser.getInt("numOfParameters");
		// Any text other than exactly "ClientDefined" selects Automatic.
		settings.optimizationMethod = "ClientDefined".equals(parser.getString("optimizationMethod"))
				? OptimSettings.OptimizationMethod.ClientDefined : OptimSettings.OptimizationMethod.Automatic;
		settings.penaltyType = penaltyType(parser.getString("penaltyFunction"));
		settings.lambda = parser.getDouble("lambda");
		settings.lambda1 = parser.getDouble("lambda1");
		settings.lambda2 = parser.getDouble("lambda2");
		settings.penaltyGroupStarts = starts("penaltyGroupStartingParams");
		settings.noPenaltyGroupStarts = starts("noPenaltyGroupStartingParams");
		settings.rho = parser.getDouble("rho");
		settings.isRhoFixed = parser.getBool("ifRhoFixed");
		settings.paramMu = parser.getDouble("paramMu");
		settings.tauIncr = parser.getDouble("tauIncr");
		settings.tauDecr = parser.getDouble("tauDecr");
		settings.maxNumOfOuterIters = parser.getInt("maxNumOfOuterIterations");
		settings.maxNumOfInnerIters = parser.getInt("maxNumOfInnerIterations");
		settings.epsilonAbsolute = parser.getDouble("epsilonAbs");
		settings.epsilonRelative = parser.getDouble("epsilonRel");
		settings.epsilonP = parser.getDouble("epsilonP");
		settings.compTol = parser.getDouble("compTol");
		settings.fastADMM = parser.getBool("fastADMM");
		settings.exportIterHistory = parser.getBool("ifExportsIterHistory");
		settings.containerEntryName = parser.getString("containerEntryName");
		// valueOf matches the enum names exactly and case-sensitively, so "PrimalResidual" works
		// but "primalresidual" fails and becomes a setting error naming outerOptimConvergenceType.
		try {
			settings.outerOptimConvergenceType = OptimSettings.OuterOptimConvergenceType
					.valueOf(parser.getString("outerOptimConvergenceType"));
		} catch (IllegalArgumentException e) {
			throw new ACException(Messages.ERR_SETTING_INVALID_VALUE, "outerOptimConvergenceType");
		}
	}

	private static OptimSettings.PenaltyType penaltyType(String name) {
		// Short aliases are checked first, so "Ridge" gives L2Regularization. After them any exact
		// enum name such as "ElasticNet" or "GroupLasso" is accepted, and any other text is a
		// setting error.
		if ("None".equals(name)) {
			return OptimSettings.PenaltyType.NoPenalty;
		} else if ("L1".equals(name) || "Lasso".equals(name)) {
			return OptimSettings.PenaltyType.L1Regularization;
		} else if ("L2".equals(name) || "Ridge".equals(name)) {
			return OptimSettings.PenaltyType.L2Regularization;
		}
		for (OptimSettings.PenaltyType t : OptimSettings.PenaltyType.values()) {
			if (t.name().equals(name)) {
				return t;
			}
		}
		throw new ACException(Messages.ERR_SETTING_INVALID_VALUE, "penaltyFunction");
	}

	/** @return the listed group starts, without the -1 that marks an unset list */
	private List<Integer> starts(String name) {
		List<Integer> result = new ArrayList<Integer>();
		if (parser.hasParam(name)) {
			for (int i : parser.getIntList(name)) {
				// Negative entries are dropped: [0, 3, -1] gives [0, 3], and [-1] gives an empty
				// list, which for penaltyGroupStartingParams makes each parameter its own group.
				if (i >= 0) {
					result.add(i);
				}
			}
		}
		return result;
	}

	/**
	 * @return whether initial parameters are set; they are added to initParams
	 */
	public boolean parseInitialParameters(ArrayList<Double> initParams) {
		if (!parser.hasParam("ifSetInitialParams") || !parser.getBool("ifSetInitialParams")) {
			return false;
		}
		// Appends without clearing, so values already in initParams stay in front.
		initParams.addAll(parser.getDoubleList("initialParameters"));
		return true;
	}

	/**
	 * @return whether initial redundancy information is set; it is appended to redInfo, true for an
	 *         estimated parameter
	 */
	public boolean parseInitialRedundancyInfo(CCBitSet redInfo) {
		if (!parser.hasParam("ifSetInitRedundancyInfo") || !parser.getBool("ifSetInitRedundancyInfo")) {
			return false;
		}
		// Flags go in the listed order, after any bits already in redInfo.
		for (Boolean b : parser.getBooleanList("initRedundancyInfo")) {
			redInfo.append(b);
		}
		return true;
	}
}
