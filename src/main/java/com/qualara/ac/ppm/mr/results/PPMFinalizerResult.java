/*
 * Adds the reducers' sum arrays element by element in mergeResult, and subclasses turn the totals
 * into estimates in finish. Only the sums are serialized, so readObject calls finish to recompute
 * the estimates.
 */
package com.qualara.ac.ppm.mr.results;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The finalizer side of a PPM job: adds the sums of the reducers, then works out the job's
 * estimates from them.
 */
public abstract class PPMFinalizerResult implements ACSerializable, Finishable {

	protected double[] sums = null;

	public void mergeResult(Record record) {
		double[] part;
		try {
			part = ACSerializationUtils.readDoubleArray(ACSerializationUtils.createDataInput(record));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		// An empty array, as from a reducer that processed no group, adds nothing and leaves the
		// length to the first non-empty part.
		if (part != null && part.length == 0) {
			return;
		}
		// The first part becomes the running total; each later part must be at least as long.
		if (sums == null) {
			sums = part;
		} else {
			for (int i = 0; i < sums.length; i++) {
				sums[i] += part[i];
			}
		}
	}

	public ACSerializable getFinalizerResult() {
		return this;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(sums, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		sums = ACSerializationUtils.readDoubleArray(in);
		// Estimates keep their defaults when no sums were stored.
		if (sums != null) {
			finish();
		}
		return this;
	}
}
