/*
 * Per-location estimation state: the vectors zJ and bJ, a symmetric matrix FcmJ, and a list that
 * pairs each neighbor's location index with a vector. Serialization writes only the neighbor
 * indices. After readObject every neighbor vector is null until EstimationSharedData links it to
 * that neighbor's zJ.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class STCLocationStatistics implements ACSerializable {

	private static final long serialVersionUID = -8306624675687874038L;
	private double[] zJ = null;
	private double[] bJ = null;
	private DenseSymMatrix FcmJ = null;
	private List<Tuple2<Integer, double[]>> neighborsInfo;

	public STCLocationStatistics() {
		// A fresh instance holds empty arrays, an empty matrix and an empty list rather than
		// nulls.
		zJ = new double[0];
		bJ = new double[0];
		FcmJ = new DenseSymMatrix();
		neighborsInfo = new ArrayList<Tuple2<Integer, double[]>>();
	}

	public double[] getzJ() {
		return zJ;
	}

	public double[] getbJ() {
		return bJ;
	}
	
	public DenseSymMatrix getFcmJ() {
		return FcmJ;
	}
	
	public List<Tuple2<Integer, double[]>> getNeighborsInfo() {
		return neighborsInfo;
	}
	
	public void setzJ(double[] zJ) {
		this.zJ = zJ;
	}

	public void setbJ(double[] bJ) {
		this.bJ = bJ;
	}

	public void setFcmJ(DenseSymMatrix FcmJ) {
		this.FcmJ = FcmJ;
	}
	
	public void addNeighborsInfo(Integer coordinate, double[] zJ) {
		// The linear search keeps at most one entry per index: a known index gets its vector
		// replaced in place, and a new index is appended. For example, adding index 4 twice leaves
		// one entry that holds the second array.
		boolean exist = false;
		for (int i = 0; i < neighborsInfo.size(); i++) {
			if (coordinate.equals(neighborsInfo.get(i).first)) {
				exist = true;
				neighborsInfo.get(i).second = zJ;
				break;
			}
		}
		if (!exist) {
			neighborsInfo.add(new Tuple2<Integer, double[]>(coordinate, zJ));
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeDoubleArray(zJ, dataOutput);
		ACSerializationUtils.writeDoubleArray(bJ, dataOutput);
		ACSerializationUtils.writeDenseSymMatrix(FcmJ, dataOutput);
		// Only the indices follow the count, with no neighbor vectors, and readObject reads the
		// fields back in this same order.
		dataOutput.writeInt(neighborsInfo.size());
		for (int i = 0, size = neighborsInfo.size(); i < size; i++) {
			Tuple2<Integer, double[]> neighbor = neighborsInfo.get(i);
			dataOutput.writeInt(neighbor.first);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		zJ = ACSerializationUtils.readDoubleArray(dataInput);
		bJ = ACSerializationUtils.readDoubleArray(dataInput);
		FcmJ = ACSerializationUtils.readDenseSymMatrix(dataInput);
		int size = dataInput.readInt();
		if (neighborsInfo == null) {
			neighborsInfo = new ArrayList<Tuple2<Integer, double[]>>();
		}
		neighborsInfo.clear();
		for (int i = 0; i < size; i++) {
			Integer point = dataInput.readInt();
			// The vector stays null here and is filled later from the owning map.
			Tuple2<Integer, double[]> neighbors = new Tuple2<Integer, double[]>(point, null);
			neighborsInfo.add(neighbors);
		}
		return this;
	}

}
