package com.qualara.ac.srf.score.utils;

/**
 * Turns a record number into a key that sorts as the number does: zero padded to 19 digits, so
 * that the grouped partial scores of the records come in record order.
 */
public class IntegerToKey {

	private final long value;

	public IntegerToKey(long value) {
		this.value = value;
	}

	public String getKey() {
		return String.format("%019d", value);
	}
}
