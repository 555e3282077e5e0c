package com.qualara.ac.generalizedlinear.settings;

import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.RefCategType;
import com.qualara.ac.acregres.SortOrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a generalized linear model, read by {@link SettingParser}: the fields as indexes
 * into the variable list (-1 where none is chosen), the distribution and link, and the estimation
 * controls.
 */
public class GLESettings {

	int dependent = -1;
	int frequencyWeightVar = -1;
	int regrWeightVar = -1;
	int offsetField = -1;
	double offsetValue = 0.0;
	int trialsField = -1;
	int recordIdField = -1;
	List<Integer> inputs = new ArrayList<Integer>();
	List<int[]> effects = new ArrayList<int[]>();
	boolean intercept = true;
	SortOrderType targetSortOrder = SortOrderType.ASCENDING;
	SortOrderType factorSortOrder = SortOrderType.ASCENDING;
	RefCategType targetRefLevel = RefCategType.LAST_CATEG;
	int targetRefLevelValue = -1;
	String distribution = ParamNames.DIST_ENUM_UNKNOWN;
	String linkFunction = ParamNames.LINKFUN_ENUM_UNKNOWN;
	double linkParam = Double.NaN;
	double tweedieParam = Double.NaN;
	double negBinomAncillary = 1.0;
	String scaleParaEst = ParamNames.SCALEPARAEST_ENUM_FIXED;
	double scaleParaFixedValue = 1.0;
	int maxIter = 50;
	int maxStepHalving = 5;
	double paramConverCrit = 1e-6;
	double singularityTolerance = 1e-12;
	VarSelectSettings varSelectSettings = new VarSelectSettings();

	public int getDependent() {
		return dependent;
	}

	public int getFrequencyWeightVar() {
		return frequencyWeightVar;
	}

	public int getRegrWeightVar() {
		return regrWeightVar;
	}

	public int getOffsetField() {
		return offsetField;
	}

	/** @return the offset of every record when no offset field is chosen */
	public double getOffsetValue() {
		return offsetValue;
	}

	public int getTrialsField() {
		return trialsField;
	}

	public int getRecordIdField() {
		return recordIdField;
	}

	/** @return the predictors, without the target, weights, offset, trials and record id */
	public List<Integer> getInputs() {
		return inputs;
	}

	/**
	 * @return the variables of each effect of the "effects" parameter, several for an
	 *         interaction; empty when the effects are the main effects of the inputs
	 */
	public List<int[]> getEffects() {
		return effects;
	}

	public boolean hasIntercept() {
		return intercept;
	}

	public SortOrderType getTargetSortOrder() {
		return targetSortOrder;
	}

	public SortOrderType getFactorSortOrder() {
		return factorSortOrder;
	}

	public RefCategType getTargetRefLevel() {
		return targetRefLevel;
	}

	/** @return the category index of the reference category that targetRefLevelValue names */
	public int getTargetRefLevelValue() {
		return targetRefLevelValue;
	}

	/** @return whether the target is one categorical field of a binomial model (not events/trials) */
	public boolean isSingleDependentForBinomial() {
		return ParamNames.DIST_ENUM_BINOMIAL.equals(distribution) && trialsField == -1;
	}

	/** @return the distribution, null for one that the shared type does not list */
	public DistributionType getDistributionType() {
		return DistributionType.fromString(distribution);
	}

	/** @return the distribution, one of the DIST_ENUM values of {@link ParamNames} */
	public String getDistribution() {
		return distribution;
	}

	/** @return the link function, one of the LINKFUN_ENUM values of {@link ParamNames} */
	public String getLinkFunction() {
		return linkFunction;
	}

	public double getLinkParam() {
		return linkParam;
	}

	public double getTweedieParam() {
		return tweedieParam;
	}

	public double getNegBinomAncillary() {
		return negBinomAncillary;
	}

	public String getScaleParaEst() {
		return scaleParaEst;
	}

	public double getScaleParaFixedValue() {
		return scaleParaFixedValue;
	}

	public int getMaxIter() {
		return maxIter;
	}

	public int getMaxStepHalving() {
		return maxStepHalving;
	}

	public double getParamConverCrit() {
		return paramConverCrit;
	}

	public double getSingularityTolerance() {
		return singularityTolerance;
	}

	public VarSelectSettings getVarSelectSettings() {
		return varSelectSettings;
	}

	/**
	 * Settings of the variable selection.
	 */
	public static class VarSelectSettings {
		int simpleSampleSize = 10000;

		public int getSimpleSampleSize() {
			return simpleSampleSize;
		}
	}
}
