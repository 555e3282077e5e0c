/*
 * Holds the settings of a smart reports run in four groups: fields, base, continuous target and
 * categorical target. parseAndValidateParameters fills all the groups from one Parameters object,
 * and it must run before the getters give run values rather than defaults. It resolves the target
 * and the inputs against the var list first, and it throws at the first problem it finds. After
 * that it reads each optional value, keeping the group's current value whenever the parameter is
 * absent.
 */
package com.qualara.ac.smartreports.settings;

import static com.qualara.ac.smartreports.settings.SRSettingTags.*;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a smart reports run, read from its parameters: the fields, the tests and the
 * ranking of their reports. A parameter that is not given takes its default.
 */
public class SRSettings {

	private final FieldSettings fieldSettings = new FieldSettings();
	private final BaseSettings baseSettings = new BaseSettings();
	private final ContSettings contSettings = new ContSettings();
	private final CatSettings catSettings = new CatSettings();

	/** The target and the inputs, as indexes of the var list. */
	public static class FieldSettings {
		/**
		 * Stays -1 until a parse succeeds.
		 */
		private int targetIndex = -1;
		private List<Integer> inputIndexList = new ArrayList<Integer>();

		public int getTargetIndex() {
			return targetIndex;
		}

		public List<Integer> getInputIndexList() {
			return inputIndexList;
		}
	}

	/** Which tests run, and how many reports are kept. */
	public static class BaseSettings {
		/**
		 * These field initializers are the defaults that are used when a parameter is absent.
		 */
		private TestType testType = TestType.both;
		private int thresholdL = 10;
		private int thresholdK = 5;
		private double sigLevel = 0.05;
		private int topN = 10;
		private int a = 3;
		private boolean produce3Groups = false;
		private int topQOneWay = 5;
		private int topPTwoWayReports = 5;
		private int topRTwoWayReports = 5;

		public TestType getTestType() {
			return testType;
		}

		public int getThresholdL() {
			return thresholdL;
		}

		public int getThresholdK() {
			return thresholdK;
		}

		public double getSigLevel() {
			return sigLevel;
		}

		public int getTopN() {
			return topN;
		}

		public int getA() {
			return a;
		}

		public boolean isProduce3Groups() {
			return produce3Groups;
		}

		public int getTopQOneWay() {
			return topQOneWay;
		}

		public int getTopPTwoWayReports() {
			return topPTwoWayReports;
		}

		public int getTopRTwoWayReports() {
			return topRTwoWayReports;
		}
	}

	/** Tests and effect size thresholds for a continuous target. */
	public static class ContSettings {
		private int maxIterForCont = 100;
		private double tolForCont = 1e-6;
		private double measureCont = 0.02;
		private double measureEtaSquareForTwoWay = 0.02;

		public int getMaxIterForCont() {
			return maxIterForCont;
		}

		public double getTolForCont() {
			return tolForCont;
		}

		public double getMeasureCont() {
			return measureCont;
		}

		public double getMeasureEtaSquareForTwoWay() {
			return measureEtaSquareForTwoWay;
		}
	}

	/** Tests and effect size thresholds for a categorical target. */
	public static class CatSettings {
		private int maxIterCatInner = 1;
		private int maxIterCatOuter = 100;
		private double tolCategInner = 1e-8;
		private double tolCategOuter = 1e-8;
		/**
		 * Kept as read; any meaning of a negative value is left to the code that uses it.
		 */
		private double measureCat = -1.0;
		private double measureAdjM4OneWay = 0.02;
		private double measureAdjM4TwoWay = 0.02;

		public int getMaxIterCatInner() {
			return maxIterCatInner;
		}

		public int getMaxIterCatOuter() {
			return maxIterCatOuter;
		}

		public double getTolCategInner() {
			return tolCategInner;
		}

		public double getTolCategOuter() {
			return tolCategOuter;
		}

		public double getMeasureCat() {
			return measureCat;
		}

		public double getMeasureAdjM4OneWay() {
			return measureAdjM4OneWay;
		}

		public double getMeasureAdjM4TwoWay() {
			return measureAdjM4TwoWay;
		}
	}

	/**
	 * Reads the settings. The target is the targetField parameter, else the var list's target; the
	 * inputs are the inputFieldList parameter, else the var list's inputs other than the target.
	 *
	 * @throws ACException METADATA_VAR_IS_MISSING for a named field that is not in the data,
	 *             SETTINGS_ERROR when there is no target or input, or an input is not categorical
	 */
	public void parseAndValidateParameters(Parameters parameters, VarList varList) {
		ParamParser p = ParamParser.getParser(parameters);
		String target = p.getString(TARGET_FIELD);
		// When targetField is given, a name that is not in the var list throws
		// METADATA_VAR_IS_MISSING before the negative check below; otherwise a var list without a
		// target gives a negative index, which fails that check.
		fieldSettings.targetIndex = target == null ? varList.indexOfTarget() : indexOf(varList, target);
		if (fieldSettings.targetIndex < 0) {
			throw new ACException(ACMessages.SETTINGS_ERROR, TARGET_FIELD);
		}
		// The list is rebuilt on every call, so inputs from an earlier parse do not carry over.
		List<String> inputs = p.hasParam(INPUT_FIELD_LIST) ? p.getStringList(INPUT_FIELD_LIST) : null;
		fieldSettings.inputIndexList = new ArrayList<Integer>();
		// An empty inputFieldList is treated the same as an absent one and falls back to the var
		// list's inputs.
		if (inputs == null || inputs.isEmpty()) {
			for (int i : varList.indexesOfInputs()) {
				if (i != fieldSettings.targetIndex) {
					fieldSettings.inputIndexList.add(i);
				}
			}
		} else {
			for (String name : inputs) {
				int i = indexOf(varList, name);
				// Drops the target and any repeated names, keeping first-seen order; for example,
				// names a, b, a, t with target t give the inputs a and b.
				if (i != fieldSettings.targetIndex && !fieldSettings.inputIndexList.contains(i)) {
					fieldSettings.inputIndexList.add(i);
				}
			}
		}
		// This also fails when the only input named is the target itself, because it was filtered
		// out above.
		if (fieldSettings.inputIndexList.isEmpty()) {
			throw new ACException(ACMessages.SETTINGS_ERROR, INPUT_FIELD_LIST);
		}
		// Only the inputs must be categorical; the target may be continuous, which selects the
		// continuous tests later on.
		for (int i : fieldSettings.inputIndexList) {
			if (!varList.getVar(i).isCategorical()) {
				throw new ACException(ACMessages.SETTINGS_ERROR, varList.getVar(i).getName());
			}
		}

		if (p.getString(TEST_TYPE) != null) {
			// valueOf throws IllegalArgumentException for any name that is not a TestType
			// constant.
			baseSettings.testType = TestType.valueOf(p.getString(TEST_TYPE));
		}
		// Because the current field is the fallback, a second parse keeps the values of the first
		// for any parameter it lacks.
		baseSettings.thresholdL = getInt(p, THRESHOLD_L, baseSettings.thresholdL);
		baseSettings.thresholdK = getInt(p, THRESHOLD_K, baseSettings.thresholdK);
		baseSettings.sigLevel = getDouble(p, SIG_LEVEL, baseSettings.sigLevel);
		baseSettings.topN = getInt(p, TOP_N, baseSettings.topN);
		baseSettings.a = getInt(p, A, baseSettings.a);
		if (p.hasParam(PRODUCE_3_GROUPS)) {
			baseSettings.produce3Groups = p.getBool(PRODUCE_3_GROUPS);
		}
		baseSettings.topQOneWay = getInt(p, TOP_Q_ONE_WAY, baseSettings.topQOneWay);
		baseSettings.topPTwoWayReports = getInt(p, TOP_P_TWO_WAY_REPORTS, baseSettings.topPTwoWayReports);
		baseSettings.topRTwoWayReports = getInt(p, TOP_R_TWO_WAY_REPORTS, baseSettings.topRTwoWayReports);

		contSettings.maxIterForCont = getInt(p, MAX_ITER_FOR_CONT, contSettings.maxIterForCont);
		contSettings.tolForCont = getDouble(p, TOL_FOR_CONT, contSettings.tolForCont);
		contSettings.measureCont = getDouble(p, MEASURE_CONT, contSettings.measureCont);
		contSettings.measureEtaSquareForTwoWay = getDouble(p, MEASURE_ETA_SQUARE_FOR_TWO_WAY,
				contSettings.measureEtaSquareForTwoWay);

		catSettings.maxIterCatInner = getInt(p, MAX_ITER_CAT_INNER, catSettings.maxIterCatInner);
		catSettings.maxIterCatOuter = getInt(p, MAX_ITER_CAT_OUTER, catSettings.maxIterCatOuter);
		catSettings.tolCategInner = getDouble(p, TOL_CATEG_INNER, catSettings.tolCategInner);
		catSettings.tolCategOuter = getDouble(p, TOL_CATEG_OUTER, catSettings.tolCategOuter);
		catSettings.measureCat = getDouble(p, MEASURE_CAT, catSettings.measureCat);
		catSettings.measureAdjM4OneWay = getDouble(p, MEASURE_ADJ_M_4_ONE_WAY, catSettings.measureAdjM4OneWay);
		catSettings.measureAdjM4TwoWay = getDouble(p, MEASURE_ADJ_M_4_TWO_WAY, catSettings.measureAdjM4TwoWay);
	}

	private static int indexOf(VarList varList, String name) {
		int i = varList.indexOf(name);
		if (i < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return i;
	}

	/**
	 * Returns the parameter's value when it is present, otherwise the value passed in.
	 */
	private static int getInt(ParamParser p, String name, int value) {
		return p.hasParam(name) ? p.getInt(name) : value;
	}

	private static double getDouble(ParamParser p, String name, double value) {
		return p.hasParam(name) ? p.getDouble(name) : value;
	}

	public FieldSettings getFieldSettings() {
		return fieldSettings;
	}

	public BaseSettings getBaseSettings() {
		return baseSettings;
	}

	public ContSettings getContSettings() {
		return contSettings;
	}

	public CatSettings getCatSettings() {
		return catSettings;
	}
}
