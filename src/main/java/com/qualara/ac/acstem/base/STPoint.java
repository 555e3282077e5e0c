package com.qualara.ac.acstem.base;

/**
 * A point in space with a fixed number of coordinates.
 */
public class STPoint {
	private final double[] coordinates;

	public STPoint(int dimension) {
		coordinates = new double[dimension];
	}

	public double getCoordinate(int index) {
		return coordinates[index];
	}

	public void setCoordinate(int index, double value) {
		coordinates[index] = value;
	}

	public int getDimension() {
		return coordinates.length;
	}
}
