package com.qualara.ac.ppm.mr.detectmissing;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acstem.mr.detectmissing.Span;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finalizer side of missing detection: the locations in coordinate order (a location's index is
 * its position), the span of time points over all, and the number of location and time points
 * that have no valid record.
 */
public class DetectingMissingFinalizerResult extends PPMFinalizerResult {

	private final DetectingMissingReduceResult all = new DetectingMissingReduceResult();
	private List<double[]> locations = new ArrayList<double[]>();
	private Span timeSpan = null;
	private long nRecords = 0;

	@Override
	public void mergeResult(Record record) {
		DetectingMissingReduceResult part = ACSerializationUtils.readObject(DetectingMissingReduceResult.class, record);
		for (Map.Entry<List<Double>, DetectingMissingMapperResult> e : part.getLocations().entrySet()) {
			all.merge(e.getKey(), e.getValue());
		}
	}

	@Override
	public void finish() {
		TreeMap<List<Double>, DetectingMissingMapperResult> sorted = new TreeMap<List<Double>, DetectingMissingMapperResult>(
				new Comparator<List<Double>>() {
					@Override
					public int compare(List<Double> a, List<Double> b) {
						for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
							int c = Double.compare(a.get(i), b.get(i));
							if (c != 0) {
								return c;
							}
						}
						return a.size() - b.size();
					}
				});
		sorted.putAll(all.getLocations());
		locations = new ArrayList<double[]>();
		int small = Integer.MAX_VALUE;
		int large = Integer.MIN_VALUE;
		nRecords = 0;
		for (Map.Entry<List<Double>, DetectingMissingMapperResult> e : sorted.entrySet()) {
			double[] location = new double[e.getKey().size()];
			for (int i = 0; i < location.length; i++) {
				location[i] = e.getKey().get(i);
			}
			locations.add(location);
			small = Math.min(small, e.getValue().getSmallTime());
			large = Math.max(large, e.getValue().getLargeTime());
			nRecords += e.getValue().getCount();
		}
		timeSpan = locations.isEmpty() ? null : new Span(small, large);
	}

	public List<double[]> getLocations() {
		return locations;
	}

	/** @return the first to the last time point, null without records */
	public Span getTimeSpan() {
		return timeSpan;
	}

	public long getNumRecords() {
		return nRecords;
	}

	/** @return the number of location and time points with no valid record */
	public long getNumMissing() {
		return timeSpan == null ? 0 : (long) locations.size() * timeSpan.count() - nRecords;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		all.writeObject(out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		all.readObject(in);
		finish();
		return this;
	}
}
