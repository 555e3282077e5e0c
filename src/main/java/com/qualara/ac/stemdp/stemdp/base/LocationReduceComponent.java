/*
 * Passes on the records of every input channel unchanged. While reading them, it tracks min and
 * max bounds and builds a table from locations to coordinates. Each record's value is read from
 * the field right after the time index. When the x and y fields exist, their bounds and a table
 * entry are also recorded. getRecordChannels then returns three channels: the records, the bounds
 * under "range", and the table under "geoMap" on "findCentroidGeoMapRecordChannel".
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidMapComponent;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reduce step of the point occurrence jobs: passes on the records of the locations and gives the
 * bounds of their coordinates and values ("minXVal", "maxXVal", "minYVal", "maxYVal" and the
 * value's own pair) and the table of locations (id, then key values) and their coordinates.
 */
public abstract class LocationReduceComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(LocationReduceComponent.class);

	private StemdpParamParser parser;
	private final List<Record> output = new ArrayList<Record>();
	/**
	 * Data model of the last channel read; the records of all channels are given out under it.
	 */
	private DataModel dataModel;
	private final StemdpRangeResult range = new StemdpRangeResult();
	private final GeoCoorMapTableResult geoMap = new GeoCoorMapTableResult();

	/** @return the name of the records' channel */
	protected abstract String dataChannelName();

	/** @return the name of the bounds' channel */
	protected abstract String rangeChannelName();

	/** @return the bounds' names of the value, min first */
	protected abstract String[] valueRangeNames();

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
				dataModel = channel.getDataModel();
				// The positions follow the layout that LocationMapComponent.buildOutput writes:
				// the key fields first, then the time index, then the value.
				int timeIndexPos = dataModel.getFields().getFieldPos(parser.getNewTimeIndexFieldName());
				List<String> xy = CentroidMapComponent.coordinateNames(parser);
				Integer x = dataModel.getFields().getFieldPos(xy.get(0));
				Integer y = dataModel.getFields().getFieldPos(xy.get(1));
				String idName = parser.getLayoutGeoIdFieldName();
				Integer id = StemdpUtils.isValidString(idName) ? dataModel.getFields().getFieldPos(idName) : null;
				RecordIterator it = channel.getRecordIterator();
				while (it.hasNext()) {
					Record record = it.next();
					output.add(record);
					update(valueRangeNames(), record.getField(timeIndexPos + 1));
					// When either coordinate position is null, as with the map output for regular
					// data, which has no x and y columns, only the value bounds are kept.
					if (x != null && y != null) {
						update(new String[] { "minXVal", "maxXVal" }, record.getField(x));
						update(new String[] { "minYVal", "maxYVal" }, record.getField(y));
						// The table key is the id first, when an id name is set, followed by every
						// field before the time index, that is, the location's key fields. Each
						// time point of a location adds an entry with the same fields.
						ArrayList<DataVal> location = new ArrayList<DataVal>();
						if (id != null) {
							location.add(record.getField(id));
						}
						for (int i = 0; i < timeIndexPos; i++) {
							location.add(record.getField(i));
						}
						ArrayList<Double> coordinates = new ArrayList<Double>();
						coordinates.add(((Number) record.getField(x).getUnderlyingValue()).doubleValue());
						coordinates.add(((Number) record.getField(y).getUnderlyingValue()).doubleValue());
						geoMap.addGeoMap(location, coordinates);
					}
				}
			}
		} catch (ACException e) {
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * A null value leaves the bounds unchanged. Otherwise the value is recorded under both names
	 * of a one-value range, which is then merged into the running range.
	 */
	private void update(String[] names, DataVal val) {
		if (val == null || val.isNull()) {
			return;
		}
		StemdpRangeResult one = new StemdpRangeResult();
		double v = ((Number) val.getUnderlyingValue()).doubleValue();
		one.addRange(names[0], v);
		one.addRange(names[1], v);
		range.merge(one);
	}

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// The channels are returned in this order: the records, then the bounds, then the location
		// table.
		return AFUtils.toTraversable(new RecordChannel[] { StemdpUtils.channel(dataChannelName(), dataModel, output),
				RecordChannelHelper.generateCustomRecordChannel(rangeChannelName(), "range", range),
				RecordChannelHelper.generateCustomRecordChannel("findCentroidGeoMapRecordChannel", "geoMap", geoMap) });
	}
}
