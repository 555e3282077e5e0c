package com.qualara.datamodel;

/**
 * Defines a set of user-defined missing values of a field.
 * <p><b>XML Element:</b> {@code <MissingValues><Values>...</Values></MissingValues>}</p>
 * @see ValidValues
 */
public class MissingValues extends ValuesElement {

	public MissingValues() {
		this(null);
	}

	public MissingValues(ValidValues values) {
		super("MissingValues", values);
	}
}
