/*
 * Holds the settings of the target-series forecast. They are filled from the data preparation
 * output and the user parameters, then read by the forecast mapper and the output record iterator.
 */
package com.qualara.ac.tcm.ar.parameter;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the TCM forecast of target series (the AR calculator).
 */
public class ARSetting {

	private List<String> dimFieldList = new ArrayList<String>();
	private String metricField = null;
	private String valueField = null;
	/**
	 * Null until set, and valueFieldIndex stays -1 until set. Code that reads records needs both,
	 * so set them before the settings are used.
	 */
	private int[] dimMetricFieldIndex = null;
	private int valueFieldIndex = -1;
	/**
	 * When true, dimension and metric values are handled as integer codes instead of being decoded
	 * through the variables' encoders.
	 */
	private boolean dataEncoded = false;
	private int maxLag = 0;
	/**
	 * Defaults to one step. The parameter reader rejects values below 1, and the mapper adds this
	 * many time points past the end of the data.
	 */
	private int forecastSpan = 1;
	/**
	 * Defaults to true, so the original series are written unless the parameter turns this off.
	 */
	private boolean outOriginalVal = true;
	/** the metrics whose series are written, null for all */
	private List<String> metricValueList = null;
	/**
	 * Empty until set. The parameter reader always sets it to a list with at least one target.
	 */
	private List<FieldID> targetList = new ArrayList<FieldID>();
	/**
	 * Null when no message service was given to the parameter reader.
	 */
	private ACMessageService messageService = null;

	public List<String> getDimFieldList() {
		return dimFieldList;
	}

	public void setDimFieldList(List<String> dimFieldList) {
		this.dimFieldList = dimFieldList;
	}

	public String getMetricField() {
		return metricField;
	}

	public void setMetricField(String metricField) {
		this.metricField = metricField;
	}

	public String getValueField() {
		return valueField;
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
	}

	/** @return the record fields of the dimensions, then of the metric */
	public int[] getDimMetricFieldIndex() {
		return dimMetricFieldIndex;
	}

	public void setDimMetricFieldIndex(int[] dimMetricFieldIndex) {
		this.dimMetricFieldIndex = dimMetricFieldIndex;
	}

	public int getValueFieldIndex() {
		return valueFieldIndex;
	}

	public void setValueFieldIndex(int valueFieldIndex) {
		this.valueFieldIndex = valueFieldIndex;
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
	}

	public int getMaxLag() {
		return maxLag;
	}

	public void setMaxLag(int maxLag) {
		this.maxLag = maxLag;
	}

	public int getForecastSpan() {
		return forecastSpan;
	}

	public void setForecastSpan(int forecastSpan) {
		this.forecastSpan = forecastSpan;
	}

	/** @return whether the original series are written beside the predicted ones */
	public boolean isOutOriginalVal() {
		return outOriginalVal;
	}

	public void setOutOriginalVal(boolean outOriginalVal) {
		this.outOriginalVal = outOriginalVal;
	}

	public List<String> getMetricValueList() {
		return metricValueList;
	}

	public void setMetricValueList(List<String> metricValueList) {
		this.metricValueList = metricValueList;
	}

	/** @return the targets to forecast */
	public List<FieldID> getTargetList() {
		return targetList;
	}

	public void setTargetList(List<FieldID> targetList) {
		this.targetList = targetList;
	}

	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}
}
