/*
 * Tags a PolyShape as POLYGON and prints the runtime class name followed by one " [x,y] " entry
 * for each stored coordinate, in list order.
 */
package com.qualara.geometry;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Geometric Shape representation of 2 dimensional shape that's shared the same characteristic of the polygon
 * 
 */
public class Polygon extends PolyShape {
	/**
	 * Drops trailing fractional zeros, so an x of 2.0 prints as "2" and 1.50 as "1.5".
	 */
	protected static final DecimalFormat formater = new DecimalFormat(
			"#.############################");

	public Polygon(List<Point> coordinates) {
		super(coordinates);
	}

	public Polygon(Point... coordinates) {
		super(coordinates);
	}

	protected Polygon(Polygon other) {
		super(other);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
		for (Point point : coordinates) {
			sb.append(" ["
					+ formater.format(point.getX()) + ","
					+ formater.format(point.getY())
					+ "] ");
		}
		return sb.toString();
	}

	@Override
	public ShapeType getType() {
		return ShapeType.POLYGON;
	}

}
