package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tse.base.TSEUtility;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.HashSet;
import java.util.Set;

/**
 * The work of the map and reduce components of the series collection: the mapper keeps the
 * named series (all when none is named) and keys each by its id, so that the records of a series
 * meet in one reducer; the reducer keeps one record a series.
 */
public class TSEMapReduceFactory {

	/**
	 * @param keyBySeries whether the records are keyed by their series id for the grouping
	 */
	public static Traversable<? extends RecordChannel> createMapOutput(final RecordChannel input, RecordChannel sharedData,
			MutableParameters parameters, final boolean keyBySeries) {
		final TSESettings settings = new TSESettings();
		settings.parseAndValidateParams(parameters, VarListHelper.createVarList(input.getDataModel(), parameters), null);
		final Set<String> named = new HashSet<String>();
		for (java.util.List<String> id : settings.getSeriesIDList()) {
			named.add(id.toString());
		}
		return AFUtils.toTraversable(new RecordChannel[] { new FilteredChannel(input, "mapOutputChannel") {
			@Override
			Record accept(Record rec) {
				String key = TSEUtility.getSeriesID(rec, settings).toString();
				if (!named.isEmpty() && !named.contains(key)) {
					return null;
				}
				return keyBySeries ? new KeyedRecord(key, rec) : rec;
			}
		} });
	}

	public static Traversable<? extends RecordChannel> createReduceOutput(final RecordChannel input, RecordChannel sharedData,
			MutableParameters parameters) {
		final TSESettings settings = new TSESettings();
		settings.parseAndValidateParams(parameters, VarListHelper.createVarList(input.getDataModel(), parameters), null);
		final Set<String> seen = new HashSet<String>();
		return AFUtils.toTraversable(new RecordChannel[] { new FilteredChannel(input, "seriesChannel") {
			@Override
			Record accept(Record rec) {
				return seen.add(TSEUtility.getSeriesID(rec, settings).toString()) ? rec : null;
			}
		} });
	}

	/** The records of a channel that accept lets through, as it hands them on. */
	private abstract static class FilteredChannel implements RecordChannel {
		private final RecordChannel input;
		private final String name;

		FilteredChannel(RecordChannel input, String name) {
			this.input = input;
			this.name = name;
		}

		/** @return the record to hand on, or null to drop it */
		abstract Record accept(Record rec);

		@Override
		public DataModel getDataModel() {
			return input.getDataModel();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public RecordIterator getRecordIterator() {
			final RecordIterator it = input.getRecordIterator();
			return new RecordIterator() {
				Record next = null;

				@Override
				public boolean hasNext() {
					while (next == null && it.hasNext()) {
						next = accept(it.next());
					}
					return next != null;
				}

				@Override
				public Record next() {
					hasNext();
					Record r = next;
					next = null;
					return r;
				}

				@Override
				public float getProgress() {
					return it.getProgress();
				}
			};
		}
	}
}
