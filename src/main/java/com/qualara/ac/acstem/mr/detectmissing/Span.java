package com.qualara.ac.acstem.mr.detectmissing;

/**
 * A closed range of integers, from small to large.
 */
public class Span {
	private final int small;
	private final int large;

	public Span(int small, int large) {
		this.small = small;
		this.large = large;
	}

	public int getSmall() { return small; }
	public int getLarge() { return large; }

	/** @return the number of integers in the span */
	public int count() {
		return large - small + 1;
	}
}
