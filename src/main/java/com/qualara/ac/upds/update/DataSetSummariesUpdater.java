/*
 * Reads the StatXML of the input container through StatXMLHandler and returns a new data model
 * carrying its summaries and record counts. When the update flag is set, these are first merged
 * with what the data model already holds. updateDataSetSummaries drives the steps. The static
 * merge overloads work from the top down: dataset summaries, then field summaries, then continuous
 * and discrete statistics. Record counts are merged first because their unweighted count becomes
 * the overall record count of the merged summaries.
 */
package com.qualara.ac.upds.update;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datamodel.dataSummaries.DistributionSummary;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datamodel.dataSummaries.OverallSummaries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Gives the data model the dataset summaries and record counts of the StatXML of a container.
 * With the update flag, they are merged with those the data model holds, as summaries of both
 * data together: counts add up, means and variances (of a sample, divided by the count less one)
 * are pooled by the valid counts, category counts add up by value with their percentages, mode
 * and median recomputed; the bins of the
 * parts do not describe the whole data and are left out. Without it they replace them.
 */
public class DataSetSummariesUpdater {

	private static final Logger log = Logger.getLogger(DataSetSummariesUpdater.class);

	private final ComponentContext context;
	private final DataModel dataModel;
	private final ReadableContainer inputContainer;
	private final boolean updateFlag;

	public DataSetSummariesUpdater(ComponentContext context, DataModel dataModel,
			ReadableContainer inputContainer, boolean updateFlag) {
		this.context = context;
		this.dataModel = dataModel;
		this.inputContainer = inputContainer;
		this.updateFlag = updateFlag;
	}

	public DataModel updateDataSetSummaries() {
		StatXMLHandler handler = new StatXMLHandler(context, inputContainer);
		handler.handler();
		DatasetSummaries summaries = handler.getDatasetSummaries();
		RecordCounts counts = handler.getRecordCounts();
		// Record counts are merged before the summaries because the added unweighted count feeds
		// the overall summaries below; without the flag or stored counts, the StatXML counts are
		// used as they are.
		if (updateFlag && dataModel.getRecordCounts() != null) {
			counts = dataModel.getRecordCounts().add(counts);
		}
		if (updateFlag && dataModel.getDataSummaries() != null) {
			// The unweighted count is rounded to a whole record count; when there are no counts,
			// merge keeps the stored overall summaries.
			Double records = counts == null ? null : counts.getUnweightedCounts();
			summaries = merge(dataModel.getDataSummaries(), summaries, records == null ? null : Math.round(records));
		}
		log.debug("[upds updater] dataset summaries updated");
		return new DataModel.Builder(dataModel).setDataSummaries(summaries).setRecordCounts(counts).build();
	}

	/**
	 * @param records the record count of both data, from their merged record counts
	 */
	static DatasetSummaries merge(DatasetSummaries a, DatasetSummaries b, Long records) {
		// A LinkedHashMap keyed by field name keeps the stored fields in their order and appends
		// fields new in b at the end; a field present in both is merged, and a field only in a is
		// kept unchanged.
		Map<String, FieldSummary> fields = new LinkedHashMap<String, FieldSummary>();
		if (a.getFieldSummaries() != null) {
			for (FieldSummary fs : a.getFieldSummaries()) {
				fields.put(fs.getFieldName(), fs);
			}
		}
		if (b.getFieldSummaries() != null) {
			for (FieldSummary fs : b.getFieldSummaries()) {
				FieldSummary old = fields.get(fs.getFieldName());
				fields.put(fs.getFieldName(), old == null ? fs : merge(old, fs));
			}
		}
		return new DatasetSummaries.Builder()
				.setOverallSummaries(records == null ? a.getOverallSummaries() : new OverallSummaries(records))
				.setFieldSummaries(new FieldSummaries.Builder().setFieldSummaries(fields.values()).build())
				.build();
	}

	private static Long add(Long a, Long b) {
		// A null count stands for unknown and yields the other side, so 5 and null give 5; only
		// two nulls give null.
		return a == null ? b : b == null ? a : a + b;
	}

	static FieldSummary merge(FieldSummary a, FieldSummary b) {
		return new FieldSummary(a.getFieldName(), add(a.getValidCount(), b.getValidCount()),
				add(a.getInvalidCount(), b.getInvalidCount()), add(a.getMissingCount(), b.getMissingCount()),
				merge(a.getContinuousStatisticsExt(), a.getValidCount(), b.getContinuousStatisticsExt(),
						b.getValidCount()),
				merge(a.getDiscreteStatisticsExt(), b.getDiscreteStatisticsExt()));
	}

	static ContinuousStat merge(ContinuousStat a, Long na, ContinuousStat b, Long nb) {
		// When either side lacks a mean or a count, a side with no valid values gives way to the
		// other; if both sides have data but one cannot be pooled, the result is null rather than
		// a mean of one part.
		if (a == null || b == null || na == null || nb == null || a.getMean() == null || b.getMean() == null) {
			return a == null || na == null || na == 0 ? b : (b == null || nb == null || nb == 0 ? a : null);
		}
		double n = na + nb;
		double delta = b.getMean() - a.getMean();
		// Pooled mean, for example na = 2 with mean 1 and nb = 2 with mean 3: delta is 2, so the
		// mean is 1 + 2·2/4 = 2.
		double mean = a.getMean() + delta * nb / n;
		Double variance = null;
		if (a.getVariance() != null && b.getVariance() != null && n > 1) {
			// Each sample variance times its count less one gives back its sum of squared
			// deviations, and the delta term adds the spread between the two means; continuing the
			// example with both variances 0, m2 = 4·2·2/4 = 4 and the variance is 4/3.
			double m2 = a.getVariance() * Math.max(na - 1, 0) + b.getVariance() * Math.max(nb - 1, 0)
					+ delta * delta * na * nb / n;
			variance = m2 / (n - 1);
		}
		// The coefficient of variation is left null when the mean is 0 so that it never divides by
		// zero; the bins are passed as null.
		Double cv = variance == null || mean == 0 ? null : Math.sqrt(variance) / mean;
		return new ContinuousStat(mean, variance, cv, null);
	}

	static DiscreteStat merge(DiscreteStat a, DiscreteStat b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		Map<String, Long> counts = new LinkedHashMap<String, Long>();
		boolean maxCatsExceeded = false;
		for (DiscreteStat s : new DiscreteStat[] { a, b }) {
			DistributionSummary dist = s.getDistributionSummary();
			if (dist != null && dist.getCategories() != null) {
				maxCatsExceeded |= dist.isMaxCatsExceeded();
				for (Category c : dist.getCategories()) {
					Long old = counts.get(c.getValue());
					counts.put(c.getValue(), (old == null ? 0 : old) + (c.getCount() == null ? 0 : c.getCount()));
				}
			}
		}
		long total = 0;
		String mode = null;
		// Starting at -1 lets even a zero count become the mode; ties keep the first value in map
		// order.
		long modeCount = -1;
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			total += e.getValue();
			if (e.getValue() > modeCount) {
				modeCount = e.getValue();
				mode = e.getKey();
			}
		}
		List<Category> categories = new ArrayList<Category>();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			categories.add(new Category(e.getKey(), e.getValue(), total > 0 ? 100.0 * e.getValue() / total : 0.0));
		}
		// the median is read in value order: numbers by their value, other values as text
		List<String> values = new ArrayList<String>(counts.keySet());
		// Values that parse as numbers compare numerically, so 10 sorts after 9 rather than before
		// it as text would.
		Collections.sort(values, new Comparator<String>() {
			@Override
			public int compare(String x, String y) {
				try {
					return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
				} catch (NumberFormatException e) {
					return x.compareTo(y);
				}
			}
		});
		String median = null;
		long cum = 0;
		for (String value : values) {
			cum += counts.get(value);
			// The median is the first value whose cumulative count reaches half the total: counts
			// 1, 1, 2 for values 1, 2, 3 give cum 1, 2, 4 against a total of 4, so the median is
			// 2.
			if (median == null && total > 0 && 2 * cum >= total) {
				median = value;
			}
		}
		// A median is only set when the stored statistics had one, so fields without a median keep
		// none.
		return new DiscreteStat.Builder().setMode(mode).setMedian(a.getMedian() == null ? null : median)
				.setDistributionSummary(new DistributionSummary.Builder().setCategories(categories)
						.setDiscrete(true).setMaxCatsExceeded(maxCatsExceeded).build())
				.build();
	}
}
