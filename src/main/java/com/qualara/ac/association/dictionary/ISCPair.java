package com.qualara.ac.association.dictionary;

/**
 * The (weighted) count of the transactions that hold an item set, and its support.
 */
public class ISCPair {

	private final double count;
	private final double support;

	public ISCPair(double count, double support) {
		this.count = count;
		this.support = support;
	}

	public double getCount() {
		return count;
	}

	public double getSupport() {
		return support;
	}
}
