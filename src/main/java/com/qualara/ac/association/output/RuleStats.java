/*
 * Scans a list of rules once, keeping the running lowest and highest support, confidence and lift.
 */
package com.qualara.ac.association.output;

import com.qualara.ac.association.dictionary.AssociationRule;

import java.util.List;

/**
 * The lowest and highest support, confidence and lift of a list of rules.
 */
public class RuleStats {

	/**
	 * Minimums start at Double.MAX_VALUE and maximums at 0, so for an empty list each minimum
	 * stays at MAX_VALUE and each maximum at 0, and no maximum is ever below 0.
	 */
	private double minSupport = Double.MAX_VALUE, maxSupport = 0;
	private double minConfidence = Double.MAX_VALUE, maxConfidence = 0;
	private double minLift = Double.MAX_VALUE, maxLift = 0;

	public RuleStats(List<AssociationRule> rules) {
		for (AssociationRule r : rules) {
			minSupport = Math.min(minSupport, r.getSupport());
			maxSupport = Math.max(maxSupport, r.getSupport());
			minConfidence = Math.min(minConfidence, r.getConfidence());
			maxConfidence = Math.max(maxConfidence, r.getConfidence());
			minLift = Math.min(minLift, r.getLift());
			maxLift = Math.max(maxLift, r.getLift());
		}
	}

	public double getMinSupport() {
		return minSupport;
	}

	public double getMaxSupport() {
		return maxSupport;
	}

	public double getMinConfidence() {
		return minConfidence;
	}

	public double getMaxConfidence() {
		return maxConfidence;
	}

	public double getMinLift() {
		return minLift;
	}

	public double getMaxLift() {
		return maxLift;
	}
}
