package com.qualara.geometry;

import java.text.DecimalFormat;
import java.util.Collection;

/**
 * Geometric Shape representation of 2 dimensional shape that's shared the same characteristic of the polyline
 * 
 */
public class Polyline extends PolyShape {
	/**
	 * Up to 28 fraction digits and no grouping, so printed coordinates keep nearly full precision.
	 */
	private static final DecimalFormat formater = new DecimalFormat(
			"#.############################");

	public Polyline(Collection<Point> coordinates) {
		super(coordinates);
	}

	public Polyline(Point... coordinates) {
		super(coordinates);
	}
	
	protected Polyline(Polyline other) {
		super(other);
	}

	@Override
	public ShapeType getType() {
		return ShapeType.POLYLINE;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());

		// The class name is already in the builder; each point brings its own leading space.
		for (Point point : coordinates) {
			sb.append(" ["
					+ formater.format(point.getX()) + ","
					+ formater.format(point.getY())
					+ "] ");

		}
		return sb.toString();
	}

}
