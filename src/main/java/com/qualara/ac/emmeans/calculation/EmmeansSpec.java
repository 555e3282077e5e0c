package com.qualara.ac.emmeans.calculation;

import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.emmeans.settings.ScaleType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request of estimated marginal means: the factors (variable indexes) whose level combinations
 * are estimated, the factors compared with the contrast, the reference category of a simple
 * contrast, the covariates with the values they are held at (NaN for their mean), the scale and the
 * adjustment of the significance levels.
 */
public class EmmeansSpec {

	private List<Integer> factors = new ArrayList<Integer>();
	private List<Integer> compareFactors = new ArrayList<Integer>();
	private Map<Integer, Double> covariates = new LinkedHashMap<Integer, Double>();
	private ContrastType contrastType = ContrastType.NONE;
	private PAdjustType pAdjust = null;
	private ScaleType scaleType = ScaleType.ORIGINAL;
	private int refCateg = -1;

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public void setPAdjust(PAdjustType pAdjust) {
		this.pAdjust = pAdjust;
	}

	public void setContrastType(ContrastType contrastType) {
		this.contrastType = contrastType;
	}

	/** @param refCateg the encoded index of the reference category of a simple contrast */
	public void setRefCateg(int refCateg) {
		this.refCateg = refCateg;
	}

	public void addFactor(int varIndex) {
		factors.add(varIndex);
	}

	public void addFactors(List<Integer> varIndexes) {
		factors.addAll(varIndexes);
	}

	public void addCompareFactor(int varIndex) {
		compareFactors.add(varIndex);
	}

	/** @param value the value the covariate is held at, NaN for its mean */
	public void addCovariate(int varIndex, double value) {
		covariates.put(varIndex, value);
	}
}
