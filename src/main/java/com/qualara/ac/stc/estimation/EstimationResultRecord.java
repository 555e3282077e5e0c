/*
 * Holds the figures of one theta's model and serializes them field by field. readObject reads them
 * in exactly the order writeObject writes them, so a new field must go in the same place in both
 * methods. centerOfCluster and clusterCases are parallel lists indexed by cluster.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The estimated model of one theta: its container entry, log-likelihood, the regression
 * coefficients of each cluster, and for each cluster the sum of the membership-weighted
 * coordinates of its locations (null when it has none) and their number.
 */
public class EstimationResultRecord implements ACSerializable {

	private String entryName = "";
	private double logLikeValue;
	private double theta;
	/**
	 * An empty array by default, so a fresh record writes a cluster count of zero.
	 */
	private double[][] betas = new double[0][];
	/**
	 * Entry k may be null, and writeObject flags that case so it survives the round trip.
	 */
	private List<STPoint> centerOfCluster = new ArrayList<STPoint>();
	private List<Integer> clusterCases = new ArrayList<Integer>();

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public double getLogLikeValue() {
		return logLikeValue;
	}

	public void setLogLikeValue(double logLikeValue) {
		this.logLikeValue = logLikeValue;
	}

	public double getTheta() {
		return theta;
	}

	public void setTheta(double theta) {
		this.theta = theta;
	}

	public double[][] getBetas() {
		return betas;
	}

	public void setBetas(double[][] betas) {
		this.betas = betas;
	}

	public List<STPoint> getCenterOfCluster() {
		return centerOfCluster;
	}

	public void setCenterOfCluster(List<STPoint> centerOfCluster) {
		this.centerOfCluster = centerOfCluster;
	}

	public List<Integer> getClusterCases() {
		return clusterCases;
	}

	public void setClusterCases(List<Integer> clusterCases) {
		this.clusterCases = clusterCases;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeString(entryName, out);
		out.writeDouble(logLikeValue);
		out.writeDouble(theta);
		out.writeInt(betas.length);
		for (double[] b : betas) {
			ACSerializationUtils.writeDoubleArray(b, out);
		}
		out.writeInt(centerOfCluster.size());
		for (STPoint p : centerOfCluster) {
			// Each center is preceded by a presence flag, and only its first two coordinates are
			// written.
			out.writeBoolean(p != null);
			if (p != null) {
				out.writeDouble(p.getCoordinate(0));
				out.writeDouble(p.getCoordinate(1));
			}
		}
		ACSerializationUtils.writeIntList(clusterCases, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		entryName = ACSerializationUtils.readString(in);
		logLikeValue = in.readDouble();
		theta = in.readDouble();
		// Array sizes come from the stream, and each row takes the length readDoubleArray reads.
		betas = new double[in.readInt()][];
		for (int k = 0; k < betas.length; k++) {
			betas[k] = ACSerializationUtils.readDoubleArray(in);
		}
		int n = in.readInt();
		centerOfCluster = new ArrayList<STPoint>(n);
		for (int k = 0; k < n; k++) {
			STPoint p = null;
			if (in.readBoolean()) {
				// A present center is rebuilt as a new two-coordinate point, whatever dimension
				// the written point had.
				p = new STPoint(2);
				p.setCoordinate(0, in.readDouble());
				p.setCoordinate(1, in.readDouble());
			}
			centerOfCluster.add(p);
		}
		clusterCases = ACSerializationUtils.readIntArrayList(in);
		return this;
	}
}
