/*
 * A collection of points, stored by PolyShape and reported as shape type MULTIPOINT.
 */
package com.qualara.geometry;

import java.util.Collection;

/**
 * A set of separate points.
 */
public class MultiPoint extends PolyShape {

	public MultiPoint(Collection<Point> coordinates) {
		super(coordinates);
	}

	@Override
	public ShapeType getType() {
		return ShapeType.MULTIPOINT;
	}
}
