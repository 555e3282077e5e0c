package com.qualara.ac.tsc.model;

import com.qualara.ac.acmath.optimizer.common.ConverCrit;

/**
 * The status of an iterative computation: why it stopped, and the number of iterations done.
 */
public class CompStatus {

	private ConverCrit reason;
	private int iterations;

	public ConverCrit getReason() {
		return reason;
	}

	public void setReason(ConverCrit reason) {
		this.reason = reason;
	}

	public int getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}
}
