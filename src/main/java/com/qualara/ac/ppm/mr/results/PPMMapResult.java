package com.qualara.ac.ppm.mr.results;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map side of a PPM job: turns the valid input rows (one encoded value a variable) into the
 * records of the job's data model.
 */
public abstract class PPMMapResult {

	protected VarList varList;
	protected PPMSettings settings;
	/** the model estimated so far; null for the jobs before it exists */
	protected EstimateCovMapShareData shared;
	private final List<Record> records = new ArrayList<Record>();

	public void init(VarList varList, PPMSettings settings, DataInput sharedData) throws IOException {
		this.varList = varList;
		this.settings = settings;
		if (sharedData != null) {
			shared = (EstimateCovMapShareData) new EstimateCovMapShareData().readObject(sharedData);
		}
	}

	/** Adds the records of a valid input row. */
	public abstract void update(double[] row);

	/** @return the records of all rows given */
	public List<Record> getRecords() {
		return records;
	}

	protected void emit(final DataVal... values) {
		records.add(new Record() {
			@Override
			public DataVal getField(int pos) {
				return values[pos];
			}

			@Override
			public int getNumFields() {
				return values.length;
			}
		});
	}

	/**
	 * Emits the values under the time block of the time, and again under the next block when the
	 * time is one of the lag time points that block needs as history.
	 */
	protected void emitToBlocks(int time, DataVal... values) {
		PPMTimeBlocks blocks = shared.getTimeBlocks();
		int key = blocks == null ? 0 : blocks.getBlockKey(time);
		emit(withKey(key, values));
		if (blocks != null && blocks.isHistoryOfNextBlock(time, shared.getArLag())) {
			emit(withKey(key + 1, values));
		}
	}

	private static DataVal[] withKey(int key, DataVal[] values) {
		DataVal[] result = new DataVal[values.length + 1];
		result[0] = new IntVal(key);
		System.arraycopy(values, 0, result, 1, values.length);
		return result;
	}

	protected double[] location(double[] row) {
		List<Integer> fields = settings.getLocationFieldList();
		double[] location = new double[fields.size()];
		for (int i = 0; i < location.length; i++) {
			location[i] = row[fields.get(i)];
		}
		return location;
	}

	protected int locationIndex(double[] row) {
		return shared.indexOfLocation(location(row));
	}

	protected int time(double[] row) {
		return (int) Math.round(row[settings.getTimeField()]);
	}

	protected double target(double[] row) {
		return row[settings.getTargetField()];
	}

	/** @return the regression part of the target, intercept first */
	protected double regression(double[] row) {
		double[] beta = shared.getBeta();
		double value = beta[0];
		for (int i = 0; i < settings.getInputFieldList().size(); i++) {
			value += beta[i + 1] * row[settings.getInputFieldList().get(i)];
		}
		return value;
	}
}
