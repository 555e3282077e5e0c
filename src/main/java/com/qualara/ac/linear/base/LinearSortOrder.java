package com.qualara.ac.linear.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.linear.settings.FieldSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Puts the categories of the factor inputs in the order the settings ask for, so that every part
 * of the engine codes a category by the same index.
 */
public class LinearSortOrder {

	private final FieldSettings fieldSettings;

	public LinearSortOrder(FieldSettings fieldSettings) {
		this.fieldSettings = fieldSettings;
	}

	/**
	 * Sorts the listed categories of each categorical input.
	 *
	 * @return whether any variable's categories were sorted
	 */
	public boolean update(VarList varList, DataModel dataModel) {
		if (!fieldSettings.isSortFactors()) {
			return false;
		}
		boolean sorted = false;
		for (int i : fieldSettings.getInputs()) {
			Variable var = varList.getVar(i);
			Encoder encoder = var.getEncoder();
			if (!var.isCategorical() || !(encoder instanceof CategoricalEncoder) || !encoder.hasValueList()) {
				continue;
			}
			List<DataVal> values = new ArrayList<DataVal>();
			for (int c = 0; c < encoder.getNumOfCategories(); c++) {
				values.add(encoder.decode(c));
			}
			Collections.sort(values);
			if (fieldSettings.getFactorSortOrder() == SortOrderType.DESCENDING) {
				Collections.reverse(values);
			}
			var.setEncoder(new CategoricalEncoder(values));
			sorted = true;
		}
		return sorted;
	}
}
