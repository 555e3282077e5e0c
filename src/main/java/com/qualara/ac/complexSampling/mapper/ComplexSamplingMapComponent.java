/*
 * Map side of complex sampling. It reads one input record channel, finds each record's stratum and
 * emits it when the stratum has count settings, or when a random draw selects it under ratio
 * settings. Records in a stratum with no settings are dropped. The call order is: init stores
 * parameters and context, setInputData builds the settings and record helpers from the input's
 * data model, and then getRecordChannels yields one output channel. When no record count is set,
 * count-stratum frequencies are summed per key, and after the last data record one summary record
 * follows for each stratum.
 */
package com.qualara.ac.complexSampling.mapper;

import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.ac.complexSampling.i18n.Messages;
import com.qualara.ac.complexSampling.sampler.SimpleProportionalSampler;
import com.qualara.ac.complexSampling.stratified.StratumCountSettings;
import com.qualara.ac.complexSampling.stratified.StratumKeyValue;
import com.qualara.ac.complexSampling.stratified.StratumRatioSettings;
import com.qualara.ac.complexSampling.stratified.StratumSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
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
import com.qualara.datarecord.Record;
import com.qualara.math.random.MCRNGUTwister;
import com.qualara.utilities.i18n.LocMsg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link AnalyticComponent} for Map component of Complex Sampling module
 * 
 */

public class ComplexSamplingMapComponent implements AnalyticComponent,
		RecordProducer {

	/** Class static log4j logger for this class */
	private static final Logger log = Logger
			.getLogger(ComplexSamplingMapComponent.class);

	/** This component's settings */
	private ComplexSamplingSettings settings;
	private Parameters parameters;
	private RecordChannel inputChannel;
	private ComponentContext context;
	/**
	 * Running frequency total per count stratum, filled during the data pass and read by the
	 * summary iterator. It is a HashMap, so summary records come out in no set order. It is a
	 * component field, so totals build up across every iterator made from this component.
	 */
	private Map<StratumKeyValue, Long> stratumCounts = new HashMap<StratumKeyValue, Long>();
	/**
	 * Built in setInputData, which must therefore run before any output channel is used.
	 */
	private MapperRecordUtilities recordUtilities;
	/**
	 * Volatile because cancel may be called from another thread while iteration is running; the
	 * outer iterator polls it in hasNext.
	 */
	private volatile boolean canceled = false;

	@Override
	public void cancel() {
		this.canceled = true;
	}

	/**
	 * Return the component descriptor for this {@code AnalyticComponent}
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new MapperComponentDescriptor();
	}

	/**
	 * Initialize the {@code AnalyticComponent} with the provided context and
	 * parameters.
	 */
	@Override
	public void init(final ComponentContext context, final Parameters parameters) {
		this.parameters = parameters;
		this.context = context;
		log.debug("Init component : " + this.getClass().getName());
	}

	/**
	 * Releases some or all of the resources for a component to permit garbage
	 * collection.
	 */
	@Override
	public void release() {
	}

	/**
	 * Tell the component what it's input containers are.
	 */
	@Override
	public void setInputContainers(
			final TraversableBuilder<ContainerChannel> containers) {
		// nothing to do here
	}

	/**
	 * Tell the component what it's input data is
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are filtered out, and only the first remaining channel is read; any
		// further channels are left untouched.
		Traversable<RecordChannel> it = AFUtils
				.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			inputChannel = it.next();
			// Settings are built here rather than in init because they need the input channel's
			// data model.
			settings = new ComplexSamplingSettings(parameters,
					inputChannel.getDataModel(), context);
			log.debug(settings.getDisplayable());
			recordUtilities = new MapperRecordUtilities(settings);
		} else {
			throw new ComponentException(new LocMsg(
					Messages.MISSING_INPUT_DATA));
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// A one-shot traversal: the first next returns the channel, and later calls return null.
		return new Traversable<RecordChannel>() {

			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				if (hasNext) {
					hasNext = false;
					return makeMapperRecordChannel();
				} else
					return null;
			}
		};

	}

	private RecordChannel makeMapperRecordChannel() {

		return new RecordChannel() {

			@Override
			public DataModel getDataModel() {
				return recordUtilities.getOutputDataModel();
			}

			@Override
			public String getName() {
				return "ComplexSamplingMapperChannel_"
						+ settings.getTaskKey();
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Each call opens a fresh input iterator and a fresh data iterator, so the RNG and
				// the record id counter restart.
				return makeMapperRecordIterator(inputChannel
						.getRecordIterator());
			}

		};
	}

	private RecordIterator makeMapperRecordIterator(
			final RecordIterator recordIterator) {

		return new RecordIterator() {

			final RecordIterator dataRecordIterator = makeDataRecordIterator(recordIterator);
			RecordIterator summaryRecorditerator = null;

			@Override
			public boolean hasNext() {
				// Cancellation ends output at once, even partway through the data or summary
				// records.
				if (canceled)
					return false;
				if (dataRecordIterator.hasNext())
					return true;
				if (summaryRecorditerator != null)
					return summaryRecorditerator.hasNext();
				return false;
			}

			@Override
			public Record next() {
				if (dataRecordIterator.hasNext()) {
					Record next = dataRecordIterator.next();
					// The summary iterator is created at the moment the last data record is handed
					// out, when stratumCounts is complete. If nothing is ever selected, this
					// branch never runs and no summary records are produced.
					if (!dataRecordIterator.hasNext() && !settings.hasRecordCount()){
						// produce summary records
						summaryRecorditerator = makeSummaryRecordIterator();
					}
					return next;
				} else if (summaryRecorditerator.hasNext())
					return summaryRecorditerator.next();
				else
					return null;
			}

			@Override
			public float getProgress() {
				return dataRecordIterator.getProgress();
			}

		};
	}

	private RecordIterator makeDataRecordIterator(
			final RecordIterator recordIterator) {

		return new RecordIterator() {

			// Seeded from settings each time, so the same seed and input give the same selection.
			private final MCRNGUTwister rng = new MCRNGUTwister(
					settings.getRandomSeed());
			private final SimpleProportionalSampler sampler = new SimpleProportionalSampler(
					rng);
			// Counts only emitted records, starting at 0, and becomes __record_id__ in repeatable
			// mode.
			private long recordId = 0;
			// Field initializers run in textual order, so this must stay after rng, sampler and
			// recordId, which fetchNext uses. The first input record is read as soon as the
			// iterator is constructed.
			private Record nextRecord = fetchNext();

			@Override
			public boolean hasNext() {
				if (nextRecord != null)
					return true;
				else
					return false;
			}

			@Override
			public Record next() {
				Record currentRecord = nextRecord;
				nextRecord = fetchNext();
				return currentRecord;
			}

			// Loops past records that are dropped and returns the next record to emit, or null at
			// the end of input.
			private Record fetchNext() {
				while (recordIterator.hasNext()) {
					Record next = recordIterator.next();
					StratumKeyValue stratumKey = recordUtilities
							.makeStratumKey(next);
					StratumSettings stratumSettings = settings
							.getStratumSettings(stratumKey);

					if (stratumSettings != null
							&& stratumSettings instanceof StratumCountSettings) {
						// Count-stratum frequencies are tallied only when no record count is
						// supplied. The tally feeds the summary records.
						if (!settings.hasRecordCount()){
							incrementStratumCount(stratumKey,
									recordUtilities.getFrequency(next));
						}						
						// Count strata keep every record and its original frequency.
						return recordUtilities.makeDataRecord(next, recordId++);
					} else if (stratumSettings != null
							&& stratumSettings instanceof StratumRatioSettings) {
						double sampleRatio = ((StratumRatioSettings) stratumSettings)
								.getSamplingRatio();
						// Weight 0 means the record was not drawn and is skipped; a positive
						// weight is written into the frequency field when one exists.
						long selectionWeight = sampler.select(sampleRatio,
								recordUtilities.getFrequency(next));
						if (selectionWeight > 0){
							return recordUtilities.makeDataRecord(next, selectionWeight,
									recordId++);
						}
					}
				}
				return null;
			}

			@Override
			public float getProgress() {
				return recordIterator.getProgress();
			}

		};
	}

	/**
	 * For example, frequencies 2 then 3 for the same key leave 5 in the map.
	 */
	private void incrementStratumCount(StratumKeyValue stratumKey, Long value) {
		Long currentCount = stratumCounts.get(stratumKey);
		if (currentCount == null) {
			stratumCounts.put(stratumKey, new Long(value));
		} else {
			stratumCounts.put(stratumKey, currentCount + value);
		}
	}

	/**
	 * Yields one summary record per stratum entry; progress is reported as 0 during this phase.
	 */
	private RecordIterator makeSummaryRecordIterator() {
		return new RecordIterator() {

			final Iterator<Map.Entry<StratumKeyValue, Long>> stratumCountsIterator = stratumCounts
					.entrySet().iterator();

			@Override
			public boolean hasNext() {
				return stratumCountsIterator.hasNext();
			}

			@Override
			public Record next() {
				Map.Entry<StratumKeyValue, Long> next = stratumCountsIterator
						.next();
				return recordUtilities.makeSummaryRecord(next.getKey(),
						next.getValue());
			}

			@Override
			public float getProgress() {
				return 0f;
			}

		};
	}
}
