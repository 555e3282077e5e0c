package com.qualara.ac.ppm.base;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the PPM engine's director, map and reduce steps.
 */
public class PPMUtils {

	/** @return a channel over the output containers, as the list holds them when it is read */
	public static ContainerChannel createOutContainerChannel(final List<ReadableContainer> containers) {
		return AFUtils.toContainerChannel("ppmOutputContainers", containers);
	}

	/**
	 * Merges the regression sums of the reducers' records and solves the least squares equations.
	 */
	public static ACSerializable mergeFitRegResults(RecordIterator iter) {
		FitRegressionResult result = null;
		RecordIterator records = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iter);
		while (records.hasNext()) {
			FitRegressionResult part = ACSerializationUtils.readObject(FitRegressionResult.class, records.next());
			if (result == null) {
				result = part;
			} else {
				result.merge(part);
			}
		}
		if (result != null) {
			result.solve();
		}
		return result;
	}

	/** @return a data input over the serialized value held by the record */
	public static DataInput createDataInput(Record record) {
		return ACSerializationUtils.createDataInput(record);
	}

	/**
	 * Gives the location and time fields the input role, so that records missing one of them are
	 * filtered out with those missing an input or the target.
	 */
	public static void changeLocationTimeFieldsRoleToInput(VarList varList, PPMSettings settings) {
		List<Integer> indexes = new ArrayList<Integer>(settings.getLocationFieldList());
		indexes.add(settings.getTimeField());
		for (int index : indexes) {
			if (index >= 0) {
				Variable var = varList.getVar(index);
				var.setRole(var.isTarget() ? VariableRole.Both : VariableRole.Input);
			}
		}
	}

	/** @return the value as a double, missing for a null or non-numeric value */
	public static double toDouble(DataVal val) {
		if (val == null || val.isNull() || !(val.getUnderlyingValue() instanceof Number)) {
			return MissingValue.getMissing();
		}
		return ((Number) val.getUnderlyingValue()).doubleValue();
	}

	/**
	 * Solves a x = b by Gaussian elimination with partial pivoting. A column whose pivot is below
	 * the tolerance is redundant: its coefficient is 0.
	 *
	 * @param a the n by n matrix, row by row
	 * @return x
	 */
	public static double[] solve(double[] a, double[] b, int n) {
		double[][] m = new double[n][n + 1];
		double scale = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				m[i][j] = a[i * n + j];
				scale = Math.max(scale, Math.abs(m[i][j]));
			}
			m[i][n] = b[i];
		}
		double tol = 1.0e-10 * Math.max(scale, 1.0e-300);
		boolean[] redundant = new boolean[n];
		int row = 0;
		int[] pivotRow = new int[n];
		for (int col = 0; col < n; col++) {
			int best = row;
			for (int i = row; i < n; i++) {
				if (Math.abs(m[i][col]) > Math.abs(m[best][col])) {
					best = i;
				}
			}
			if (row >= n || Math.abs(m[best][col]) <= tol) {
				redundant[col] = true;
				continue;
			}
			double[] t = m[row];
			m[row] = m[best];
			m[best] = t;
			for (int i = 0; i < n; i++) {
				if (i != row && m[i][col] != 0) {
					double f = m[i][col] / m[row][col];
					for (int j = col; j <= n; j++) {
						m[i][j] -= f * m[row][j];
					}
				}
			}
			pivotRow[col] = row++;
		}
		double[] x = new double[n];
		for (int col = 0; col < n; col++) {
			x[col] = redundant[col] ? 0.0 : m[pivotRow[col]][n] / m[pivotRow[col]][col];
		}
		return x;
	}

	/**
	 * @return scale times the inverse of the n by n matrix a, row by row, through {@link #solve};
	 *         a redundant column's row and column are 0
	 */
	public static double[] inverse(double[] a, int n, double scale) {
		double[] result = new double[n * n];
		for (int j = 0; j < n; j++) {
			double[] unit = new double[n];
			unit[j] = 1.0;
			double[] column = solve(a, unit, n);
			for (int i = 0; i < n; i++) {
				result[i * n + j] = scale * column[i];
			}
		}
		return result;
	}
}
