package com.qualara.ac.actimeseries.meta;

import java.util.Arrays;

/**
 * Identifies a series by the encoded values of its dimension fields and its metric field. Its
 * text form joins them with dashes, for example "3-7"; "*" in place of a value is a wildcard that
 * matches every value of that field.
 */
public class FieldID {

	/** The value of a wildcard field. */
	public static final int WILDCARD = -1;

	private final int[] dimMetricValue;

	public FieldID(int[] dimMetricValue) {
		this.dimMetricValue = dimMetricValue.clone();
	}

	/**
	 * @param id the text form, for example "3-7" or "3-*"
	 */
	public FieldID(String id) {
		String[] parts = id.split("-");
		dimMetricValue = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			dimMetricValue[i] = "*".equals(part) ? WILDCARD : Integer.parseInt(part);
		}
	}

	public int[] getDimMetricValue() {
		return dimMetricValue;
	}

	public boolean hasWildcard() {
		for (int v : dimMetricValue) {
			if (v == WILDCARD) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(dimMetricValue);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FieldID && Arrays.equals(dimMetricValue, ((FieldID) obj).dimMetricValue);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dimMetricValue.length; i++) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(dimMetricValue[i] == WILDCARD ? "*" : String.valueOf(dimMetricValue[i]));
		}
		return sb.toString();
	}
}
