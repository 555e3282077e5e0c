package com.qualara.ac.tsdp.descriptives;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Summaries of the series that the TRANSPOSE pass builds: how many there are, how many were
 * skipped as empty, and per series the share of time units that are missing and that aggregate
 * more than one record. Each reducer fills one, and the director merges them.
 */
public abstract class SeriesSummariesBase implements ACSerializable {

	/** An average over the series, kept as its sum and count so that it merges. */
	public static class GroupedValue {
		private double sum = 0;
		private long count = 0;

		void add(double value) {
			sum += value;
			count++;
		}

		void merge(GroupedValue other) {
			sum += other.sum;
			count += other.count;
		}

		/** @return the average, NaN without series */
		public double getGroupedValue() {
			return count == 0 ? Double.NaN : sum / count;
		}
	}

	protected long seriesCount = 0;
	protected long skippedCount = 0;
	protected int numTimeUnits = 0;
	protected double sumIncompleteness = 0;
	protected GroupedValue avgMissEmptyTimeUnits = new GroupedValue();
	protected GroupedValue avgAggregatedTimeUnits = new GroupedValue();

	/**
	 * Adds a series of the output.
	 *
	 * @param numMissing the number of its time units without a value
	 * @param numAggregated the number of its time units with more than one record
	 * @param numTimeUnits the number of time units of every series
	 */
	public void addSeries(int numMissing, int numAggregated, int numTimeUnits) {
		seriesCount++;
		this.numTimeUnits = numTimeUnits;
		sumIncompleteness += (double) numMissing / numTimeUnits;
		avgMissEmptyTimeUnits.add(numMissing);
		avgAggregatedTimeUnits.add(numAggregated);
	}

	/** Counts a series left out of the output because it has no value. */
	public void addSkipped() {
		skippedCount++;
	}

	public void merge(SeriesSummariesBase other) {
		seriesCount += other.seriesCount;
		skippedCount += other.skippedCount;
		numTimeUnits = Math.max(numTimeUnits, other.numTimeUnits);
		sumIncompleteness += other.sumIncompleteness;
		avgMissEmptyTimeUnits.merge(other.avgMissEmptyTimeUnits);
		avgAggregatedTimeUnits.merge(other.avgAggregatedTimeUnits);
	}

	public long getSeriesCount() { return seriesCount; }
	public long getSkippedCount() { return skippedCount; }
	public int getNumTimeUnits() { return numTimeUnits; }
	/** @return the average share of missing time units of a series, 0 without series */
	public double getMeanIncompleteness() { return seriesCount == 0 ? 0 : sumIncompleteness / seriesCount; }
	public GroupedValue getAvgMissEmptyTimeUnits() { return avgMissEmptyTimeUnits; }
	public GroupedValue getAvgAggregatedTimeUnits() { return avgAggregatedTimeUnits; }

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeLong(seriesCount);
		out.writeLong(skippedCount);
		out.writeInt(numTimeUnits);
		out.writeDouble(sumIncompleteness);
		for (GroupedValue g : new GroupedValue[] { avgMissEmptyTimeUnits, avgAggregatedTimeUnits }) {
			out.writeDouble(g.sum);
			out.writeLong(g.count);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		seriesCount = in.readLong();
		skippedCount = in.readLong();
		numTimeUnits = in.readInt();
		sumIncompleteness = in.readDouble();
		for (GroupedValue g : new GroupedValue[] { avgMissEmptyTimeUnits, avgAggregatedTimeUnits }) {
			g.sum = in.readDouble();
			g.count = in.readLong();
		}
		return this;
	}
}
