package com.qualara.geometry;

/**
 * The interface for geometrical manupilations that involves math and numbers (double)
 * 
 */
public interface GeometryAPI {

	/**
	 * calculate the area of a geometry with latitude, longitude as it's first and second dimension accordingly, with WGS84 earth ellipsoid 
	 * the shape shall be a polygon or ring
	 * 
	 * @param geometries
	 * @return in square meter unit of measurement, return 0 if geomeries are Point or Polyline
	 */
	public abstract double area(Shape... geometries);

	/**
	 * calculate the distance in meter between the shape1 and shape2
	 * if shape1 contains shape2 it should return 0
	 * if shape1 and shape2 intersecs, it returns 0
	 * 
	 * @param shape1
	 * @param shape2
	 */
	public abstract double distance(Shape shape1, Shape shape2);

	/**
	 * calculate the area of a geometry with the first and second dimension defined as x and y axis (2 degree axises)
	 * the shape shall be a polygon or ring
	 * 
	 * @param shapes
	 * @return in square unit of measurement, return 0 if geomeries are Point or Polyline
	 */
	public abstract double area2D(Shape... shapes);

	/**
	 * calculate the distance in the unit of first 2 dimension between the shape1 and shape2
	 * if shape1 contains shape2 it should return 0
	 * if shape1 and shape2 intersecs, it returns 0
	 * 
	 * @param shape1
	 * @param shape2
	 */
	public abstract double distance2D(Shape shape1, Shape shape2);

	/**
	 * The shape1 contains shape2 when the set of shape2's coordinates are subsets of shape1
	 * 
	 */
	public abstract boolean contain(Shape shape1, Shape shape2);

	/**
	 * If shape1 crossed shape2
	 * 
	 * @param shape1
	 * @param shape2
	 */
	public abstract boolean crosses(Shape shape1, Shape shape2);
	
	/**
	 * Get the shape that intersects with shape1 and shape2, the shape maybe Point, Polyline or Polygon
	 */
	public abstract Shape intersect(Shape shape1, Shape shape2);
	
	/**
	 * The shape1 is 'within' shape2 when 
	 * 1. Shape1's coordinates are subsets of shape2 
	 * 2. They share at least one interior point 
	 */
	public abstract boolean within(Shape shape1, Shape shape2);
	
	/**
	 * Two shapes are overlaping when at least one of them has a coordinate outside of the other. 
	 * @return TRUE if overlap, else FALSE
	 */
	public abstract boolean overlap(Shape shape1, Shape shape2);

	/**
	 * Are the boundaries of the shapes touching?
	 * They have no interior point. 
	 */
	public abstract boolean touch(Shape shape1, Shape shape2);

	/**
	 * calculate the center of the set of shapes
	 * 
	 * @param shapes
	 * @return the point representing center point of the set of shapes
	 */
	public abstract Point centroid(Shape... shapes);

	/**
	 * test if this point is north to the other point
	 * 
	 */
	boolean northOf(Point point1, Point point2);

	/**
	 * test if this point is south to the other point
	 * 
	 */
	boolean southOf(Point point1, Point point2);

	/**
	 * test if this point is east to the other point
	 * 
	 */
	boolean eastOf(Point point1, Point point2);


	/**
	 * test if this point is west to the other point
	 * 
	 */
	boolean westOf(Point point1, Point point2);
	
	/**
	 * compute the simplest polygon representing the union of the given shapes 
	 * @param shapes
	 */
	Shape simplyfy(Shape... shapes);
	
}
