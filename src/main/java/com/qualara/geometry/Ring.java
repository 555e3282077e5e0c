package com.qualara.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Geometric Shape representation of 2 dimensional shape that's shares the same characteristic of the ring
 * If the Ring's 'insides' is not empty, it means the shape with holes aka donut shape
 * 
 */
public class Ring extends Polygon {
	/**
	 * Hole shapes cut out of the outer boundary; when this list is empty the ring has no holes.
	 */
	protected List<PolyShape> insides = new ArrayList<PolyShape>();
	
	public Ring(List<Point> coordinates, Polygon... exclusion) {
		super(coordinates);
		
		// A null varargs array or collection is skipped, leaving no holes, but null elements
		// inside it are still added.
		if (exclusion != null) {
			insides.addAll(Arrays.asList(exclusion));
		}
	}

	public Ring(List<Point> coordinates, Collection<Polygon> exclusion) {
		super(coordinates);
		
		if (exclusion != null) {
			insides.addAll(exclusion);
		}
	}

	/**
	 * Copies only the other polygon's coordinates; its paths are not carried over.
	 */
	protected Ring(Polygon other, Collection<Polygon> exclusion) {
		super(other);
		
		if (exclusion != null) {
			insides.addAll(exclusion);
		}
	}
	
	protected Ring(Polygon other,Polygon... exclusion) {
		super(other);
		
		if (exclusion != null) {
			insides.addAll(Arrays.asList(exclusion));
		}
	}
	public Collection<PolyShape> getInsides() {
		return insides;
	}
	
	@Override
	public ShapeType getType() {
		return ShapeType.RING;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("; Exclusion ");
		for (PolyShape shape : insides) {
			// Null holes may be stored, so they are skipped when printing.
			if(shape != null) 
				sb.append("[ "+shape.toString()+" ] ");	
		}
		return sb.toString();
	}	

}
