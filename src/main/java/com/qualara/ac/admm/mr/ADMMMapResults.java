/*
 * merge combines the results of separate mappers. It appends the other result's block entries;
 * adds its record count, objective value, A'A and A'y; ORs its error flag; and counts how many
 * results have been merged. writeObject and readObject handle the data stream first and then the
 * remaining fields in one fixed order, so the two methods must change together.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of the mappers of one ADMM iteration: the blocks' new parameters, the sum of their
 * objective values and, for a quadratic objective 1/2 |Ax - y|^2, the sums of A'A and A'y.
 */
public class ADMMMapResults implements ACSerializable, Mergeable<ADMMMapResults> {

	private ADMMDataStream dataStream = new ADMMDataStream();
	private double objFun = 0.0;
	private DenseSymMatrix ATA = new DenseSymMatrix(0);
	private double[] ATy = new double[0];
	private boolean internalError = false;
	/**
	 * A single mapper's result starts at 1, so merging three results gives 3.
	 */
	private int nMerged = 1;

	public ADMMMapResults() {
	}

	public ADMMMapResults(ADMMDataStream dataStream, double objFun, DenseSymMatrix ATA, double[] ATy,
			boolean internalError) {
		this.dataStream = dataStream;
		this.objFun = objFun;
		this.ATA = ATA;
		this.ATy = ATy;
		this.internalError = internalError;
	}

	@Override
	public void merge(ADMMMapResults other) {
		dataStream.getList().addAll(other.dataStream.getList());
		dataStream.setNumRecords(dataStream.getNumRecords() + other.dataStream.getNumRecords());
		objFun += other.objFun;
		// computeAXpY with 1.0 adds the other A'A into this one in place. The A'y loop reads
		// other.ATy at every index of this ATy, so that array must be at least as long.
		ATA.computeAXpY(1.0, other.ATA);
		for (int i = 0; i < ATy.length; i++) {
			ATy[i] += other.ATy[i];
		}
		// Once either side reports an internal error, the merged result keeps the error.
		internalError |= other.internalError;
		nMerged += other.nMerged;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	public ADMMDataStream getDataStream() {
		return dataStream;
	}

	public double getObjFun() {
		return objFun;
	}

	public DenseSymMatrix getATA() {
		return ATA;
	}

	public double[] getATy() {
		return ATy;
	}

	public boolean isInternalError() {
		return internalError;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		dataStream.writeObject(out);
		out.writeDouble(objFun);
		ACSerializationUtils.writeDenseSymMatrix(ATA, out);
		ACSerializationUtils.writeDoubleArray(ATy, out);
		out.writeBoolean(internalError);
		out.writeInt(nMerged);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// A fresh ADMMDataStream is read and then cast, because readObject returns Object.
		dataStream = (ADMMDataStream) new ADMMDataStream().readObject(in);
		objFun = in.readDouble();
		ATA = ACSerializationUtils.readDenseSymMatrix(in);
		ATy = ACSerializationUtils.readDoubleArray(in);
		internalError = in.readBoolean();
		nMerged = in.readInt();
		return this;
	}
}
