/*
 * Turns each regular data record into a keyed record for the reducer. For each input channel, it
 * builds the output model, which adds a time index field, a time normalizer and the geo key
 * positions. Each record's normalized time is then mapped to a 1-based index in the window. The
 * kept records are buffered in output and later exposed by getRecordChannels under the model of
 * the last channel read. init must run first, because setInputData relies on the parser and
 * parameters it stores.
 */
package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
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
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Map step of the regular data job: gives each record of the regular data its time index within
 * the time window and keys it by its location; records outside the window are left out.
 */
public class ParseRegularMapComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(ParseRegularMapComponent.class);

	private Parameters parameters;
	private StemdpParamParser parser;
	/**
	 * This buffer holds every kept record, filled by setInputData and emitted as one channel.
	 */
	private final List<Record> output = new ArrayList<Record>();
	/**
	 * Reassigned for each channel, so the emitted channel carries the model of the last channel.
	 * If no channel was read, it stays null.
	 */
	private DataModel outputDataModel;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "regular_mapper", "Mapper component for the regular data",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters params) {
		this.parameters = params;
		this.parser = new StemdpParamParser(params);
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
			// Built once for all channels, so every channel shares one time window and one number
			// of points.
			DateTimeConvertor convertor = StemdpUtils.timeConvertor(parser, parameters);
			while (channels.hasNext()) {
				RecordChannel channel = channels.next();
				DataModel dm = channel.getDataModel();
				// Building the output model throws an ACException when the time index name is
				// missing or already a field of this channel.
				outputDataModel = new ParseRegularOutPutModel(dm, parser.getNewTimeIndexFieldName()).getOutputDataModel();
				// Built per channel because field positions depend on that channel's data model.
				DateTimeNormalizerEx normalizer = StemdpUtils.regularTimeNormalizer(parser, dm);
				List<Integer> geoIdx = new ArrayList<Integer>();
				for (String key : parser.getRegularGeoKeyNameList()) {
					geoIdx.add(StemdpUtils.fieldIndex(dm, key));
				}
				RecordIterator it = channel.getRecordIterator();
				while (it.hasNext()) {
					Record record = it.next();
					double time = normalizer.getNormDateTime(record);
					// A record is skipped when its time is missing or the convertor rejects it.
					if (MissingValue.isMissing(time) || !convertor.isValid(time)) {
						continue;
					}
					int index = convertor.mapTime2Index(time);
					// Only indexes from 0 to numPoints - 1 are kept, and each is stored 1-based.
					// For example, with 24 points, index 0 becomes 1 and index 23 becomes 24,
					// while index 24 is dropped.
					if (index >= 0 && index < convertor.getNumOfPoints()) {
						// The key is the joined geo key values, so every record of one location
						// carries the same key.
						output.add(new KeyedRecord(StemdpUtils.key(record, geoIdx), new ParseRegularRecord(record, index + 1)));
					}
				}
			}
		} catch (ACException e) {
			// ACExceptions pass through unchanged; any other exception is wrapped below as
			// UNKNOWN_ERROR.
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return AFUtils.toTraversable(new RecordChannel[] { StemdpUtils.channel("regularMapChannel", outputDataModel, output) });
	}
}
