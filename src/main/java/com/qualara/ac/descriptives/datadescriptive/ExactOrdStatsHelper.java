package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The pass for exact order statistics: when the bins of a continuous field were merged, its
 * values are read again into bins without a limit, which gives exact quartiles and percentiles.
 */
public class ExactOrdStatsHelper {

	/**
	 * @return the parameters of the run for the continuous inputs alone, without a target and
	 *         with no limit on the number of bins or rules that need a target
	 */
	public static MutableParameters prepareParameters(FieldSettings fieldSettings, DEVarList varList) {
		MutableParameters params = new MutableParameters(fieldSettings.getParameters());
		List<ParamValue> names = new ArrayList<ParamValue>();
		for (int index : fieldSettings.getAnalysisIndexes()) {
			if (varList.getVar(index).isContinuous()) {
				names.add(new StringParamValue(varList.getVar(index).getName()));
			}
		}
		params.setParameter(new Parameter("inputFieldList", new ListParamValue(names.toArray(new ParamValue[0]))));
		params.removeParameter("targetField");
		params.setParameter(Parameter.makeBoolParam("useSupervisedMerging", false));
		params.setParameter(Parameter.makeIntParam("maxNumOfBins4OrdStat", 0));
		return params;
	}

	/**
	 * @return whether a continuous field has order statistics that are not exact
	 */
	public static boolean computeExactOrderStats(OrdStatSettings ordSettings, DEResults deResults) {
		if (!ordSettings.isComputeOrdStat()) {
			return false;
		}
		for (FieldStatistics fs : deResults.getFieldStatistics()) {
			if (fs.getScaOrdStat() != null && !fs.getScaOrdStat().isExact()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the shared data of the pass: the variables of the run
	 */
	public static DataSummaryRedResult prepareSharedData(final DEResults deResults) {
		return new DataSummaryRedResult() {
			private static final long serialVersionUID = -4526810873305190183L;
			{
				this.newVarList = deResults.getVarList();
			}
		};
	}
}
