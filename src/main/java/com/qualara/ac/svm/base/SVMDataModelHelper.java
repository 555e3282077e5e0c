package com.qualara.ac.svm.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Codes the cases of an SVM run: one design column a continuous predictor, and one a category of a
 * categorical predictor, 1 for the case's category and 0 for the others.
 */
public class SVMDataModelHelper {

	private final SVMSettings settings;

	public SVMDataModelHelper(SVMSettings settings) {
		this.settings = settings;
	}

	/**
	 * Fixes the categories of the categorical target and predictors, from their values in the data
	 * model or else from their field summaries in value order, so every step codes them alike; and
	 * counts the design columns.
	 */
	public void adjustEncodersForVarList(VarList varList) {
		List<Integer> vars = new ArrayList<Integer>(settings.getInputs());
		vars.add(settings.getRegSettings().getDependent());
		int dependent = settings.getRegSettings().getDependent();
		int columns = 0;
		for (int i : vars) {
			Variable var = varList.getVar(i);
			if (!var.isContinuous() && !var.getEncoder().hasValueList()) {
				fixCategories(var);
			}
			if (i != dependent) {
				columns += var.isContinuous() ? 1 : var.getEncoder().getNumOfCategories();
			}
		}
		settings.setNumberOfColumns(columns);
	}

	private static void fixCategories(Variable var) {
		DiscreteStat stat = var.getSummary() == null ? null : var.getSummary().getDiscreteStatisticsExt();
		if (stat == null || stat.getDistributionSummary() == null) {
			// the categories must be known before the cases are read
			throw new ACException("no categories", ACMessages.METADATA_VAR_IS_MISSING, var.getName());
		}
		List<DataVal> values = new ArrayList<DataVal>();
		for (Category c : stat.getDistributionSummary().getCategories()) {
			DataVal v = var.toDataVal(c.getValue());
			if (v != null && !v.isNull() && !var.getEncoder().isMissingValue(v)) {
				values.add(v);
			}
		}
		Collections.sort(values, new Comparator<DataVal>() {
			@Override
			public int compare(DataVal a, DataVal b) {
				return a.compareTo(b);
			}
		});
		var.setEncoder(new CategoricalEncoder(values));
	}

	/**
	 * @return the coded value of a variable of the case: a number, a category index, or missing;
	 *         1 for no variable
	 */
	public static double value(Record record, VarList varList, int index) {
		if (index < 0) {
			return 1;
		}
		Variable var = varList.getVar(index);
		return var.getEncoder().encode(record.getField(var.getValueIndex()));
	}

	/**
	 * @return the design row of the case, or null when a continuous predictor is missing; a missing
	 *         category gives 0 in all its columns
	 */
	public double[] design(Record record, VarList varList) {
		double[] x = new double[settings.getNumberOfColumns()];
		int col = 0;
		for (int i : settings.getInputs()) {
			Variable var = varList.getVar(i);
			double v = value(record, varList, i);
			if (var.isContinuous()) {
				if (MissingValue.isMissing(v) || Double.isNaN(v)) {
					return null;
				}
				x[col++] = v;
			} else {
				if (!MissingValue.isMissing(v)) {
					x[col + (int) v] = 1;
				}
				col += var.getEncoder().getNumOfCategories();
			}
		}
		return x;
	}

	/**
	 * @return the names of the design columns: the field, or "field=category"
	 */
	public List<String> columnNames(VarList varList) {
		List<String> names = new ArrayList<String>();
		for (int i : settings.getInputs()) {
			Variable var = varList.getVar(i);
			if (var.isContinuous()) {
				names.add(var.getName());
			} else {
				for (int c = 0; c < var.getEncoder().getNumOfCategories(); c++) {
					names.add(var.getName() + "=" + var.getEncoder().decode(c).getUnderlyingValue());
				}
			}
		}
		return names;
	}
}
