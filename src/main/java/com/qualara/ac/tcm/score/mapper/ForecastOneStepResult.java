/*
 * Holds one target's forecast at a single step and carries it between tasks through
 * ACSerializable. The name, status, lag, type and degrees of freedom are fixed at construction,
 * while the value and variance can be changed afterwards through their setters. writeObject writes
 * the name as text, then two ints, then four doubles, and readObject reads them back in that order
 * into the instance it is called on, returning it.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The forecast of one target at one step: its status (see TCMScoreUtils), the lag of its model,
 * the type (1 for a forecast value), the value, its variance and the degrees of freedom of the
 * model.
 */
public class ForecastOneStepResult implements ACSerializable {

	private FieldID name;
	private int errorCode;
	private int modelLag;
	/**
	 * 1.0 holds only for an instance built with no arguments and not yet read; both readObject and
	 * the full constructor replace it.
	 */
	private double forecastedType = 1.0;
	private double forecastedValue;
	private double forecastedVariance;
	private double df;

	public ForecastOneStepResult() {
	}

	public ForecastOneStepResult(FieldID name, int errorCode, int modelLag, double forecastedType,
			double forecastedValue, double forecastedVariance, double df) {
		this.name = name;
		this.errorCode = errorCode;
		this.modelLag = modelLag;
		this.forecastedType = forecastedType;
		this.forecastedValue = forecastedValue;
		this.forecastedVariance = forecastedVariance;
		this.df = df;
	}

	public FieldID getName() {
		return name;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getModelLag() {
		return modelLag;
	}

	public double getForecastedType() {
		return forecastedType;
	}

	public double getForecastedValue() {
		return forecastedValue;
	}

	/**
	 * Only the value and its variance have setters, so a caller can adjust the forecast after
	 * construction while the other fields stay as built.
	 */
	public void setForecastedValue(double forecastedValue) {
		this.forecastedValue = forecastedValue;
	}

	public double getForecastedVariance() {
		return forecastedVariance;
	}

	public void setForecastedVariance(double forecastedVariance) {
		this.forecastedVariance = forecastedVariance;
	}

	public double getDf() {
		return df;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The name must be set; a null name fails before anything else is written.
		ACSerializationUtils.writeString(name.toString(), out);
		out.writeInt(errorCode);
		out.writeInt(modelLag);
		out.writeDouble(forecastedType);
		out.writeDouble(forecastedValue);
		out.writeDouble(forecastedVariance);
		out.writeDouble(df);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// The order must mirror writeObject: text, two ints, four doubles.
		name = new FieldID(ACSerializationUtils.readString(in));
		errorCode = in.readInt();
		modelLag = in.readInt();
		forecastedType = in.readDouble();
		forecastedValue = in.readDouble();
		forecastedVariance = in.readDouble();
		df = in.readDouble();
		return this;
	}
}
