package com.qualara.ac.ppm.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the PPM engine: the variable indexes of the target, inputs, location and time
 * fields, and the order of the autoregressive model.
 */
public class PPMSettings {

	private int targetField = -1;
	private List<Integer> inputFieldList = new ArrayList<Integer>();
	private List<Integer> locationFieldList = new ArrayList<Integer>();
	private int timeField = -1;
	private int arLag = 1;

	public int getTargetField() {
		return targetField;
	}

	public void setTargetField(int targetField) {
		this.targetField = targetField;
	}

	public List<Integer> getInputFieldList() {
		return inputFieldList;
	}

	public List<Integer> getLocationFieldList() {
		return locationFieldList;
	}

	public int getTimeField() {
		return timeField;
	}

	public void setTimeField(int timeField) {
		this.timeField = timeField;
	}

	public int getArLag() {
		return arLag;
	}

	public void setArLag(int arLag) {
		this.arLag = arLag;
	}
}
