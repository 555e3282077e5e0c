package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.cluster.twostep.base.ClusterFeatures;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The work of the map and reduce components of the series collection: the mapper keeps the
 * named series (all when none is named) and keys each by its id, so that the records of a series
 * meet in one reducer; the reducer keeps one record a series. For the clustering the mapper hands
 * on the features of each series to the two-step cluster mapper; given the cluster centres as
 * shared data, the mapper keys each series by its nearest cluster and the reducer keeps the
 * numInACluster series nearest to the centre of its cluster, the nearest first.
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
		for (List<String> id : settings.getSeriesIDList()) {
			named.add(id.toString());
		}
		final ClusterFeatures centers = sharedData == null ? null : ComponentUtils.readObject(ClusterFeatures.class, sharedData);
		final boolean features = centers == null && settings.isClustering();
		final DataModel featuresModel = features ? TSEUtility.createFeaturesModel(settings.getValuesLength()) : null;
		return AFUtils.toTraversable(new RecordChannel[] { new FilteredChannel(input, "mapOutputChannel") {
			@Override
			Record accept(Record rec) {
				String key = TSEUtility.getSeriesID(rec, settings).toString();
				if (!named.isEmpty() && !named.contains(key)) {
					return null;
				}
				if (features) {
					return TSEUtility.createFeaturesRecord(TSEUtility.getValues(rec, settings));
				}
				if (centers != null) {
					key = Integer.toString(TSEUtility.nearestCluster(centers, TSEUtility.getValues(rec, settings)));
				}
				return keyBySeries ? new KeyedRecord(key, rec) : rec;
			}

			@Override
			public DataModel getDataModel() {
				return features ? featuresModel : super.getDataModel();
			}
		} });
	}

	public static Traversable<? extends RecordChannel> createReduceOutput(final RecordChannel input, RecordChannel sharedData,
			MutableParameters parameters) {
		final TSESettings settings = new TSESettings();
		settings.parseAndValidateParams(parameters, VarListHelper.createVarList(input.getDataModel(), parameters), null);
		final Set<String> seen = new HashSet<String>();
		if (sharedData != null) {
			return AFUtils.toTraversable(new RecordChannel[] { selectRepresentatives(input, settings,
					ComponentUtils.readObject(ClusterFeatures.class, sharedData), seen) });
		}
		return AFUtils.toTraversable(new RecordChannel[] { new FilteredChannel(input, "seriesChannel") {
			@Override
			Record accept(Record rec) {
				return seen.add(TSEUtility.getSeriesID(rec, settings).toString()) ? rec : null;
			}
		} });
	}

	/**
	 * @return for each cluster the numInACluster series of the input nearest to its centre, the
	 *         nearest first
	 */
	private static RecordChannel selectRepresentatives(RecordChannel input, TSESettings settings, ClusterFeatures centers,
			Set<String> seen) {
		final List<Record> series = new ArrayList<Record>();
		final List<Double> dist = new ArrayList<Double>();
		List<Integer> cluster = new ArrayList<Integer>();
		RecordIterator it = input.getRecordIterator();
		while (it.hasNext()) {
			Record rec = it.next();
			if (seen.add(TSEUtility.getSeriesID(rec, settings).toString())) {
				double[] values = TSEUtility.getValues(rec, settings);
				int c = TSEUtility.nearestCluster(centers, values);
				series.add(rec);
				cluster.add(c);
				dist.add(TSEUtility.distance(centers.getEntries().get(c), values));
			}
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < series.size(); i++) {
			order.add(i);
		}
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Double.compare(dist.get(a), dist.get(b));
			}
		});
		final List<Record> kept = new ArrayList<Record>();
		int[] count = new int[centers.getEntries().size()];
		for (int i : order) {
			if (count[cluster.get(i)]++ < settings.getNumInACluster()) {
				kept.add(series.get(i));
			}
		}
		return new FilteredChannel(input, "representativeChannel") {
			@Override
			public RecordIterator getRecordIterator() {
				final Iterator<Record> k = kept.iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return k.hasNext();
					}

					@Override
					public Record next() {
						return k.next();
					}

					@Override
					public float getProgress() {
						return 1.0f;
					}
				};
			}

			@Override
			Record accept(Record rec) {
				return rec;
			}
		};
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
