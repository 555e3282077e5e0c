package com.qualara.ac.association.dictionary;

/**
 * A consequent recommended for an antecedent, with the confidence of the rule that gives it.
 */
public class ConsequentDescriptor {

	private final ItemSet consequent;
	private final double confidence;

	public ConsequentDescriptor(ItemSet consequent, double confidence) {
		this.consequent = consequent;
		this.confidence = confidence;
	}

	public ItemSet getConsequent() {
		return consequent;
	}

	public double getConfidence() {
		return confidence;
	}
}
