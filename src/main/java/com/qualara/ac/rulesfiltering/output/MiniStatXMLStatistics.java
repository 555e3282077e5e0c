package com.qualara.ac.rulesfiltering.output;

import com.qualara.ac.acpmml.model.associationmodel.AssociationModel.AssociationRule;

import java.util.List;

/**
 * A short summary of a filtering: the number of rules before and after it, and the lowest and
 * highest support, confidence and lift of the rules kept.
 */
public class MiniStatXMLStatistics {

	private final int nRulesBefore;
	private final int nRulesAfter;
	/** min and max of support, confidence and lift, in that order */
	private final double[][] ranges = new double[3][];

	public MiniStatXMLStatistics(int nRulesBefore, List<AssociationRule> kept) {
		this.nRulesBefore = nRulesBefore;
		this.nRulesAfter = kept.size();
		for (int m = 0; m < 3; m++) {
			ranges[m] = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		}
		for (AssociationRule r : kept) {
			double[] v = { r.getSupport(), r.getConfidence(), r.getLift() };
			for (int m = 0; m < 3; m++) {
				ranges[m][0] = Math.min(ranges[m][0], v[m]);
				ranges[m][1] = Math.max(ranges[m][1], v[m]);
			}
		}
	}

	public int getNRulesBefore() {
		return nRulesBefore;
	}

	public int getNRulesAfter() {
		return nRulesAfter;
	}

	/**
	 * @param measure 0 for support, 1 for confidence, 2 for lift
	 * @return the lowest and the highest value of the measure among the rules kept
	 */
	public double[] getRange(int measure) {
		return ranges[measure];
	}
}
