package com.qualara.ac.descriptives.base;

import com.qualara.ac.descriptives.basicdatasummary.BasicDataSummaryRedResult;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.mapred.DEJobResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.ScaBin;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.datamodel.RecordCounts;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a descriptives run: the results of its jobs, the statistics of each field derived
 * from them, and the data preparation rules proposed for the fields.
 */
public class DEResults {

	private FieldSettings fieldSettings;
	private DEVarList varList;
	private BasicDataSummaryRedResult basicDataSummaryResult = null;
	private DataSummaryRedResult dataSummaryResult = null;
	private DataDescriptiveRedResult dataDescriptiveResult = null;
	private List<FieldStatistics> fieldStatistics = new ArrayList<FieldStatistics>();
	private List<TransformRule> transformRules = new ArrayList<TransformRule>();

	public DEResults(FieldSettings fieldSettings, DEVarList varList) {
		this.fieldSettings = fieldSettings;
		this.varList = varList;
	}

	public void setBasicDataSummaryResult(BasicDataSummaryRedResult result) {
		basicDataSummaryResult = result;
	}

	/**
	 * Keeps the summary; its variables, with the categories found in the data, become the
	 * variables of the run.
	 */
	public void setDataSummaryResult(DataSummaryRedResult result) {
		dataSummaryResult = result;
		if (result != null && result.getNewVarList() != null) {
			varList = result.getNewVarList();
		}
	}

	/**
	 * Keeps the result and derives the statistics of its fields. A later result, of a pass for
	 * exact order statistics, gives the statistics of its fields in place of the earlier ones.
	 */
	public void setDataDescriptiveResult(DataDescriptiveRedResult result) {
		if (dataDescriptiveResult != null && result != null && result != dataDescriptiveResult) {
			dataDescriptiveResult.replaceFieldStats(result);
		} else {
			dataDescriptiveResult = result;
		}
		fieldStatistics = new ArrayList<FieldStatistics>();
		if (dataDescriptiveResult == null) {
			return;
		}
		for (MRFieldStatistics stat : dataDescriptiveResult.getFieldStats()) {
			FieldStatistics fs = stat.getDerivedStatistics();
			deriveOutliers(fs);
			fieldStatistics.add(fs);
		}
	}

	/**
	 * Counts the weight beyond the outlier boundaries (three standard deviations from the mean) in
	 * the bins of the field, and keeps the most extreme outliers.
	 */
	private void deriveOutliers(FieldStatistics fs) {
		ScaUniStat uniStat = fs.getScaUniStat();
		ScaOrdStat ordStat = fs.getScaOrdStat();
		if (uniStat == null || ordStat == null || uniStat.getLowerOutlier() == null) {
			return;
		}
		double below = 0;
		double above = 0;
		for (ScaBin bin : ordStat.getBinList()) {
			if (bin.getMean() < uniStat.getLowerOutlier().getBoundary()) {
				below += bin.getWeight();
			} else if (bin.getMean() > uniStat.getUpperOutlier().getBoundary()) {
				above += bin.getWeight();
			}
		}
		uniStat.getLowerOutlier().setWeight(below);
		uniStat.getUpperOutlier().setWeight(above);
		if (dataDescriptiveResult.isIdentifyExtremeOutliers() && below + above > 0) {
			ScaByIDExtremeOutliers outliers = new ScaByIDExtremeOutliers(
					dataDescriptiveResult.getMaxNumOfOutliers(), uniStat, ordStat.getBinList());
			for (ScaBin bin : ordStat.getBinList()) {
				outliers.update(bin.getMean(), null, bin.getWeight());
			}
			fs.setExtremeOutliers(outliers);
		}
	}

	/**
	 * Warns of the analysis fields without a valid value.
	 */
	public void validateDEResults() {
		for (FieldStatistics fs : fieldStatistics) {
			CountStat count = fs.getCountStat();
			if (count != null && count.getValidCount() <= 0) {
				DEMessageService.getIntance().sendWarningMessage(Messages.NO_VALID_VALUE_FIELD, fs.getVar().getName());
			}
		}
	}

	/**
	 * @return the record counts of the last job that ran
	 */
	public RecordCounts getRecordCounts() {
		DEJobResult result = dataDescriptiveResult != null ? dataDescriptiveResult
				: dataSummaryResult != null ? dataSummaryResult : basicDataSummaryResult;
		return result == null ? new RecordCounts() : result.getRecordCounts();
	}

	public FieldSettings getFieldSettings() {
		return fieldSettings;
	}

	public DEVarList getVarList() {
		return varList;
	}

	public BasicDataSummaryRedResult getBasicDataSummaryResult() {
		return basicDataSummaryResult;
	}

	public DataSummaryRedResult getDataSummaryResult() {
		return dataSummaryResult;
	}

	public DataDescriptiveRedResult getDataDescriptiveResult() {
		return dataDescriptiveResult;
	}

	public List<FieldStatistics> getFieldStatistics() {
		return fieldStatistics;
	}

	public List<TransformRule> getTransformRules() {
		return transformRules;
	}
}
