package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.math.MissingValue;

import java.util.Arrays;

/**
 * The values of one time series, indexed by time point; a missing value is stored as the
 * system missing value.
 */
@FromCppClass("TSDataSeries")
public class TSDataSeries implements Cloneable {
	private double[] fData;

	public TSDataSeries() {
		fData = new double[0];
	}

	/**
	 * A series long enough to hold the span and its horizon, filled with missing values.
	 */
	public TSDataSeries(TSSpan span) {
		fData = new double[0];
		SetLength(span);
	}

	public TSDataSeries(double[] data) {
		fData = data.clone();
	}

	public int Length() {
		return fData.length;
	}

	/**
	 * Resizes the series to n points; points added are missing.
	 */
	public void SetLength(int n) {
		int old = fData.length;
		fData = Arrays.copyOf(fData, n);
		for (int i = old; i < n; i++) {
			fData[i] = MissingValue.getMissing();
		}
	}

	public void SetLength(TSSpan span) {
		SetLength(span.End() + span.Horizon());
	}

	public double get(int t) {
		return fData[t];
	}

	public void set(int t, double value) {
		fData[t] = value;
	}

	public void add(int t, double value) {
		fData[t] += value;
	}

	public void minus(int t, double value) {
		fData[t] -= value;
	}

	public boolean IsMissing(int t) {
		return MissingValue.isMissing(fData[t]);
	}

	public int NonMissingCount(TSSpan span) {
		int count = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!IsMissing(t)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return true when all non-missing values of the span are equal (or there are none)
	 */
	public boolean IsConstant(TSSpan span) {
		boolean found = false;
		double first = 0.0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (IsMissing(t)) {
				continue;
			}
			if (!found) {
				first = fData[t];
				found = true;
			} else if (fData[t] != first) {
				return false;
			}
		}
		return true;
	}

	public double[] toArray() {
		return fData;
	}

	@Override
	public TSDataSeries clone() {
		try {
			TSDataSeries result = (TSDataSeries) super.clone();
			result.fData = fData.clone();
			return result;
		} catch (CloneNotSupportedException ex) {
			return null; // never happen
		}
	}
}
