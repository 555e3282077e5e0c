package com.qualara.ac.descriptives.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the order statistics (bins, quartiles and percentiles) of continuous fields. The
 * values of a field are kept in at most maxNumOfBins bins, 0 for no limit; while no bin holds
 * more than one distinct value the statistics are exact. With the accuracy level "exact", fields
 * whose bins were merged are read again without a limit.
 */
public class OrdStatSettings {

	private boolean computeOrdStat = true;
	private String accuracyLevel = "approximate";
	private int maxNumOfBins = 100;
	private List<Double> percentiles = new ArrayList<Double>();

	public void parseParameters(Parameters params) {
		computeOrdStat = DESettings.getBool(params, "computeOrdStat", true);
		String level = DESettings.getString(params, "ordStatAccuracyLevel");
		accuracyLevel = level == null ? "approximate" : level;
		if (!accuracyLevel.equals("approximate") && !accuracyLevel.equals("exact")) {
			throw new ACException(Messages.INVALID_PARAMETER, "ordStatAccuracyLevel", accuracyLevel);
		}
		maxNumOfBins = DESettings.getInt(params, "maxNumOfBins4OrdStat", 100);
		percentiles = new ArrayList<Double>();
		percentiles.add(25.0);
		percentiles.add(50.0);
		percentiles.add(75.0);
		List<Double> custom = DESettings.getDoubleList(params, "customPercentiles");
		if (DESettings.getBool(params, "computeCustomPercentiles", false) && custom != null) {
			for (Double p : custom) {
				if (p == null || p < 0 || p > 100) {
					throw new ACException(Messages.INVALID_PARAMETER, "customPercentiles", p);
				}
				if (!percentiles.contains(p)) {
					percentiles.add(p);
				}
			}
		}
	}

	public boolean isComputeOrdStat() {
		return computeOrdStat;
	}

	public String getAccurayLevel() {
		return accuracyLevel;
	}

	public int getMaxNumOfBins() {
		return maxNumOfBins;
	}

	public void setMaxNumOfBins(int maxNumOfBins) {
		this.maxNumOfBins = maxNumOfBins;
	}

	/**
	 * @return the percentiles to compute, the quartiles first
	 */
	public List<Double> getPercentiles() {
		return percentiles;
	}
}
