package com.qualara.ac.paramregresmodel.settings;

import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of parametric regression modeling: the fields and treatments of the data
 * preparation, the predictors (indexes into the variable list), the distributions to fit (all of
 * them for the automatic choice) and the criterion that chooses among them.
 */
public class PRMSettings extends DPSettings {

	int[] predictorIndexes = new int[0];
	List<DistributionType> distributions = new ArrayList<DistributionType>();
	String distSelCriterion = "AIC";

	public int[] getPredictorIndexes() {
		return predictorIndexes;
	}

	public List<DistributionType> getDistributions() {
		return distributions;
	}

	/** @return AIC, AICC or BIC */
	public String getDistSelCriterion() {
		return distSelCriterion;
	}
}
