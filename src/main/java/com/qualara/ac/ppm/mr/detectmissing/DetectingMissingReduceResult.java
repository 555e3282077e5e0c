/*
 * Joins the per-location time range and row count sent by the mappers. Each record holds the
 * coordinates in every field except the last, and the serialized stats in the last. merge either
 * stores the first stats seen for a location or folds the new ones in.
 * DetectingMissingFinalizerResult reuses merge and getLocations to join the reducers' outputs.
 */
package com.qualara.ac.ppm.mr.detectmissing;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of missing detection: joins the mappers' time range and row count of each location.
 */
public class DetectingMissingReduceResult extends PPMReduceResult {

	private final Map<List<Double>, DetectingMissingMapperResult> locations = new LinkedHashMap<List<Double>, DetectingMissingMapperResult>();

	public DetectingMissingReduceResult() {
		super(true);
	}

	@Override
	public void mergeResult(Record record) {
		// Given a record [x, y, stats], n is 2, the key is [x, y] and the stats are read from
		// field 2.
		int n = record.getNumFields() - 1;
		List<Double> key = new ArrayList<Double>(n);
		for (int i = 0; i < n; i++) {
			key.add(PPMUtils.toDouble(record.getField(i)));
		}
		merge(key, ACSerializationUtils.readObject(DetectingMissingMapperResult.class, record.getField(n)));
	}

	void merge(List<Double> key, DetectingMissingMapperResult part) {
		DetectingMissingMapperResult stats = locations.get(key);
		if (stats == null) {
			// The first part is stored as it is, so later merges for this key change that same
			// object.
			locations.put(key, part);
		} else {
			stats.merge(part);
		}
	}

	Map<List<Double>, DetectingMissingMapperResult> getLocations() {
		return locations;
	}

	@Override
	public void finish() {
	}

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> series) {
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The layout is the entry count, then each key list followed by its three stats, and
		// readObject reads it back in the same order.
		out.writeInt(locations.size());
		for (Map.Entry<List<Double>, DetectingMissingMapperResult> e : locations.entrySet()) {
			ACSerializationUtils.writeDoubleList(e.getKey(), out);
			e.getValue().writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// Clearing first makes a read replace the contents rather than add to them.
		locations.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			List<Double> key = ACSerializationUtils.readDoubleArrayList(in);
			DetectingMissingMapperResult stats = new DetectingMissingMapperResult();
			stats.readObject(in);
			locations.put(key, stats);
		}
		return this;
	}
}
