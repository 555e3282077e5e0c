/*
 * Turns each record's location fields into an x and y coordinate pair. The constructor picks the
 * mode from the settings. With two location fields, they are read as x and y directly. With one
 * field, it is a geometry: either a two-number point when its depth is 0, or a line or polygon
 * whose centroid comes from the geometry library. genCoordinate calls parseCentroid, which uses
 * getPolygon and parts; records that yield no centroid get null coordinates and are counted for
 * getInvalidRecCount.
 */
package com.qualara.ac.stc.geoparser;

import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.GeometryType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.PolyShape;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.Polyline;
import com.qualara.geometry.Shape;
import com.qualara.geometry.impl.EsriGeometryImpl;

import java.util.List;

public class STCGeoParser {

	private STCSettings settings;
	/**
	 * Reused for every record, so each genCoordinate call overwrites the array the previous call
	 * returned.
	 */
	private DataVal[] coordinates;
	private boolean isPointData = false;
	private List<Integer> locationFieldsIndex = null;
	private int polygonPointsIdx = -1;
	/**
	 * Nesting depth of the geometry field: 0 is a single [x, y] list, 1 is a list of such pairs
	 * forming one path, and 2 is a list of such paths; -1 when the field is unknown.
	 */
	private int polygonDeep = -1;
	private boolean isRegularData = false;
	private GeometryType geoType = null;
	private GeometryAPI geometryAPI = new EsriGeometryImpl();
	/**
	 * A shared result object that parseCentroid overwrites and returns on each call.
	 */
	private STPoint centroid = new STPoint(2);
	private long invalidCount = 0;

	public STCGeoParser(STCSettings settings, DataModel dataModel) {
		this.settings = settings;
		coordinates = new DataVal[2];
		locationFieldsIndex = this.settings.getLocationFieldList();

		// With any other field count neither mode is set and polygonPointsIdx stays -1, so every
		// record is counted as invalid.
		if (locationFieldsIndex.size() == 1) {
			polygonPointsIdx = locationFieldsIndex.get(0);
			
			Field field = dataModel.getFields().getField(locationFieldsIndex.get(0));
			// An unknown field leaves the depth at -1 and geoType null, so getPolygon returns null
			// for each record.
			if (field != null) {
				polygonDeep = field.getDepth();
				if (polygonDeep == 0) {
					isPointData = true;
				}
			}
			
			GeoElement geoElem = null;
			BaseFieldContent bfc = null;
			if (field != null) {
				bfc = field.getBaseFieldContent();
				if (bfc != null) {
					geoElem = bfc.getGeoElement();
					if (geoElem != null) {
						geoType = geoElem.getType();
					}
				}
			}
		} else if (locationFieldsIndex.size() == 2) {
			isRegularData = true;
		}
		
	}

	/**
	 * @return DataVal array representing the point coordinate. If the input is a
	 *         shape, then the centroid of the shape is returned.
	 */
	public DataVal[] genCoordinate(Record record) {
		// Regular data is passed through unchecked and is never counted as invalid; only the
		// geometry path adds to invalidCount.
		if (isRegularData) {
			coordinates[0] = record.getField(locationFieldsIndex.get(0));
			coordinates[1] = record.getField(locationFieldsIndex.get(1));
		} else {
			STPoint centroid = parseCentroid(record);
			if (centroid == null) {
				++invalidCount;
				coordinates[0] = RealVal.makeNull();
				coordinates[1] = RealVal.makeNull();
			} else {
				coordinates[0] = new RealVal(centroid.getCoordinate(0));
				coordinates[1] = new RealVal(centroid.getCoordinate(1));
			}
		}
		return coordinates;
	}
	
	/**
	 * @return STPoint represent the centroid of current Polygon, if unable to parse the polygon,
	 * 			then return null.
	 */
	@SuppressWarnings("unchecked")
	private STPoint parseCentroid(Record record) {
		if (isPointData) {
			List<Double> polygonPoints = null;
			DataVal centroidVal = record.getField(locationFieldsIndex.get(0));
			// A value that is not a list, or a list without exactly two numbers, gives null, so
			// the record counts as invalid.
			if (centroidVal.getDataType().equals(DataVal.DataType.LIST)) {
				polygonPoints = (List<Double>) centroidVal.getUnderlyingValue();
			}
			
			if (polygonPoints == null || polygonPoints.size() != 2) {
				return null;
			}
			centroid.setCoordinate(0, polygonPoints.get(0));
			centroid.setCoordinate(1, polygonPoints.get(1));
		} else {
			Shape polygon = getPolygon(record);
			if (polygon == null || polygon.isEmpty()) {
				return null;
			}
			Point pt = geometryAPI.centroid(parts(polygon));
			centroid.setCoordinate(0, pt.getX());
			centroid.setCoordinate(1, pt.getY());
		}
		return centroid;
	}

	/**
	 * @return one shape a path of a shape of several paths, so the centroid takes the lines or
	 * 			rings each on their own and does not join them end to end
	 */
	private static Shape[] parts(Shape shape) {
		// A shape that is not a PolyShape, or has fewer than two paths, is returned as is.
		// Otherwise each path i is copied point by point from getPathStart(i) into a new shape of
		// the same kind; for example, a polygon with paths of 4 and 5 points becomes two polygons.
		if (!(shape instanceof PolyShape) || ((PolyShape) shape).getPathCount() < 2) {
			return new Shape[] { shape };
		}
		PolyShape poly = (PolyShape) shape;
		Shape[] parts = new Shape[poly.getPathCount()];
		for (int i = 0; i < parts.length; i++) {
			Point[] points = new Point[poly.getPathSize(i)];
			for (int j = 0; j < points.length; j++) {
				points[j] = poly.getPoint(poly.getPathStart(i) + j);
			}
			parts[i] = shape instanceof Polygon ? new Polygon(points) : new Polyline(points);
		}
		return parts;
	}

	/**
	 * @return Shape built from the record's location field, if unable to parse the shape,
	 * 			then return null.
	 */
	@SuppressWarnings("unchecked")
	private Shape getPolygon(Record record) {
		if (polygonPointsIdx < 0) {
			return null;
		}
		DataVal polygonPointsVal = record.getField(polygonPointsIdx);
		if (polygonPointsVal == null || polygonPointsVal.isNull()) {			
			return null;
		}
		
		if (polygonPointsVal.getDataType().equals(DataVal.DataType.LIST)) {
			if (geoType == null) {
				return null;
			}
			ListVal polygon = (ListVal) polygonPointsVal;
			Shape shape = null;
			switch (geoType) {
			case POINT:
				if (polygonDeep == 0) {
					List<Double> coor = (List<Double>) polygon.getUnderlyingValue();
					Point pt = new Point(coor.get(0), coor.get(1));
					shape = pt;
				} else {					
					return null;
				}
				break;
			case LINESTRING:				
			// For a multi-line string, every part is kept as its own path, so separate lines
			// are not linked end to end.
			case MULTILINESTRING:	
				PolyShape.Path linePath = new PolyShape.Path();
				Polyline ls = new Polyline();
				// At depth 1 each element is one [x, y] list, and only its first two numbers are
				// used.
				if (polygonDeep == 1) {
					for (int k = 0; k < polygon.size(); k++) {
						ListVal lineStringValue = (ListVal) polygon.getElement(k);						
						List<Double> co = (List<Double>) lineStringValue.getUnderlyingValue();				
						linePath.addPoint(new Point(co.get(0), co.get(1)));
					}
				} else if (polygonDeep == 2) {						
					// At depth 2 the current path is added and a new one started before each part
					// after the first, and the last path is added after the loop. So 3 parts give
					// 3 paths, and an empty list still adds one empty path.
					for (int k = 0; k < polygon.size(); k++) {
						if (k > 0) {
							ls.addPath(linePath);
							linePath = new PolyShape.Path();
						}
						ListVal mLineStringValue = (ListVal) polygon.getElement(k);				
						for (int j = 0; j < mLineStringValue.size(); j++) {
							ListVal lineStringValue = (ListVal) mLineStringValue.getElement(j);						
							List<Double> co = (List<Double>) lineStringValue.getUnderlyingValue();						
							linePath.addPoint(new Point(co.get(0), co.get(1)));
						}						
					}						
				} else {						
					return null;						
				}					
				ls.addPath(linePath);
				shape = ls;
				break;
			case POLYGON:
			case MULTIPOLYGON:												
				// For a multipolygon, every ring goes into its own path, so rings are kept separate.
				PolyShape.Path polygonPath = new PolyShape.Path();
				Polygon pg = new Polygon();
				if (polygonDeep == 1) {											
					for (int k = 0; k < polygon.size(); k++) {
						ListVal pgValue = (ListVal) polygon.getElement(k);						
						List<Double> co = (List<Double>) pgValue.getUnderlyingValue();				
						polygonPath.addPoint(new Point(co.get(0), co.get(1)));
					}
				} else if (polygonDeep == 2) {						
					// Same scheme as for lines: each outer element becomes one ring, and the final
					// ring is added after the loop.
					for (int k = 0; k < polygon.size(); k++) {
						if (k > 0) {
							pg.addPath(polygonPath);
							polygonPath = new PolyShape.Path();
						}
						ListVal mpgValue = (ListVal) polygon.getElement(k);				
						for (int j = 0; j < mpgValue.size(); j++) {
							ListVal pgValue = (ListVal) mpgValue.getElement(j);						
							List<Double> co = (List<Double>) pgValue.getUnderlyingValue();						
							polygonPath.addPoint(new Point(co.get(0), co.get(1)));
						}						
					}						
				} else {						
					return null;						
				}
				pg.addPath(polygonPath);
				shape = pg;
				break;
			default:			
				return null;																			
			}									
			return shape;							
		} else {			
			return null;						
		}				
	}	
	
	public long getInvalidRecCount() {
		return invalidCount;
	}
}
