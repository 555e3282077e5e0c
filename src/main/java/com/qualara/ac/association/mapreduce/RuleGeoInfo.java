/*
 * Accumulates a weighted count, weighted coordinate sums and a bounding box for a set of event
 * locations. add takes in one location, merge folds in another accumulator, and the getters derive
 * the centroid from the sums.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Where the transactions of a rule (or of its antecedent or consequent) took place: their weighted
 * count, the centroid of their event locations and the box around them.
 */
public class RuleGeoInfo implements ACSerializable {

	private double count = 0;
	private double sumX = 0, sumY = 0;
	/**
	 * The infinite starting bounds make the first add or merge set the box; with nothing added,
	 * each min stays above its max.
	 */
	private double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
	private double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

	public void add(double x, double y, double weight) {
		count += weight;
		sumX += weight * x;
		sumY += weight * y;
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
	}

	public void merge(RuleGeoInfo other) {
		count += other.count;
		sumX += other.sumX;
		sumY += other.sumY;
		minX = Math.min(minX, other.minX);
		minY = Math.min(minY, other.minY);
		maxX = Math.max(maxX, other.maxX);
		maxY = Math.max(maxY, other.maxY);
	}

	public double getCount() {
		return count;
	}

	public double getCentroidX() {
		// This is the weighted mean: for (0,0) with weight 1 and (4,2) with weight 3, sumX is 12
		// over a count of 4, which gives 3 (and y gives 6/4 = 1.5); with a zero count this is 0/0,
		// which is NaN.
		return sumX / count;
	}

	public double getCentroidY() {
		return sumY / count;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		for (double d : new double[] { count, sumX, sumY, minX, minY, maxX, maxY }) {
			out.writeDouble(d);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		count = in.readDouble();
		sumX = in.readDouble();
		sumY = in.readDouble();
		minX = in.readDouble();
		minY = in.readDouble();
		maxX = in.readDouble();
		maxY = in.readDouble();
		return this;
	}
}
