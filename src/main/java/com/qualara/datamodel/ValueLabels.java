package com.qualara.datamodel;

/**
 * Associates values of a discrete field with labels; each value's displayLabel is its label.
 * <p><b>XML Element:</b> {@code <ValueLabels><Values>...</Values></ValueLabels>}</p>
 * @see ValidValues
 */
public class ValueLabels extends ValuesElement {

	public ValueLabels() {
		this(null);
	}

	public ValueLabels(ValidValues values) {
		super("ValueLabels", values);
	}
}
