/*
 * Counts the rows of each location on the map side of missing detection. One class plays two
 * roles. The outer instance keeps byLocation, which maps a location's coordinates to a nested
 * instance holding that location's first time, last time and row count. The nested instances are
 * what gets serialized (only those three fields) and what DetectingMissingReduceResult merges
 * across mappers.
 */
package com.qualara.ac.ppm.mr.detectmissing;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map side of missing detection: for each location of the task's rows, its first and last time
 * and its number of rows, emitted as one record a location [coordinates..., ACSerializable].
 */
public class DetectingMissingMapperResult extends PPMMapResult implements ACSerializable {

	/**
	 * The extreme starting values let the first add or merge set both bounds; an instance never
	 * updated keeps them.
	 */
	private int smallTime = Integer.MAX_VALUE;
	private int largeTime = Integer.MIN_VALUE;
	private long count = 0;
	/**
	 * Keys are boxed lists, because double[] compares by identity and would never find the same
	 * location twice. Insertion order makes the records come out in first-seen location order.
	 */
	private final Map<List<Double>, DetectingMissingMapperResult> byLocation = new LinkedHashMap<List<Double>, DetectingMissingMapperResult>();

	@Override
	public void update(double[] row) {
		List<Double> key = new ArrayList<Double>();
		for (double c : location(row)) {
			key.add(c);
		}
		DetectingMissingMapperResult stats = byLocation.get(key);
		if (stats == null) {
			byLocation.put(key, stats = new DetectingMissingMapperResult());
		}
		// Each row counts once; rows of one location at times 3, 7 and 5 give smallTime 3,
		// largeTime 7 and count 3.
		stats.add(time(row), 1);
	}

	void add(int time, long n) {
		smallTime = Math.min(smallTime, time);
		largeTime = Math.max(largeTime, time);
		count += n;
	}

	void merge(DetectingMissingMapperResult other) {
		smallTime = Math.min(smallTime, other.smallTime);
		largeTime = Math.max(largeTime, other.largeTime);
		count += other.count;
	}

	int getSmallTime() {
		return smallTime;
	}

	int getLargeTime() {
		return largeTime;
	}

	long getCount() {
		return count;
	}

	@Override
	public List<Record> getRecords() {
		for (Map.Entry<List<Double>, DetectingMissingMapperResult> e : byLocation.entrySet()) {
			DataVal[] values = new DataVal[e.getKey().size() + 1];
			for (int i = 0; i < e.getKey().size(); i++) {
				values[i] = new RealVal(e.getKey().get(i));
			}
			// The stats go in the last field, which DetectingMissingReduceResult reads as field
			// numFields - 1.
			values[values.length - 1] = ComponentUtils.asOpaqueVal(e.getValue());
			emit(values);
		}
		// The map is cleared after emitting, so a later call adds no further records for these
		// locations.
		byLocation.clear();
		return super.getRecords();
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The field order here must match readObject.
		out.writeInt(smallTime);
		out.writeInt(largeTime);
		out.writeLong(count);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		smallTime = in.readInt();
		largeTime = in.readInt();
		count = in.readLong();
		return this;
	}
}
