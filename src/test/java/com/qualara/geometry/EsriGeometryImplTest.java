/*
 * Checks the Esri-backed GeometryAPI on axis-aligned squares whose centroids, areas, overlaps and
 * distances are easy to work out by hand.
 */
package com.qualara.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.qualara.geometry.impl.EsriGeometryImpl;

public class EsriGeometryImplTest {

	private final GeometryAPI api = new EsriGeometryImpl();

	/**
	 * The closed square with its lower-left corner at (x0, y0); the fifth point repeats the first.
	 */
	private static Polygon square(double x0, double y0, double side) {
		return new Polygon(new Point(x0, y0), new Point(x0 + side, y0), new Point(x0 + side, y0 + side),
				new Point(x0, y0 + side), new Point(x0, y0));
	}

	@Test
	public void polygonCentroidAndContainment() {
		Polygon square = square(0, 0, 2);
		assertEquals(new Point(1, 1), api.centroid(square));
		// the closing edge counts when the last vertex does not repeat the first
		assertEquals(new Point(2, 2), api.centroid(new Polygon(new Point(1, 1), new Point(3, 1), new Point(3, 3), new Point(1, 3))));
		assertTrue(api.contain(square, new Point(0.5, 1.5)));
		assertFalse(api.contain(square, new Point(3, 1)));
		// Only the magnitude is compared, 2 × 2 = 4, so the test leaves the sign of area2D open.
		assertEquals(4.0, Math.abs(api.area2D(square)), 1e-12);
	}

	@Test
	public void intersectionAndDistance() {
		// The squares [0,2]² and [1,3]² overlap in [1,2]², a polygon of area 1.
		Shape overlap = api.intersect(square(0, 0, 2), square(1, 1, 2));
		assertEquals(ShapeType.POLYGON, overlap.getType());
		assertEquals(1.0, Math.abs(api.area2D(overlap)), 1e-12);
		assertEquals(5.0, api.distance2D(new Point(0, 0), new Point(3, 4)), 1e-12);
		// The nearest point of the square to (3, 1) lies on its edge x = 2, one unit away.
		assertEquals(1.0, api.distance2D(square(0, 0, 2), new Point(3, 1)), 1e-12);
	}
}
