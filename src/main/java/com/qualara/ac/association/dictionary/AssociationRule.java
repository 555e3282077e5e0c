package com.qualara.ac.association.dictionary;

/**
 * A rule "antecedent implies consequent" with its measures: the rule support is the share of
 * transactions holding both item sets, the confidence the rule support over the antecedent
 * support, and the lift the confidence over the consequent support.
 */
public class AssociationRule {

	private final ItemSet antecedent;
	private final ItemSet consequent;
	private final double support;
	private final double antecedentSupport;
	private final double confidence;
	private final double lift;

	public AssociationRule(ItemSet antecedent, ItemSet consequent, double support, double antecedentSupport,
			double consequentSupport) {
		this.antecedent = antecedent;
		this.consequent = consequent;
		this.support = support;
		this.antecedentSupport = antecedentSupport;
		this.confidence = support / antecedentSupport;
		this.lift = confidence / consequentSupport;
	}

	public ItemSet getAntecedent() {
		return antecedent;
	}

	public ItemSet getConsequent() {
		return consequent;
	}

	public double getSupport() {
		return support;
	}

	public double getAntecedentSupport() {
		return antecedentSupport;
	}

	public double getConfidence() {
		return confidence;
	}

	public double getLift() {
		return lift;
	}

	/**
	 * @return the deployability, the share of transactions that hold the antecedent but not the
	 *         consequent
	 */
	public double getDeployability() {
		return antecedentSupport - support;
	}
}
