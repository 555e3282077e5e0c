package com.qualara.ac.smartreports.base;

/**
 * Holds the progress, from 0 to 1, that the mapper and reducer of a smart reports run report.
 */
public class ProgressListener {

	private volatile float progress = 0f;

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
}
