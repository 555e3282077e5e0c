/*
 * Holds one target's multi-step forecast and carries it between tasks through ACSerializable.
 * writeObject and readObject keep one fixed layout: the name as text, then status and lag as ints,
 * then the value and variance arrays, then the degrees of freedom. readObject fills the instance
 * it is called on and returns it, so the no-argument constructor serves as the target of a read.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The forecasts of one target at the remaining steps, all in one job: its status, the lag of its
 * model, the values and their variances a step, and the degrees of freedom of the model.
 */
public class ForecastMultiStepsResult implements ACSerializable {

	private FieldID name;
	private int errCode;
	private int modelLag;
	/**
	 * Both arrays start empty, so a new instance that is never filled returns zero-length arrays
	 * rather than null.
	 */
	private double[] forecastedVal = new double[0];
	private double[] forecastedVariance = new double[0];
	private double df;

	public ForecastMultiStepsResult() {
	}

	/**
	 * The arrays are stored as given, not copied, so later changes by the caller show in this
	 * result.
	 */
	public ForecastMultiStepsResult(FieldID name, int errCode, int modelLag, double[] forecastedVal,
			double[] forecastedVariance, double df) {
		this.name = name;
		this.errCode = errCode;
		this.modelLag = modelLag;
		this.forecastedVal = forecastedVal;
		this.forecastedVariance = forecastedVariance;
		this.df = df;
	}

	public FieldID getName() {
		return name;
	}

	public int getErrCode() {
		return errCode;
	}

	public int getModelLag() {
		return modelLag;
	}

	public double[] getForecastedVal() {
		return forecastedVal;
	}

	public double[] getForecastedVariance() {
		return forecastedVariance;
	}

	public double getDf() {
		return df;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// name must be set before writing; its text form is what readObject parses back into a
		// FieldID.
		ACSerializationUtils.writeString(name.toString(), out);
		out.writeInt(errCode);
		out.writeInt(modelLag);
		ACSerializationUtils.writeDoubleArray(forecastedVal, out);
		ACSerializationUtils.writeDoubleArray(forecastedVariance, out);
		out.writeDouble(df);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		name = new FieldID(ACSerializationUtils.readString(in));
		errCode = in.readInt();
		modelLag = in.readInt();
		forecastedVal = ACSerializationUtils.readDoubleArray(in);
		forecastedVariance = ACSerializationUtils.readDoubleArray(in);
		df = in.readDouble();
		return this;
	}
}
