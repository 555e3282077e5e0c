/*
 * Kinds that Shape.getType returns to identify each geometry's form.
 */
package com.qualara.geometry;

public enum ShapeType {
POINT, 
POLYLINE, 
POLYGON,
MULTIPOINT, 
RING, 
LINE,
MULTIPOLYGON
}
