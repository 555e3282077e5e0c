package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.base.PPMTimeBlocks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model estimated so far, shared with the map and reduce steps of the jobs after the
 * regression fit: the regression coefficients (intercept first), the autoregressive coefficients
 * of lags 1..p, the locations (their index is their position), the inverse of the spatial
 * covariance of the innovations (row by row, empty until estimated) and the time blocks.
 */
public class EstimateCovMapShareData implements ACSerializable {

	private int arLag = 1;
	private double[] beta = new double[0];
	private double[] phi = new double[0];
	private List<double[]> locations = new ArrayList<double[]>();
	private double[] covInverse = new double[0];
	private PPMTimeBlocks timeBlocks = null;
	private transient Map<List<Double>, Integer> locationIndex = null;

	public EstimateCovMapShareData() {
	}

	public EstimateCovMapShareData(int arLag, double[] beta, double[] phi, List<double[]> locations,
			double[] covInverse) {
		this.arLag = arLag;
		this.beta = beta;
		this.phi = phi;
		this.locations = locations;
		this.covInverse = covInverse == null ? new double[0] : covInverse;
	}

	public PPMTimeBlocks getTimeBlocks() {
		return timeBlocks;
	}

	public void setTimeBlocks(PPMTimeBlocks timeBlocks) {
		this.timeBlocks = timeBlocks;
	}

	public int getArLag() {
		return arLag;
	}

	public double[] getBeta() {
		return beta;
	}

	public double[] getPhi() {
		return phi;
	}

	public List<double[]> getLocations() {
		return locations;
	}

	public double[] getCovInverse() {
		return covInverse;
	}

	/** @return the index of the location of the coordinates, or -1 */
	public int indexOfLocation(double[] coordinates) {
		if (locationIndex == null) {
			locationIndex = new HashMap<List<Double>, Integer>();
			for (int i = 0; i < locations.size(); i++) {
				locationIndex.put(key(locations.get(i)), i);
			}
		}
		Integer index = locationIndex.get(key(coordinates));
		return index == null ? -1 : index;
	}

	private static List<Double> key(double[] coordinates) {
		List<Double> key = new ArrayList<Double>(coordinates.length);
		for (double c : coordinates) {
			key.add(c);
		}
		return key;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(arLag);
		ACSerializationUtils.writeDoubleArray(beta, out);
		ACSerializationUtils.writeDoubleArray(phi, out);
		out.writeInt(locations.size());
		for (double[] location : locations) {
			ACSerializationUtils.writeDoubleArray(location, out);
		}
		ACSerializationUtils.writeDoubleArray(covInverse, out);
		ACSerializationUtils.writeObject(PPMTimeBlocks.class, timeBlocks, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		arLag = in.readInt();
		beta = ACSerializationUtils.readDoubleArray(in);
		phi = ACSerializationUtils.readDoubleArray(in);
		int n = in.readInt();
		locations = new ArrayList<double[]>(n);
		for (int i = 0; i < n; i++) {
			locations.add(ACSerializationUtils.readDoubleArray(in));
		}
		covInverse = ACSerializationUtils.readDoubleArray(in);
		timeBlocks = ACSerializationUtils.readObject(PPMTimeBlocks.class, in);
		locationIndex = null;
		return this;
	}
}
