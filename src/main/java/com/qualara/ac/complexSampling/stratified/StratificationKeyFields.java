package com.qualara.ac.complexSampling.stratified;

import com.qualara.datamodel.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that define the strata, in key order, each with its position in the data model.
 */
public class StratificationKeyFields {

	private final List<Field> fields = new ArrayList<Field>();
	private final List<Integer> positions = new ArrayList<Integer>();

	/**
	 * Appends a key field.
	 *
	 * @param field the key field
	 * @param dataModelPosition its position in the data model
	 */
	public void add(final Field field, final Integer dataModelPosition) {
		this.fields.add(field);
		this.positions.add(dataModelPosition);
	}

	public int size() {
		return this.fields.size();
	}

	/**
	 * @return the key field at the key position idx
	 */
	public Field getField(final int idx) {
		return this.fields.get(idx);
	}

	/**
	 * @return the data model position of the key field at the key position idx
	 */
	public int getDataModelPosition(final int idx) {
		return this.positions.get(idx);
	}

	public List<Field> getFields() {
		return this.fields;
	}

	public boolean containsDataModelPosition(final int dataModelPosition) {
		return this.positions.contains(dataModelPosition);
	}

	/**
	 * @return the key position of the key field at the data model position, or -1 when none is
	 */
	public int keyPositionByDataModelPosition(final int dataModelPosition) {
		return this.positions.indexOf(dataModelPosition);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < this.fields.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(this.fields.get(i).getName()).append('@').append(this.positions.get(i));
		}
		return sb.append(']').toString();
	}
}
