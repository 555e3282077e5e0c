package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The metadata that the COMPUTING pass detects: the range of the times, in seconds, and the
 * categories of the dimension fields that the data model does not list. Each mapper fills one
 * from its records, and the partial ones are merged in the reducers and then in the director.
 */
public abstract class MetadataDetectionBase implements ACSerializable {

	/** A closed range of times in seconds; empty while min is above max. */
	public static class TimeRange {
		private double min = Double.POSITIVE_INFINITY;
		private double max = Double.NEGATIVE_INFINITY;

		public TimeRange() {
		}

		public TimeRange(double min, double max) {
			this.min = min;
			this.max = max;
		}

		public double getMin() { return min; }
		public double getMax() { return max; }
		public void setMin(double min) { this.min = min; }

		void add(double time) {
			min = Math.min(min, time);
			max = Math.max(max, time);
		}

		@Override
		public String toString() {
			return "[" + min + ", " + max + "]";
		}
	}

	protected TSDPSettings settings;
	protected TimeRange timeRange = new TimeRange();
	/** the categories of each dimension to collect, in the order of getDimIndexNeedToCollect */
	protected List<TreeSet<DataVal>> dimCategories = new ArrayList<TreeSet<DataVal>>();

	public MetadataDetectionBase() {
	}

	public MetadataDetectionBase(TSDPSettings settings, VarList varList) {
		this.settings = settings;
		for (int i = 0; i < settings.getDimIndexNeedToCollect().size(); i++) {
			dimCategories.add(new TreeSet<DataVal>());
		}
	}

	/**
	 * Adds a record; one without a time only counts as skipped.
	 */
	public void update(Record record) {
		double time = TSDPUtils.toDouble(record.getField(settings.getDateTimeFieldIndex()));
		if (Double.isNaN(time)) {
			return;
		}
		timeRange.add(settings.toSeconds(time));
		List<Integer> dims = settings.getDimIndexNeedToCollect();
		for (int i = 0; i < dims.size(); i++) {
			DataVal val = record.getField(dims.get(i));
			// one category more than the limit is enough to tell that it is exceeded
			if (!val.isNull() && dimCategories.get(i).size() <= settings.getMaxNOfDistinctValues()) {
				dimCategories.get(i).add(val);
			}
		}
	}

	public void merge(MetadataDetectionBase other) {
		if (other.timeRange.min <= other.timeRange.max) {
			timeRange.add(other.timeRange.min);
			timeRange.add(other.timeRange.max);
		}
		for (int i = 0; i < other.dimCategories.size(); i++) {
			if (i == dimCategories.size()) {
				dimCategories.add(new TreeSet<DataVal>());
			}
			dimCategories.get(i).addAll(other.dimCategories.get(i));
		}
	}

	/**
	 * Merges the partial metadata that each record of the reducers holds.
	 */
	public void mergeReducerResults(RecordIterator it) {
		while (it.hasNext()) {
			merge(ComponentUtils.readObject(getClass(), it.next()));
		}
	}

	public TimeRange getTimeRange() {
		return timeRange;
	}

	/**
	 * @return an encoder of the categories of each collected dimension, in sorted order
	 */
	public List<Encoder> getDimValues() {
		List<Encoder> result = new ArrayList<Encoder>();
		for (TreeSet<DataVal> cats : dimCategories) {
			result.add(new CategoricalEncoder(new ArrayList<DataVal>(cats)));
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(timeRange.min);
		out.writeDouble(timeRange.max);
		out.writeInt(dimCategories.size());
		for (TreeSet<DataVal> cats : dimCategories) {
			out.writeInt(cats.size());
			for (DataVal val : cats) {
				ACSerializationUtils.writeDataVal(val, out);
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		timeRange = new TimeRange(in.readDouble(), in.readDouble());
		dimCategories = new ArrayList<TreeSet<DataVal>>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			TreeSet<DataVal> cats = new TreeSet<DataVal>();
			int m = in.readInt();
			for (int j = 0; j < m; j++) {
				cats.add(ACSerializationUtils.readDataVal(in));
			}
			dimCategories.add(cats);
		}
		return this;
	}
}
