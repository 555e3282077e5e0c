/*
 * Each record channel of the layout data becomes in-memory records that carry every input field
 * plus computed x, y and an optional area. init must run before setInputData, because mapping
 * reads the parser. getRecordChannels then serves the buffered records under the data model built
 * for the last mapped channel. coordinateNames and areaName are static so that the centroid data
 * model names the same added fields.
 */
package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.impl.EsriGeometryImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Map step of the centroid job: adds to each location of the layout data its x and y
 * coordinates, taken from its centroid field (a point) or computed as the centroid of its polygon
 * field, and its area when an area field is set (the layout's area value, else the polygon's area).
 * A point or polygon is a list value of [x, y] pairs, or a text holding its numbers, such as
 * "POINT (1 2)".
 */
public class CentroidMapComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(CentroidMapComponent.class);

	private StemdpParamParser parser;
	private final GeometryAPI geometry = new EsriGeometryImpl();
	/**
	 * Shared by all input channels: records from every channel accumulate here and nothing in this
	 * class clears them.
	 */
	private final List<Record> output = new ArrayList<Record>();
	/**
	 * Reassigned for each channel, so with several channels it describes only the last one mapped.
	 */
	private DataModel outputDataModel;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "centroid_mapper", "Mapper component for the centroids of the layout",
				SupportedParameters.getSupportedParameters());
	}

	/**
	 * @return the names of the new x and y fields
	 */
	public static List<String> coordinateNames(StemdpParamParser parser) {
		List<String> names = parser.getNewCoordinatesFieldName();
		// Any list other than exactly two names falls back to the two default names, so a null
		// list or one of three names gives the defaults.
		if (names != null && names.size() == 2) {
			return names;
		}
		List<String> dflt = new ArrayList<String>();
		dflt.add("centroidOutputDataModelLatitude");
		dflt.add("centroidOutputDataModelLongitude");
		return dflt;
	}

	/**
	 * @return the name of the area field: the new one, else the regular or the layout one
	 */
	public static String areaName(StemdpParamParser parser) {
		String name = parser.getNewAreaFieldName();
		// An empty or null new name falls through to the regular area name, then the layout one;
		// the result may still be empty, which callers treat as no area field.
		if (!StemdpUtils.isValidString(name)) {
			name = parser.getRegularAreaFieldName();
		}
		if (!StemdpUtils.isValidString(name)) {
			name = parser.getLayoutAreaFieldName();
		}
		return name;
	}

	@Override
	public void init(ComponentContext context, Parameters params) {
		parser = new StemdpParamParser(params);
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
			Traversable<RecordChannel> channels = inputData.build();
			while (channels.hasNext()) {
				RecordChannel channel = channels.next();
				mapChannel(channel.getDataModel(), channel.getRecordIterator());
			}
		} catch (ACException e) {
			// An ACException keeps its own message; any other exception is wrapped as
			// UNKNOWN_ERROR below.
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void mapChannel(DataModel dm, RecordIterator it) {
		String centroid = parser.getLayoutCentroidFieldName();
		String polygon = parser.getLayoutPolygonName();
		int centroidIdx = -1;
		int polygonIdx = -1;
		// A named centroid field takes precedence over the polygon field; only one of the two
		// indexes is set and the other stays -1.
		if (StemdpUtils.isValidString(centroid)) {
			if (dm.getFields().getField(centroid) == null) {
				throw new ACException(Messages.INVALID_CENTROID_FIELD, centroid);
			}
			centroidIdx = dm.getFields().getFieldPos(centroid);
		} else {
			if (!StemdpUtils.isValidString(polygon) || dm.getFields().getField(polygon) == null) {
				throw new ACException(Messages.INVALID_POLYGON_FIELD, polygon);
			}
			polygonIdx = dm.getFields().getFieldPos(polygon);
		}
		String layoutArea = parser.getLayoutAreaFieldName();
		// The layout's area field is optional, but if it is named it must exist, or fieldIndex
		// throws.
		int areaIdx = StemdpUtils.isValidString(layoutArea) ? StemdpUtils.fieldIndex(dm, layoutArea) : -1;
		String area = areaName(parser);
		List<Field> added = new ArrayList<Field>();
		for (String name : coordinateNames(parser)) {
			added.add(new Field(name, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		if (StemdpUtils.isValidString(area)) {
			added.add(new Field(area, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		// New fields follow the input fields as x, y and then the area when a name exists, the
		// same order in which the values are appended below.
		outputDataModel = dm.withFields(added.toArray(new Field[added.size()]));
		while (it.hasNext()) {
			Record record = it.next();
			List<Point> points = StemdpUtils.points(record.getField(centroidIdx >= 0 ? centroidIdx : polygonIdx));
			// Records with no number pairs are dropped, and so are centroid values that parse to
			// more than one point, such as "1 2 3 4".
			if (points.isEmpty() || (centroidIdx >= 0 && points.size() != 1)) {
				continue;
			}
			// One point is used directly; otherwise the ring's centroid is computed, e.g. the
			// square 0 0, 2 0, 2 2, 0 2 (closed by points) gives (1, 1).
			Point c = points.size() == 1 ? points.get(0) : geometry.centroid(new Polygon(points));
			List<DataVal> vals = new ArrayList<DataVal>();
			for (int i = 0; i < record.getNumFields(); i++) {
				vals.add(record.getField(i));
			}
			vals.add(new RealVal(c.getX()));
			vals.add(new RealVal(c.getY()));
			if (StemdpUtils.isValidString(area)) {
				// A non-null layout area value is used first and is cast to Number, so that field
				// must hold numbers.
				DataVal a = areaIdx >= 0 ? record.getField(areaIdx) : null;
				if (a != null && !a.isNull()) {
					vals.add(new RealVal(((Number) a.getUnderlyingValue()).doubleValue()));
				} else {
					// The fallback is the absolute 2D area when there are at least three points,
					// e.g. 4 for the square above; a single point or two points get a null area.
					vals.add(points.size() > 2 ? new RealVal(Math.abs(geometry.area2D(new Polygon(points)))) : RealVal.makeNull());
				}
			}
			output.add(new RecordUtils.ListValsRecord(vals));
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// The channel rereads the shared output list on each new iterator, so it reflects every
		// record mapped so far.
		return AFUtils.toTraversable(new RecordChannel[] { StemdpUtils.channel("centroidMapChannel", outputDataModel, output) });
	}
}
