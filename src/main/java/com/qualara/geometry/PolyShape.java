package com.qualara.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometric Shape representation of 2 dimensional shape that's shared the same characteristic of an multi-path polyline, 
 * polygon and ring shape 
 * 
 */
public abstract class PolyShape implements Shape {
	
	/**
	 * Flat list of every point; addPath appends each path's points here in order, so path starts
	 * are offsets into this list.
	 */
	protected List<Point> coordinates = new ArrayList<Point>();
	
	/**
	 * Copies the given points one by one into this shape's own list; later changes to the
	 * collection do not reach it.
	 */
	public PolyShape(Collection<Point> coordinates) {
		for (Point coordinate : coordinates) {
			this.coordinates.add(coordinate);
		}
	}

	public PolyShape(Point... coordinates) {
		this.coordinates.addAll(Arrays.asList(coordinates));
	}

	/**
	 * Copies only the other shape's coordinates; its paths and start offsets are not carried over.
	 */
	protected PolyShape (PolyShape other) {
		coordinates.addAll(other.coordinates);
	}
	
	@Override
	public Collection<Point> getCoordinates() {
		// Returns the live list, so changes made by callers alter this shape and its equals and
		// hashCode.
		return coordinates;
	}

	@Override
	public boolean isEmpty() {
		return coordinates.isEmpty();
	}

	/**
	 * Returns the number of points of all the paths.
	 * 
	 * @return The number of points of all the paths.
	 */
	public int getPointCount() {
		// Counts only points added through paths; points passed to a constructor are left out, so
		// this can differ from the coordinates size.
		int count = 0;
		for (Path path : paths) {
			count += path.getPointCount();
		}

		return count;
	}

	/**
	 * Returns a point from all the paths.
	 * 
	 * @param index
	 *            The index of the point to retrieve (across all the paths,
	 *            including duplicates if any).
	 * @return The "index"-th point (across all paths).
	 */
	public Point getPoint(int index) {
		// Indexes the flat coordinates list, which includes constructor points ahead of any path
		// points.
		return coordinates.get(index);
	}

	protected List<Path> paths = new ArrayList<Path>();
	
	protected Map<Integer, Integer> pathNo_startidxMapping = new HashMap<Integer, Integer>();
	
	public void addPath(Path path)
	{
		// Records where this path begins in coordinates before appending. With a first path of 4
		// points, the second path starts at 4.
		pathNo_startidxMapping.put(paths.size(), coordinates.size());
		paths.add(path);
		coordinates.addAll(path.getPointList());	
	}
	
	public void setPath(int index, Path path)
	{
		// Replaces the path and its points in coordinates, then shifts the start offsets of later paths.
		paths.set(index, path);	
		int start = pathNo_startidxMapping.get(index).intValue();
		int end = index + 1 < paths.size() ? pathNo_startidxMapping.get(index + 1).intValue() : coordinates.size();
		coordinates.subList(start, end).clear();
		coordinates.addAll(start, path.getPointList());
		int delta = path.getPointCount() - (end - start);
		for (int i = index + 1; i < paths.size(); i++) {
			pathNo_startidxMapping.put(i, pathNo_startidxMapping.get(i).intValue() + delta);
		}
	}
	
	public int getPathCount()
	{
		return paths.size();	
	}
	
	public int getPathEnd(int pathIndex)
	{
		// Throws NullPointerException for an index with no recorded start. Example: start 4 with 3
		// points gives end index 6.
		int pathStartIndex = pathNo_startidxMapping.get(pathIndex).intValue();
		int pathEndIdx = pathStartIndex + paths.get(pathIndex).getPointCount() - 1;
		return pathEndIdx;		
	}
	
	public Point getPathEndPoint(int pathIndex)
	{
		return paths.get(pathIndex).getEnd();	
	}
	
	public int getPathStart(int pathIndex)
	{
		return pathNo_startidxMapping.get(pathIndex).intValue();
	}
	
	public Point getPathStartPoint(int pathIndex)
	{
		return paths.get(pathIndex).getStart();
	}
	
	public int getPathSize(int pathIndex)
	{
		return paths.get(pathIndex).getPointCount();	
	}	
	
	public static class Path
	{
		/**
		 * Returned as is by getPointList, so adding to it after addPath does not update the owning
		 * shape's coordinates.
		 */
		List<Point> points = new ArrayList<Point>();
		public void addPoint(Point p)
		{
			points.add(p);			
		}
		public void setPoint(int index, Point p)
		{
			points.set(index, p);			
		}
		public Point getStart()
		{
			// Throws IndexOutOfBoundsException on an empty path.
			return points.get(0);			
		}
		public Point getEnd()
		{
			return points.get(points.size() - 1);			
		}
		public int getPointCount()
		{
			return points.size();	
		}
		public Point getPoint(int index)
		{
			return points.get(index);
		}
		public Point[] getPoints()
		{
			return points.toArray(new Point[points.size()]);
		}
		public List<Point> getPointList()
		{
			return points;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on coordinates, in the same way as equals.
		result = prime * result
				+ ((coordinates == null) ? 0 : coordinates.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a Ring never equals a Polygon with the same points.
		if (getClass() != obj.getClass())
			return false;
		PolyShape other = (PolyShape) obj;
		if (coordinates == null) {
			if (other.coordinates != null)
				return false;
		} else if (!coordinates.equals(other.coordinates))
			return false;
		return true;
	}
}
