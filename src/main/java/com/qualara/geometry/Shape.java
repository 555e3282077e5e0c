/*
 * Minimal geometry contract: a coordinate collection, an emptiness check and a ShapeType tag.
 */
package com.qualara.geometry;

import java.util.Collection;

/**
 * geometric Shape representation
 * 
 */
public interface Shape {

	public Collection<Point> getCoordinates();

	public boolean isEmpty();

	public ShapeType getType();
	
}
