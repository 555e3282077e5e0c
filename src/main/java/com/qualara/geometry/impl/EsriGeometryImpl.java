/*
 * Implements the geometry API on top of the Esri geometry library, with a rough conversion from
 * degrees to meters for metric results. Every operation first turns its input shapes into one Esri
 * geometry through toGeometry: buildGeometryType picks the geometry kind, buildGeometry creates
 * the empty container, and the coordinates are then written into it as paths or points. Spatial
 * tests, intersection and simplification are passed to GeometryEngine, and any geometry that comes
 * back is turned into a shape again by toShape. Area and distance multiply the planar results by a
 * meters-per-degree factor taken from a representative latitude, while centroids are computed here
 * from the coordinates. The class has no mutable state, and each call builds new geometries.
 */
package com.qualara.geometry.impl;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.PolyShape;
import com.qualara.geometry.Ring;
import com.qualara.geometry.Shape;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Defines implementation of {@link GeometryAPI} interface.<br>
 * Implementation includes approximation of geodesic calculations for geographical coordinates.
 *
 */
public class EsriGeometryImpl implements GeometryAPI {

    /**
     * Sphere radius in meters; the degree constant below equals earthRadius * degreeC1, which is
     * 2π·6384400/360, about 111428.8 meters per degree.
     */
    public static final double earthRadius = 6384400;
    /**
     * Converts degrees to radians for the Math.cos call in geoidFactor.
     */
    public static final double degreeC1 = (Math.PI / 180) * 1.0d;
    // length of one degree of arc on a sphere of earthRadius
    public static final double degree = 111428.80076432598;

    /**
     * Returns meters per degree of longitude at a latitude, as degree * cos(|lat|). Example: a
     * latitude of 60 gives 111428.8 * 0.5 ≈ 55714.4. A value above 90 is first lowered by 90, so
     * 120 is treated as 30; values below -90 are left unchanged, and because of the absolute value
     * the sign of the latitude has no effect.
     */
    private double geoidFactor(final double latitude) {
        double lat = latitude;
        if (lat > 90.0d) {
            lat -= 90.0d;
        }
        final double latDegree = Math.abs(lat) * degreeC1;
        return degree * Math.cos(latDegree);
    }

    /**
     * Chooses one latitude for a set of geometries by averaging the absolute Y of the first point
     * of each one, with Y read as latitude; any geometry type not listed counts as 45. Example:
     * first Ys of 30 and -50 average to 40, giving about 85360 m per degree. With no geometries
     * the result is the factor at 45. The callers shown pass a single geometry, so the average is
     * just that geometry's latitude.
     */
    private double geoCorrection(final Geometry... geo) {
        double ret = 0.0d;
        int gCount = 0;
        for (Geometry g : geo) {
            Geometry.Type geoType = g.getType();
            switch (geoType) {
            case Polygon:
                ret += Math.abs(((Polygon) g).getPoint(0).getY());
                break;
            case Polyline:
                ret += Math.abs(((Polyline) g).getPoint(0).getY());
                break;
            case MultiPoint:
                ret += Math.abs(((MultiPoint) g).getPoint(0).getY());
                break;
            case Point:
                ret += Math.abs(((Point) g).getY());
                break;
            default:
                ret += 45.0d;
                break;
            }
            gCount++;
        }

        return (gCount == 0) ? geoidFactor(45.0d) : geoidFactor(ret / gCount);
    }

    /*
     *
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#area(shape *)
     */
    @Override
    public double area(final Shape... shape) {
        // The combined geometry is built only to find the latitude used for scaling; the planar
        // area comes from area2D, which converts each shape separately.
        final Geometry geometry = toGeometry(shape);

        // Square coordinate units are multiplied by the square of the meters-per-degree factor, so
        // both axes use the longitude scale. Example: a planar area of 0.01 at latitude 60 gives
        // 0.01 * 55714.4² ≈ 31 million. The absolute value is taken after the signed areas are
        // added, so shapes with opposite orientation still cancel each other.
        return Math.abs(area2D(shape)) * Math.pow(geoCorrection(geometry), 2.0d);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#distance(com.qualara.geometry.Shape,
     * com.qualara.geometry.Shape)
     */
    @Override
    public double distance(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);

        // Only the latitude of the first shape sets the scale, so swapping the two arguments can
        // change the result when the shapes lie at different latitudes.
        return Math.abs(GeometryEngine.distance(g1, g2, null)) * geoCorrection(g1);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#contain(com.qualara.geometry.Shape,
     * com.qualara.geometry.Shape)
     */
    @Override
    public boolean contain(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);

        // The boolean tests from here on use plain Esri planar predicates with no spatial
        // reference; the latitude scaling plays no part in them.
        return GeometryEngine.contains(g1, g2, null);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#crosses(com.qualara.geometry.Shape,
     * com.qualara.geometry.Shape)
     */
    @Override
    public boolean crosses(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);

        return GeometryEngine.crosses(g1, g2, null);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#intersect(com.qualara.geometry.Shape,
     * com.qualara.geometry.Shape)
     */
    @Override
    public Shape intersect(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);

        // The kind of shape returned depends on what the engine produces, for example a Polyline
        // where two polygons share only an edge, and toShape maps that kind back.
        return toShape(GeometryEngine.intersect(g1, g2, null));
    }

    @Override
    public boolean within(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);
        boolean result = GeometryEngine.within(g1, g2, null);
        return result;
    }

    @Override
    public boolean overlap(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);
        return GeometryEngine.overlaps(g1, g2, null);
    }

    @Override
    public boolean touch(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);
        return GeometryEngine.touches(g1, g2, null);
    }

    /**
     *
     * Converts {@link Shape} to {@link Geometry} represented by path build out
     * of {@link Shape coordinates}.
     *
     * @param shapes
     *            specifies {@link Shape}
     * @return converted {@link Shape} represented as {@link Geometry} that is
     *         used by esri geometry library
     */
    protected Geometry toGeometry(Shape... shapes) {
        // The geometry kind is fixed before any coordinate is read, and every input shape is
        // written into this one geometry.
        final Geometry.Type gType = buildGeometryType(shapes);
        Geometry geom = buildGeometry(gType);
        for (Shape shape : shapes) {
            final Iterator<com.qualara.geometry.Point> it = shape.getCoordinates().iterator();
            com.qualara.geometry.Point point = null;
            // Reset for each shape, so the first coordinate of each shape opens a new path and
            // every Polygon or Polyline input becomes its own path in one multipath geometry.
            boolean bFirstPoint = true;
            double xVal, yVal;
            while (it.hasNext()) {
                point = it.next();
                xVal = point.getX();
                yVal = point.getY();
                if (bFirstPoint && (gType == Geometry.Type.Polygon || gType == Geometry.Type.Polyline)) {
                    ((MultiPath) geom).startPath(xVal, yVal);
                } else if (gType == Geometry.Type.Polygon || gType == Geometry.Type.Polyline) {
                    ((MultiPath) geom).lineTo(xVal, yVal);
                } else if (gType == Geometry.Type.MultiPoint) {
                    ((MultiPoint) geom).add(xVal, yVal);
                } else if (gType == Geometry.Type.Point) {
                    // For the Point kind the empty container is replaced by a point at the first
                    // coordinate, and the break skips the rest of this shape's coordinates.
                    geom = new com.esri.core.geometry.Point(xVal, yVal);
                    break;
                }
                bFirstPoint = false;
            }

            // A Ring's inner shapes are added after its outer path as more paths of the same
            // geometry. The cast needs the chosen kind to be Polygon or Polyline, as it is when a
            // Ring is the only shape.
            if (shape instanceof Ring) {
                Ring ringShape = (Ring) shape;
                for (PolyShape inside : ringShape.getInsides()) {
                    decorateRing((MultiPath) geom, inside);
                }
            }
        }
        return geom;
    }

    /**
     * Adds the coordinates of a shape as one new path: the first point starts the path and each
     * later point draws a line to it. An empty shape adds nothing. The argument itself is
     * returned, and the caller ignores it.
     */
    private Geometry decorateRing(MultiPath geom, PolyShape shape) {
        boolean bFirstPoint = true;
        for (com.qualara.geometry.Point point : shape.getCoordinates()) {
            if (bFirstPoint == true) {
                geom.startPath(point.getX(), point.getY());
                bFirstPoint = false;
            } else {
                geom.lineTo(point.getX(), point.getY());
            }
        }
        return geom;
    }

    private Geometry.Type buildGeometryType(Shape... shapes) {
        if (shapes.length > 1) {
            // Input with several shapes starts as MultiPoint, and only Polyline and Polygon shapes
            // raise it. A Polygon anywhere wins whatever the order, and a Polyline never lowers a
            // Polygon: [Point, Polygon, Polyline] gives Polygon, and [Point, Polyline] gives
            // Polyline.
            Geometry.Type multiShapeType = Geometry.Type.MultiPoint;

            for (Shape shape : shapes) {
                if (shape instanceof com.qualara.geometry.Polyline) {
                    multiShapeType = multiShapeType == Geometry.Type.MultiPoint ? Geometry.Type.Polyline : multiShapeType;
                } else if (shape instanceof com.qualara.geometry.Polygon) {
                    multiShapeType = Geometry.Type.Polygon;
                }
            }

            return multiShapeType;
        } else if (shapes.length == 1) {
            if (shapes[0] instanceof com.qualara.geometry.Point) {
                return Geometry.Type.Point;
            } else if (shapes[0] instanceof com.qualara.geometry.Polygon) {
                return Geometry.Type.Polygon;
            } else if (shapes[0] instanceof com.qualara.geometry.Polyline) {
                return Geometry.Type.Polyline;
            } else if (shapes[0] instanceof Ring) {
                return Geometry.Type.Polygon;
            }
        }
        // Reached with no shapes, or with one shape of a class not tested above; toGeometry then
        // returns an empty Esri Point.
        return Geometry.Type.Point;
    }

    private Geometry buildGeometry(Geometry.Type type) {
        switch (type) {
        case Polygon:
            return new Polygon();
        case Polyline:
            return new Polyline();
        case MultiPoint:
            return new MultiPoint();
        default:
            // Covers Point and every kind not listed, matching the fallback of buildGeometryType.
            return new com.esri.core.geometry.Point();
        }
    }

    /**
     *
     * Converts {@link Geometry} represented by path to {@link Shape} build out
     * of {@link Shape coordinates}.
     *
     * @param geometry
     *            specifies {@link Geometry}
     * @return converted {@link Geometry} represented as {@link Shape} that is
     *         used by geometry library
     */
    private Shape toShape(final Geometry geometry) {
        Shape shape = null;

        switch (geometry.getType()) {
        case Polygon:
            {
                Polygon geoESRI = (Polygon) geometry;

                // A polygon with more than one path, such as an outer ring with holes or separate
                // parts, keeps one Path for each ring; a polygon with one path becomes a flat list
                // of points.
                if (geoESRI.getPathCount() > 1) {
                    // Multi-paths polygon
                    com.qualara.geometry.Polygon multiPathPolygon = new com.qualara.geometry.Polygon();
                    int pathsNo = geoESRI.getPathCount();

                    for (int i = 0; i < pathsNo; i++) {
                        PolyShape.Path path = new PolyShape.Path();
                        // getPathEnd is exclusive, so the range from getPathStart(i) up to
                        // getPathEnd(i) covers exactly the points of path i.
                        for (int pathPos = geoESRI.getPathStart(i); pathPos < geoESRI.getPathEnd(i); pathPos++) {
                            final double cX = geoESRI.getPoint(pathPos).getX();
                            final double cY = geoESRI.getPoint(pathPos).getY();
                            path.addPoint(new com.qualara.geometry.Point(cX, cY));
                        }
                        multiPathPolygon.addPath(path);
                    }

                    shape = multiPathPolygon;
                }
                else {
                    // Single-path polygon
                    List<com.qualara.geometry.Point> points = new ArrayList<com.qualara.geometry.Point>();
                    for (int i = 0; i < geoESRI.getPointCount(); i++) {
                        final double cX = geoESRI.getPoint(i).getX();
                        final double cY = geoESRI.getPoint(i).getY();
                        final com.qualara.geometry.Point coordinate = new com.qualara.geometry.Point(cX, cY);
                        points.add(coordinate);
                    }
                    shape = new com.qualara.geometry.Polygon(points);
                }
                break;
            }

        case Polyline:
            {
                // This list is filled only in the single-path branch below.
                List<com.qualara.geometry.Point> points = new ArrayList<com.qualara.geometry.Point>();
                Polyline polyline = (Polyline) geometry;

                // The split into paths works the same way as for polygons, so each separate part
                // of the line stays its own Path.
                if (polyline.getPathCount() > 1) {
                    // Multi paths poly line
                    com.qualara.geometry.Polyline polyShape = new com.qualara.geometry.Polyline();

                    int pathsNo = polyline.getPathCount();

                    for (int i = 0; i < pathsNo; i++) {
                        PolyShape.Path path = new PolyShape.Path();
                        for (int pathPos = polyline.getPathStart(i); pathPos < polyline.getPathEnd(i); pathPos++) {
                            final double cX = polyline.getPoint(pathPos).getX();
                            final double cY = polyline.getPoint(pathPos).getY();
                            path.addPoint(new com.qualara.geometry.Point(cX, cY));
                        }
                        polyShape.addPath(path);
                    }

                    shape = polyShape;
                }
                else {
                    // Single path
                    for (int i = 0; i < polyline.getPointCount(); i++) {
                        final double cX = ((Polyline) geometry).getPoint(i).getX();
                        final double cY = ((Polyline) geometry).getPoint(i).getY();
                        final com.qualara.geometry.Point coordinate = new com.qualara.geometry.Point(cX, cY);
                        points.add(coordinate);
                    }
                    shape = new com.qualara.geometry.Polyline(points);
                }
                break;
            }

        case MultiPoint:
            {
                List<com.qualara.geometry.Point> multiPoints = new ArrayList<com.qualara.geometry.Point>();
                for (int i = 0; i < ((MultiPoint) geometry).getPointCount(); i++) {
                    final double cX = ((MultiPoint) geometry).getPoint(i).getX();
                    final double cY = ((MultiPoint) geometry).getPoint(i).getY();
                    final com.qualara.geometry.Point coordinate = new com.qualara.geometry.Point(cX, cY);
                    multiPoints.add(coordinate);
                }
                shape = new com.qualara.geometry.MultiPoint(multiPoints);
                break;
            }

        default:
            {
                // Every geometry kind not handled above is read as an Esri Point.
                final double cX = ((com.esri.core.geometry.Point) geometry).getX();
                final double cY = ((com.esri.core.geometry.Point) geometry).getY();
                shape = new com.qualara.geometry.Point(cX, cY);
                break;
            }

        }
        return shape;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#centroid(shape *)
     */
    @Override
    public com.qualara.geometry.Point centroid(final Shape... shapes) {

        // For several shapes the result is a weighted mean: each polygon's centroid is weighted by
        // its planar area, and each point or polyline counts with weight one. Other shape classes
        // are skipped. Example: a polygon with centroid (2,2) and area 4 together with a point at
        // (10,0) gives (18/5, 8/5) = (3.6, 1.6).
        if (shapes.length > 1) {
            double Scxa = 0.0d;
            double Scya = 0.0d;
            double Sa = 0.0d;

            for (int i = 0; i < shapes.length; i++) {
                Shape shape = shapes[i];
                if (shape instanceof com.qualara.geometry.Polygon) {
                    // Recursing with one shape takes the single-shape branch below.
                    com.qualara.geometry.Point ci = centroid(shape);
                    double ai = area2D(shape);
                    Scxa += ci.getX() * ai;
                    Scya += ci.getY() * ai;
                    Sa += ai;
                } else if (shape instanceof com.qualara.geometry.Point) {
                    com.qualara.geometry.Point p = ((com.qualara.geometry.Point) shape);
                    Scxa += p.getX() * 1.0d;
                    Scya += p.getY() * 1.0d;
                    Sa += 1.0d;
                } else if (shape instanceof com.qualara.geometry.Polyline) {
                    com.qualara.geometry.Point ci = centroid(shape);
                    Scxa += ci.getX() * 1.0d;
                    Scya += ci.getY() * 1.0d;
                    Sa += 1.0d;
                }
            }

            // If the weights add up to zero, for example when only skipped classes were given,
            // control falls through to return null.
            if (Sa != 0.0d) {
                return new com.qualara.geometry.Point((Scxa / Sa), (Scya / Sa));
            }
        } else {
            // This branch also runs when no shapes are given, and then shapes[0] throws, so
            // callers must pass at least one shape.
            Shape shape = shapes[0];
            if (shape instanceof com.qualara.geometry.Point) {
                // The centroid of a polyline is the repeated-midpoint point of its coordinates,
                // not the length-weighted center of its segments.
                return (com.qualara.geometry.Point) shape;
            } else if (shape instanceof com.qualara.geometry.Polyline) {
                final Collection<com.qualara.geometry.Point> pointsList = shape.getCoordinates();
                final com.qualara.geometry.Point[] points = pointsList.toArray(new com.qualara.geometry.Point[pointsList.size()]);
                return calculateMiddlePoint(points);
            } else if (shape instanceof com.qualara.geometry.Polygon) {
                // This is the shoelace centroid: C = sum((p_i + p_i+1) * cross_i) / (6 * A). The
                // closing edge from the last coordinate back to the first is included, and adds
                // nothing if the last coordinate repeats the first. A zero area gives an infinite
                // or NaN result.
                final double area = aSum(shape);
                final Tuple2<Double, Double> sumXY = sumXY(shape);
                double cX = ((1.0d / (6.0d * area)) * sumXY._1().doubleValue());
                double cY = ((1.0d / (6.0d * area)) * sumXY._2().doubleValue());

                return new com.qualara.geometry.Point(cX, cY);
            }
        }

        // Reached for a single shape of another class, or when the weighted sum has zero weight.
        return null;
    }

    /**
     *
     * Performs middle median to middle length
     *
     * @param points
     * @return Point represented center of given {@link com.qualara.geometry.Point} set
     */
    private com.qualara.geometry.Point calculateMiddlePoint(final com.qualara.geometry.Point[] points) {
        // Replaces the points with the midpoints of neighboring pairs again and again until one
        // point is left, which gives each original point the binomial weight C(n-1,k)/2^(n-1).
        // Example: (0,0), (2,0), (4,4) becomes (1,0), (3,2) and then (2,1), which matches the
        // weights ¼, ½, ¼. A single point is returned as it is.
        final int pSize = points.length;
        com.qualara.geometry.Point[] tmpPoints = points;
        int pointsLen;
        double xi;
        double xi1;
        double yi;
        double yi1;
        double xM;
        double yM;

        // Makes n-1 rounds, and each round shortens the array by one point, so exactly one point
        // remains.
        for (int loop = pSize - 1; loop > 0; loop--) {
            List<com.qualara.geometry.Point> pList = new LinkedList<com.qualara.geometry.Point>();
            pointsLen = tmpPoints.length;
            for (int idx = 0; idx < (pointsLen - 1); idx++) {
                xi = tmpPoints[idx].getX();
                xi1 = tmpPoints[idx + 1].getX();
                yi = tmpPoints[idx].getY();
                yi1 = tmpPoints[idx + 1].getY();
                xM = 0.5d * (xi + xi1);
                yM = 0.5d * (yi + yi1);
                pList.add(new com.qualara.geometry.Point(xM, yM));
            }

            tmpPoints = pList.toArray(new com.qualara.geometry.Point[pList.size()]);

        }

        // Needs at least one input point; an empty array has no element at index zero.
        return tmpPoints[0];
    }

    /**
     *
     * Calculates aSum for given {@link Shape}
     *
     * @param shape
     *            specifies {@link com.qualara.geometry.Point} set
     * @return aSum for given {@link Shape}
     */
    private double aSum(final Shape shape) {
        // Signed shoelace area: positive when the points run counterclockwise with Y pointing up,
        // and negative when they run clockwise.
        double ret = 0.0d;

        final Collection<com.qualara.geometry.Point> pointsList = shape.getCoordinates();
        final com.qualara.geometry.Point[] points = pointsList.toArray(new com.qualara.geometry.Point[pointsList.size()]);
        double xi;
        double xi1;
        double yi;
        double yi1;
        final int pointsLen = points.length;

        for (int i = 0; i < pointsLen; i++) {
            xi = points[i].getX();
            // The modulo wraps the last point back to the first, so the ring does not need to
            // repeat its first point to be closed.
            xi1 = points[(i + 1) % pointsLen].getX();
            yi = points[i].getY();
            yi1 = points[(i + 1) % pointsLen].getY();
            ret += (xi * yi1 - xi1 * yi);
        }

        // Example: the square (0,0), (2,0), (2,2), (0,2) gives cross terms 0, 4, 4 and 0, so the
        // sum is 8 and the area is 4.
        return (0.5d * ret);
    }

    /**
     *
     * Calculates sumXY for given {@link Shape}
     *
     * @param shape
     *            specifies {@link com.qualara.geometry.Point} set
     * @return sumXY for given {@link Shape} as {@link Tuple2<X,Y>}
     */
    private Tuple2<Double, Double> sumXY(final Shape shape) {
        // Returns the two numerators of the shoelace centroid and uses the same wrapped edges as
        // aSum, so both measure the same ring.
        double xSum = 0.0d;
        double ySum = 0.0d;
        final Collection<com.qualara.geometry.Point> pointsList = shape.getCoordinates();
        final com.qualara.geometry.Point[] points = pointsList.toArray(new com.qualara.geometry.Point[pointsList.size()]);
        double xi;
        double xi1;
        double yi;
        double yi1;
        final int pointsLen = points.length;

        for (int i = 0; i < pointsLen; i++) {
            xi = points[i].getX();
            xi1 = points[(i + 1) % pointsLen].getX();
            yi = points[i].getY();
            yi1 = points[(i + 1) % pointsLen].getY();
            // Example with the square used in aSum: the two nonzero edges add 16 and 8 to xSum and
            // 8 and 16 to ySum, giving 24 each; 24 / (6 * 4) = 1, so the centroid is (1,1).
            xSum += (xi + xi1) * (xi * yi1 - xi1 * yi);
            ySum += (yi + yi1) * (xi * yi1 - xi1 * yi);
        }

        return new Tuple2<Double, Double>(xSum, ySum);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#northOf(com.qualara.geometry.Point,
     * com.qualara.geometry.Point)
     */
    @Override
    public boolean northOf(final com.qualara.geometry.Point referencePoint, final com.qualara.geometry.Point geometryPoint) {
        // True when the reference point has a larger Y than geometryPoint; with equal Ys both
        // northOf and southOf are false.
        return withNorth(referencePoint, geometryPoint) > 0;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#southOf(com.qualara.geometry.Point,
     * com.qualara.geometry.Point)
     */
    @Override
    public boolean southOf(final com.qualara.geometry.Point referencePoint, final com.qualara.geometry.Point geometryPoint) {
        return withNorth(referencePoint, geometryPoint) < 0;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#eastOf(com.qualara.geometry.Point,
     * com.qualara.geometry.Point)
     */
    @Override
    public boolean eastOf(final com.qualara.geometry.Point referencePoint, final com.qualara.geometry.Point geometryPoint) {
        // True when the reference point has a larger X than geometryPoint; with equal Xs both
        // eastOf and westOf are false.
        return withEast(referencePoint, geometryPoint) > 0;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#westOf(com.qualara.geometry.Point,
     * com.qualara.geometry.Point)
     */
    @Override
    public boolean westOf(final com.qualara.geometry.Point referencePoint, final com.qualara.geometry.Point geometryPoint) {
        return withEast(referencePoint, geometryPoint) < 0;
    }

    /**
     * Returns 1, 0 or -1 by comparing the two Y values alone. Example: a reference Y of 10 against
     * a point Y of 5 gives 1.
     */
    private int withNorth(final com.qualara.geometry.Point referrence, final com.qualara.geometry.Point point) {
        if (point.getY() == referrence.getY()) {
            return 0;
        } else {
            return referrence.getY() > point.getY() ? 1 : -1;
        }
    }

    /**
     * Returns 1, 0 or -1 by comparing the two X values alone, with no wrap at the antimeridian.
     */
    private int withEast(final com.qualara.geometry.Point referrence, final com.qualara.geometry.Point point) {
        if (point.getX() == referrence.getX()) {
            return 0;
        } else {
            return referrence.getX() > point.getX() ? 1 : -1;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#area2D(shape *)
     */
    @Override
    public double area2D(final Shape... shape) {
        double areaSum = 0.0d;

        // Each shape is converted and measured on its own, so overlapping shapes are counted
        // twice, and signed areas of opposite orientation can cancel in the sum.
        for (Shape path : shape) {
            areaSum += toGeometry(path).calculateArea2D();
        }
        return areaSum;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#distance2D(com.qualara.geometry.Shape,
     * com.qualara.geometry.Shape)
     */
    @Override
    public double distance2D(final Shape shape1, final Shape shape2) {
        final Geometry g1 = toGeometry(shape1);
        final Geometry g2 = toGeometry(shape2);

        // Unscaled planar distance in coordinate units, unlike distance, which multiplies by the
        // meters-per-degree factor.
        return GeometryEngine.distance(g1, g2, null);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.geometry.GeometryAPI#simplyfy(shape *)
     */
    @Override
    public Shape simplyfy(final Shape... shape) {
        // All shapes are merged into one geometry first, so the kind of the result follows the
        // rules of buildGeometryType.
        final Geometry g1 = toGeometry(shape);

        // No spatial reference is passed, so the engine simplifies with its default planar
        // tolerance.
        final Geometry simplifiedG = GeometryEngine.simplify(g1, null);

        return toShape(simplifiedG);
    }
}
