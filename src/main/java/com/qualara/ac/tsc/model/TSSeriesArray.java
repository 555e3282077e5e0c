package com.qualara.ac.tsc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Series given together, such as the future values of the predictors of a model: series j holds
 * the values of predictor j at the points after the last point of the model.
 */
public class TSSeriesArray {

	private final List<double[]> series = new ArrayList<double[]>();

	public void add(double[] values) {
		series.add(values);
	}

	public double[] get(int index) {
		return series.get(index);
	}

	public int size() {
		return series.size();
	}
}
