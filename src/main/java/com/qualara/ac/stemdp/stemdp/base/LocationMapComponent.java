/*
 * Turns point occurrences into one value per location and time point. setInputData reads every
 * input channel. The point-occurrence channel becomes {x, y, time index, weight} arrays, and any
 * other channel except "mapSharedDataChannel" supplies the locations. The subclass's values() then
 * computes a locations-by-time matrix, and buildOutput turns it into one keyed record per location
 * and time point, given out on "locationMapChannel". init must run first, because the parser and
 * isRegPointData it sets drive both the reading and the output layout.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidMapComponent;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.impl.EsriGeometryImpl;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Map step of the point occurrence jobs. The map runs over the locations (the layout, or the
 * locations of the regular data when there is no layout), with all point occurrences beside them,
 * and gives for each location and time point of the time window a value computed from the points
 * of that time point: the location's key fields, the time index, the value, and for a layout the
 * x and y coordinates, the area and the id.
 */
public abstract class LocationMapComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(LocationMapComponent.class);

	protected final GeometryAPI geometry = new EsriGeometryImpl();
	protected Parameters parameters;
	protected StemdpParamParser parser;
	/**
	 * True when no layout stream name is given. The locations then come from the regular data,
	 * keyed by its coordinate or geo key fields, and the output carries no coordinates, area or
	 * id.
	 */
	protected boolean isRegPointData;
	/**
	 * Filled by buildOutput and read by getRecordChannels. When setInputData finds no location
	 * channel, this list stays empty and outputDataModel stays null.
	 */
	private final List<Record> output = new ArrayList<Record>();
	private DataModel outputDataModel;

	/**
	 * A location: its key values, id, coordinates, shape (null for a point) and area.
	 */
	protected static class Location {
		public List<DataVal> keys = new ArrayList<DataVal>();
		public DataVal id;
		public double x;
		public double y;
		public Polygon shape;
		public DataVal area;
	}

	/**
	 * @return the values of each location (first index) at each time point (second index), from
	 *         the points, each {x, y, time index from 0, weight}
	 */
	protected abstract double[][] values(List<Location> locations, List<double[]> points, int numPoints);

	/**
	 * @return the name of the value field when newFields gives no target field
	 */
	protected abstract String defaultTargetName();

	/**
	 * @return the name of the area field when the settings give none, or null for no area
	 */
	protected abstract String defaultAreaName();

	@Override
	public void init(ComponentContext context, Parameters params) {
		parameters = params;
		parser = new StemdpParamParser(params);
		isRegPointData = !StemdpUtils.isValidString(parser.getLayoutDataStreamName());
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containerChannels) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			// The convertor sets the time window: its number of points is the column count of the
			// values matrix and the number of records per location.
			DateTimeConvertor convertor = StemdpUtils.timeConvertor(parser, parameters);
			int numPoints = convertor.getNumOfPoints();
			List<double[]> points = new ArrayList<double[]>();
			Map<String, Location> locations = new LinkedHashMap<String, Location>();
			DataModel locationModel = null;
			Traversable<RecordChannel> channels = inputData.build();
			while (channels.hasNext()) {
				RecordChannel channel = channels.next();
				// Channels are told apart by name. The point stream is matched by its configured
				// name, the shared-data channel is skipped, and every other channel is taken as
				// locations. With several location channels, the locations are pooled and the data
				// model of the last channel is used for the output.
				if (channel.getName().equals(parser.getPointOccDataStreamName())) {
					readPoints(channel, convertor, points);
				} else if (!"mapSharedDataChannel".equals(channel.getName())) {
					locationModel = channel.getDataModel();
					readLocations(channel, locations);
				}
			}
			// Without any location channel, no output is built.
			if (locationModel == null) {
				return;
			}
			// Locations are passed in first-seen order, so row l of values matches the l-th entry
			// of the map that buildOutput walks.
			double[][] values = values(new ArrayList<Location>(locations.values()), points, numPoints);
			buildOutput(locationModel, locations, values, numPoints);
		} catch (ACException e) {
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void readPoints(RecordChannel channel, DateTimeConvertor convertor, List<double[]> points) {
		DataModel dm = channel.getDataModel();
		String coordinates = parser.getPointOccCoordinatesFieldName();
		// The coordinate field is required; a missing or unknown name throws
		// INVALID_COORDINATE_FIELD.
		if (!StemdpUtils.isValidString(coordinates) || dm.getFields().getField(coordinates) == null) {
			throw new ACException(Messages.INVALID_COORDINATE_FIELD, coordinates);
		}
		int coordIdx = dm.getFields().getFieldPos(coordinates);
		String weight = parser.getPointOccFrequencyFieldName();
		// -1 marks that there is no weight field, so each point then weighs 1.
		int weightIdx = StemdpUtils.isValidString(weight) ? StemdpUtils.fieldIndex(dm, weight) : -1;
		DateTimeNormalizerEx normalizer = StemdpUtils.timeNormalizer(parser, dm, parser.getPointOccDataTimeFieldName(),
				parser.getPointOccCycFieldList());
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record record = it.next();
			double time = normalizer.getNormDateTime(record);
			List<Point> p = StemdpUtils.points(record.getField(coordIdx));
			// A record is skipped when its time is missing, when the convertor rejects the time,
			// or when its coordinate value does not yield exactly one point.
			if (MissingValue.isMissing(time) || p.size() != 1 || !convertor.isValid(time)) {
				continue;
			}
			int index = convertor.mapTime2Index(time);
			DataVal w = weightIdx < 0 ? null : record.getField(weightIdx);
			// Indexes outside 0 to numPoints-1 are dropped; with 12 time points, index 12 is
			// skipped.
			if (index >= 0 && index < convertor.getNumOfPoints()) {
				// The weight is 1 without a weight field, 0 for a null weight, and otherwise the
				// field's number.
				double wt = w == null ? 1 : w.isNull() ? 0 : ((Number) w.getUnderlyingValue()).doubleValue();
				points.add(new double[] { p.get(0).getX(), p.get(0).getY(), index, wt });
			}
		}
	}

	/**
	 * @return the names of the key fields of the locations
	 */
	private List<String> keyNames() {
		if (!isRegPointData) {
			return parser.getLayoutGeoKeyList();
		}
		List<String> names = parser.getRegularCoordinatesNameList();
		// For regular data, the coordinate names serve as the keys when they are given; otherwise
		// the geo key names are used.
		return names == null || names.isEmpty() ? parser.getRegularGeoKeyNameList() : names;
	}

	/**
	 * Adds each new location of the channel to the map, keyed by the string that StemdpUtils.key
	 * builds from its key fields. A key already in the map keeps its first location, even across
	 * channels.
	 */
	private void readLocations(RecordChannel channel, Map<String, Location> locations) {
		DataModel dm = channel.getDataModel();
		Fields fields = dm.getFields();
		List<Integer> keyIdx = new ArrayList<Integer>();
		for (String name : keyNames()) {
			keyIdx.add(StemdpUtils.fieldIndex(dm, name));
		}
		List<String> xy = CentroidMapComponent.coordinateNames(parser);
		List<Integer> coordIdx = new ArrayList<Integer>();
		// Coordinates are taken from the first source that applies: the regular coordinate fields;
		// then, for a layout, the x and y fields named by CentroidMapComponent when both exist;
		// then a single centroid or polygon field, with the centroid field preferred.
		if (isRegPointData) {
			for (String name : parser.getRegularCoordinatesNameList()) {
				coordIdx.add(StemdpUtils.fieldIndex(dm, name));
			}
		} else if (fields.getField(xy.get(0)) != null && fields.getField(xy.get(1)) != null) {
			coordIdx.add(fields.getFieldPos(xy.get(0)));
			coordIdx.add(fields.getFieldPos(xy.get(1)));
		} else {
			String shape = StemdpUtils.isValidString(parser.getLayoutCentroidFieldName()) ? parser.getLayoutCentroidFieldName()
					: parser.getLayoutPolygonName();
			if (!StemdpUtils.isValidString(shape) || fields.getField(shape) == null) {
				throw new ACException(Messages.INVALID_POLYGON_FIELD, shape);
			}
			coordIdx.add(fields.getFieldPos(shape));
		}
		// Only one shape field or two coordinate fields are accepted.
		if (coordIdx.isEmpty() || coordIdx.size() > 2) {
			throw new ACException(Messages.INVALID_COORDINATES_FIELD_LIST);
		}
		String idName = parser.getLayoutGeoIdFieldName();
		// Id and area are read only for a layout; for regular data, idIdx and areaIdx stay null.
		Integer idIdx = isRegPointData || !StemdpUtils.isValidString(idName) ? null : fields.getFieldPos(idName);
		String areaName = isRegPointData ? null : parser.getLayoutAreaFieldName();
		// A layout area name that is unset or absent from the data falls back to
		// CentroidMapComponent.areaName; for regular data, areaName stays null.
		if (!StemdpUtils.isValidString(areaName) || fields.getField(areaName) == null) {
			areaName = isRegPointData ? null : CentroidMapComponent.areaName(parser);
		}
		Integer areaIdx = StemdpUtils.isValidString(areaName) ? fields.getFieldPos(areaName) : null;
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record record = it.next();
			String key = StemdpUtils.key(record, keyIdx);
			if (locations.containsKey(key)) {
				continue;
			}
			Location loc = new Location();
			for (int pos : keyIdx) {
				loc.keys.add(record.getField(pos));
			}
			if (coordIdx.size() == 2) {
				DataVal x = record.getField(coordIdx.get(0));
				DataVal y = record.getField(coordIdx.get(1));
				// A record with an absent or null coordinate is skipped without being stored, so a
				// later record with the same key can still supply that location.
				if (x == null || x.isNull() || y == null || y.isNull()) {
					continue;
				}
				loc.x = ((Number) x.getUnderlyingValue()).doubleValue();
				loc.y = ((Number) y.getUnderlyingValue()).doubleValue();
			} else {
				List<Point> p = StemdpUtils.points(record.getField(coordIdx.get(0)));
				if (p.isEmpty()) {
					continue;
				}
				// A single point is used as is; two or more points are treated as a polygon, and
				// its centroid becomes the location.
				Point c = p.size() == 1 ? p.get(0) : geometry.centroid(new Polygon(p));
				loc.x = c.getX();
				loc.y = c.getY();
				// Only three or more points are kept as a shape, so a two-point value gets a
				// centroid but no shape and no computed area.
				if (p.size() > 2) {
					loc.shape = new Polygon(p);
				}
			}
			loc.id = idIdx == null ? null : record.getField(idIdx);
			loc.area = areaIdx == null ? null : record.getField(areaIdx);
			// A missing area is computed from the shape, taking the absolute value so that the
			// ring's orientation cannot give a negative area.
			if ((loc.area == null || loc.area.isNull()) && loc.shape != null) {
				loc.area = new RealVal(Math.abs(geometry.area2D(loc.shape)));
			}
			locations.put(key, loc);
		}
	}

	/**
	 * Builds the output model, then one record per location and time point; 3 locations and 4 time
	 * points give 12 records. The fields are, in order: the key fields, the time index and the
	 * value, then for a layout x, y, the area when one is named, and the id when it is not already
	 * a key.
	 */
	private void buildOutput(DataModel dm, Map<String, Location> locations, double[][] values, int numPoints) {
		List<Field> fields = new ArrayList<Field>();
		for (String name : keyNames()) {
			fields.add(dm.getFields().getField(name));
		}
		fields.add(new Field(parser.getNewTimeIndexFieldName(), Measure.CONTINUOUS, Storage.INT, Role.INPUT));
		String target = parser.getNewTargetFieldName();
		fields.add(new Field(StemdpUtils.isValidString(target) ? target : defaultTargetName(), Measure.CONTINUOUS,
				Storage.REAL, Role.INPUT));
		String area = CentroidMapComponent.areaName(parser);
		area = StemdpUtils.isValidString(area) ? area : defaultAreaName();
		String idName = parser.getLayoutGeoIdFieldName();
		// The id column is added only for a layout whose id name is set and is not among the key
		// fields, so the same field is never written twice.
		boolean withId = !isRegPointData && StemdpUtils.isValidString(idName) && !keyNames().contains(idName);
		if (!isRegPointData) {
			for (String name : CentroidMapComponent.coordinateNames(parser)) {
				fields.add(new Field(name, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
			}
			// area is null only when neither the settings nor defaultAreaName give a name, and
			// then no area column is written.
			if (area != null) {
				fields.add(new Field(area, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
			}
			if (withId) {
				fields.add(dm.getFields().getField(idName));
			}
		}
		outputDataModel = new DataModel().withFields(fields.toArray(new Field[fields.size()]));
		int l = 0;
		for (Map.Entry<String, Location> e : locations.entrySet()) {
			Location loc = e.getValue();
			for (int t = 0; t < numPoints; t++) {
				List<DataVal> vals = new ArrayList<DataVal>(loc.keys);
				// The output time index counts from 1, while the values matrix uses a 0-based t.
				vals.add(new IntVal(t + 1));
				vals.add(new RealVal(values[l][t]));
				if (!isRegPointData) {
					vals.add(new RealVal(loc.x));
					vals.add(new RealVal(loc.y));
					if (area != null) {
						// The area is converted to a real, or written as null when the location
						// has none.
						vals.add(loc.area == null || loc.area.isNull() ? RealVal.makeNull()
								: new RealVal(((Number) loc.area.getUnderlyingValue()).doubleValue()));
					}
					if (withId) {
						vals.add(loc.id);
					}
				}
				// Each record is keyed by its location's key string, so all time points of one
				// location share a key.
				output.add(new KeyedRecord(e.getKey(), new RecordUtils.ListValsRecord(vals)));
			}
			l++;
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Returns whatever setInputData left in outputDataModel and output, so it must be called
		// after setInputData.
		return AFUtils.toTraversable(new RecordChannel[] { StemdpUtils.channel("locationMapChannel", outputDataModel, output) });
	}
}
