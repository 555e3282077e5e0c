package com.qualara.ac.aclifetime.dp.mr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * Collects the observed lifetimes of the records of a lifetime analysis, per partition (the values
 * of the strata fields and of the group fields), as the weighted count of each distinct time point.
 * <p>
 * The begin and end fields give a record an interval, or a single time when only one of them is
 * given or both are equal. Without a status field a single time is a failure and an interval an
 * interval-censored failure. A status that conflicts with the times (a failure or a censoring at an
 * interval, an interval censoring at a single time) is treated as the settings say: derived from
 * the times, kept with the end of the interval as its time (conformance), or discarded. A record
 * with a missing or negative time, a status of None, a weight that is not positive, a truncation
 * after its time or a missing stratum or group that is not kept is discarded.
 */
public class TimePointsCollector implements ACSerializable {

	/** One distinct observation: from and to are equal except for an interval censoring. */
	public static class TimePoint implements Comparable<TimePoint> {
		public final double from;
		public final double to;
		/** The left truncation time, NaN when there is none. */
		public final double truncation;
		public final StatusType status;

		public TimePoint(double from, double to, double truncation, StatusType status) {
			this.from = from;
			this.to = to;
			this.truncation = truncation;
			this.status = status;
		}

		@Override
		public int compareTo(TimePoint o) {
			int c = Double.compare(to, o.to);
			if (c == 0) {
				c = Double.compare(from, o.from);
			}
			if (c == 0) {
				c = Double.compare(truncation, o.truncation);
			}
			return c != 0 ? c : status.compareTo(o.status);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof TimePoint && compareTo((TimePoint) obj) == 0;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(to) * 31 + status.hashCode();
		}
	}

	/** The values of the strata fields and of the group fields of a record. */
	public static class Partition {
		public final ArrayList<DataVal> stratum;
		public final ArrayList<DataVal> group;

		public Partition(ArrayList<DataVal> stratum, ArrayList<DataVal> group) {
			this.stratum = stratum;
			this.group = group;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Partition && stratum.equals(((Partition) obj).stratum)
					&& group.equals(((Partition) obj).group);
		}

		@Override
		public int hashCode() {
			return stratum.hashCode() * 31 + group.hashCode();
		}
	}

	protected DPSettings settings = null;
	protected DPSharedData sharedData = null;
	private Encoder[] strataEncoders = null;
	private Encoder[] groupEncoders = null;
	private Map<Partition, TreeMap<TimePoint, Double>> timePoints = new LinkedHashMap<Partition, TreeMap<TimePoint, Double>>();
	private double numDiscarded = 0;

	public TimePointsCollector() {
	}

	/**
	 * @param sharedData the strata and groups found before, or null; when given, a record of
	 *            another stratum or group is discarded
	 */
	public TimePointsCollector(DPSettings settings, DPSharedData sharedData) {
		this.settings = settings;
		this.sharedData = sharedData;
	}

	/** Takes the encoders of the strata and group fields, which tell their missing values. */
	public void init(VarList varList) {
		strataEncoders = encoders(varList, settings.getStrataFieldIndexes());
		groupEncoders = encoders(varList, settings.getGroupFieldIndexes());
	}

	private static Encoder[] encoders(VarList varList, int[] indexes) {
		if (indexes == null) {
			return null;
		}
		Encoder[] encoders = new Encoder[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			encoders[i] = varList.getVar(indexes[i]).getEncoder();
		}
		return encoders;
	}

	/** Counts the record, or the record as discarded. */
	public void collect(Record record) {
		double weight = 1.0;
		if (settings.getFreqFieldIndex() != -1) {
			weight = value(record, settings.getFreqFieldIndex());
		}
		Partition partition = getPartition(record);
		TimePoint point = getTimePoint(record);
		if (!(weight > 0) || partition == null || point == null) {
			numDiscarded++;
			return;
		}
		add(partition, point, weight);
	}

	private void add(Partition partition, TimePoint point, double weight) {
		TreeMap<TimePoint, Double> points = timePoints.get(partition);
		if (points == null) {
			points = new TreeMap<TimePoint, Double>();
			timePoints.put(partition, points);
		}
		Double count = points.get(point);
		points.put(point, count == null ? weight : count + weight);
	}

	/** @return the partition of the record, or null if the record is discarded */
	protected Partition getPartition(Record record) {
		ArrayList<DataVal> stratum = values(record, settings.getStrataFieldIndexes(), strataEncoders, true);
		ArrayList<DataVal> group = values(record, settings.getGroupFieldIndexes(), groupEncoders, false);
		if (stratum == null || group == null) {
			return null;
		}
		if (sharedData != null && ((!stratum.isEmpty() && !sharedData.getStratum2Index().containsKey(stratum))
				|| (!group.isEmpty() && !sharedData.getGroup2Index().containsKey(group)))) {
			return null;
		}
		return new Partition(stratum, group);
	}

	private ArrayList<DataVal> values(Record record, int[] indexes, Encoder[] encoders, boolean strata) {
		ArrayList<DataVal> values = new ArrayList<DataVal>();
		if (indexes == null) {
			return values;
		}
		boolean included = DPUtils.getValuesByIndexes(values, record, indexes, encoders,
				strata ? settings.getStrataMissingTreatment() : settings.getGroupMissingTreatment());
		return included ? values : null;
	}

	/** @return the observation of the record, or null if the record is discarded */
	protected TimePoint getTimePoint(Record record) {
		int beginField = settings.getBeginFieldIndex();
		int endField = settings.getEndFieldIndex();
		if (beginField == -1 && endField == -1) {
			return null;
		}
		double from = value(record, beginField != -1 ? beginField : endField);
		double to = value(record, endField != -1 ? endField : beginField);
		if (Double.isNaN(from) || Double.isNaN(to) || from < 0 || to < 0) {
			return null;
		}
		if (from > to) {
			if (settings.getIntervalConflictTreatment() != IntervalTreatment.DISCOVER) {
				return null;
			}
			double t = from;
			from = to;
			to = t;
		}
		boolean interval = from < to;
		StatusType derived = interval ? StatusType.IntervalCensored : StatusType.Failure;
		StatusType status = derived;
		if (settings.getStatusFieldIndex() != -1) {
			status = settings.getStatus(record.getField(settings.getStatusFieldIndex()));
			if (status == StatusType.None) {
				return null;
			}
			if ((status == StatusType.IntervalCensored) != interval) {
				StatusTreatment treatment = settings.getStatusConflictTreatment();
				if (treatment == StatusTreatment.DERIVATION) {
					status = derived;
				} else if (treatment != StatusTreatment.CONFORMANCE || status == StatusType.IntervalCensored) {
					return null;
				}
			}
		}
		if (status != StatusType.IntervalCensored) {
			from = to;
		}
		double truncation = Double.NaN;
		if (settings.getTruncationFieldIndex() != -1) {
			truncation = value(record, settings.getTruncationFieldIndex());
			if (truncation > to) {
				return null;
			}
		}
		return new TimePoint(from, to, truncation, status);
	}

	/** @return the numeric value of the field, NaN when it is missing */
	protected static double value(Record record, int field) {
		DataVal val = record.getField(field);
		if (val == null || val.isNull() || !(val.getUnderlyingValue() instanceof Number)) {
			return Double.NaN;
		}
		return ((Number) val.getUnderlyingValue()).doubleValue();
	}

	/** Adds the counts of another collector to these. */
	public void merge(TimePointsCollector other) {
		for (Map.Entry<Partition, TreeMap<TimePoint, Double>> e : other.timePoints.entrySet()) {
			for (Map.Entry<TimePoint, Double> p : e.getValue().entrySet()) {
				add(e.getKey(), p.getKey(), p.getValue());
			}
		}
		numDiscarded += other.numDiscarded;
	}

	/** Adds the counts that another collector wrote. */
	public void mergeFrom(DataInput in) throws IOException {
		TimePointsCollector other = new TimePointsCollector();
		other.readObject(in);
		merge(other);
	}

	public Set<Partition> getPartitions() {
		return timePoints.keySet();
	}

	/** @return the weighted count of each distinct observation of the partition, in time order */
	public SortedMap<TimePoint, Double> getTimePoints(Partition partition) {
		return timePoints.get(partition);
	}

	/** @return the number of records discarded */
	public double getNumDiscarded() {
		return numDiscarded;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(numDiscarded);
		out.writeInt(timePoints.size());
		for (Map.Entry<Partition, TreeMap<TimePoint, Double>> e : timePoints.entrySet()) {
			DPSharedData.writeValues(e.getKey().stratum, out);
			DPSharedData.writeValues(e.getKey().group, out);
			out.writeInt(e.getValue().size());
			for (Map.Entry<TimePoint, Double> p : e.getValue().entrySet()) {
				out.writeDouble(p.getKey().from);
				out.writeDouble(p.getKey().to);
				out.writeDouble(p.getKey().truncation);
				out.writeInt(p.getKey().status.ordinal());
				out.writeDouble(p.getValue());
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		numDiscarded = in.readDouble();
		timePoints = new LinkedHashMap<Partition, TreeMap<TimePoint, Double>>();
		int nPartitions = in.readInt();
		for (int i = 0; i < nPartitions; i++) {
			Partition partition = new Partition(DPSharedData.readValues(in), DPSharedData.readValues(in));
			TreeMap<TimePoint, Double> points = new TreeMap<TimePoint, Double>();
			int n = in.readInt();
			for (int j = 0; j < n; j++) {
				TimePoint point = new TimePoint(in.readDouble(), in.readDouble(), in.readDouble(),
						StatusType.values()[in.readInt()]);
				points.put(point, in.readDouble());
			}
			timePoints.put(partition, points);
		}
		return this;
	}
}
