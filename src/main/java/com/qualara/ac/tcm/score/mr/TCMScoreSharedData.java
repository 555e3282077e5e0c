package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the scoring director shares with the map tasks of a forecast step: the number of steps
 * already forecast, the model lag, the values forecast so far (with the forecast interval, the
 * degrees of freedom first and then a value and its variance a step), and whether the forecasts
 * are to be written out now. The data-parallel reducer also gets the variables of the data.
 */
public class TCMScoreSharedData implements ACSerializable {

	private int forecastedSteps = 0;
	private int lags = 0;
	private Map<FieldID, double[]> forecastedValues = new LinkedHashMap<FieldID, double[]>();
	private boolean forecastInterval = false;
	private boolean isOutput = false;
	private VarList varList = null;
	private MRJobType jobType = MRJobType.FORECAST;

	public TCMScoreSharedData() {
	}

	public TCMScoreSharedData(int forecastedSteps, int lags, Map<FieldID, double[]> forecastedValues,
			boolean forecastInterval, boolean isOutput) {
		this.forecastedSteps = forecastedSteps;
		this.lags = lags;
		this.forecastedValues = forecastedValues;
		this.forecastInterval = forecastInterval;
		this.isOutput = isOutput;
	}

	public int getForecastedSteps() {
		return forecastedSteps;
	}

	public int getLags() {
		return lags;
	}

	public Map<FieldID, double[]> getForecastedValues() {
		return forecastedValues;
	}

	/**
	 * @return the value forecast for the series at the step (from 0), NaN when none
	 */
	public double getValue(FieldID id, int step) {
		double[] v = forecastedValues.get(id);
		if (v == null) {
			return Double.NaN;
		}
		int i = forecastInterval ? 1 + 2 * step : step;
		return i < v.length ? v[i] : Double.NaN;
	}

	/**
	 * @return the variance of the value forecast at the step, 0 without the forecast interval
	 */
	public double getVariance(FieldID id, int step) {
		double[] v = forecastedValues.get(id);
		if (v == null || !forecastInterval) {
			return 0;
		}
		int i = 2 + 2 * step;
		return i < v.length ? v[i] : 0;
	}

	public boolean isForecastInterval() {
		return forecastInterval;
	}

	public boolean isOutput() {
		return isOutput;
	}

	/** @return the job the map tasks run with this data */
	public MRJobType getJobType() {
		return jobType;
	}

	public void setJobType(MRJobType jobType) {
		this.jobType = jobType;
	}

	public VarList getVarList() {
		return varList;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(forecastedSteps);
		out.writeInt(lags);
		out.writeBoolean(forecastInterval);
		out.writeBoolean(isOutput);
		ACSerializationUtils.writeString(jobType.name(), out);
		out.writeInt(forecastedValues.size());
		for (Map.Entry<FieldID, double[]> e : forecastedValues.entrySet()) {
			ACSerializationUtils.writeString(e.getKey().toString(), out);
			out.writeBoolean(e.getValue() != null);
			if (e.getValue() != null) {
				ACSerializationUtils.writeDoubleArray(e.getValue(), out);
			}
		}
		ACSerializationUtils.writeObject(VarList.class, varList, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		forecastedSteps = in.readInt();
		lags = in.readInt();
		forecastInterval = in.readBoolean();
		isOutput = in.readBoolean();
		jobType = MRJobType.valueOf(ACSerializationUtils.readString(in));
		int n = in.readInt();
		forecastedValues = new LinkedHashMap<FieldID, double[]>();
		for (int i = 0; i < n; i++) {
			FieldID id = new FieldID(ACSerializationUtils.readString(in));
			forecastedValues.put(id, in.readBoolean() ? ACSerializationUtils.readDoubleArray(in) : null);
		}
		varList = ACSerializationUtils.readObject(VarList.class, in);
		return this;
	}
}
