package com.qualara.geometry;

import java.util.Collection;
import java.util.Collections;

/**
 * A point with x and y coordinates; for geographic data x is the longitude and y the latitude.
 */
public class Point implements Shape {

	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * @return a list holding this point only
	 */
	@Override
	public Collection<Point> getCoordinates() {
		return Collections.singletonList(this);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.POINT;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Point))
			return false;
		Point other = (Point) obj;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public String toString() {
		return "Point [" + x + "," + y + "]";
	}
}
