package com.qualara.ac.tree.chaid.base;

/**
 * Progress of a run made of a known number of steps.
 */
public class ProgressReport {

    private final float steps;
    private float done = 0;
    private float progress = -1;

    /**
     * @param steps the number of steps of the run
     */
    public ProgressReport(float steps) {
        this.steps = steps;
    }

    /**
     * Marks one more step as done.
     */
    public void updateProgress() {
        done = Math.min(steps, done + 1);
    }

    /**
     * Sets the progress, from 0 to 1, whatever the steps done.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * @return the progress, from 0 to 1
     */
    public float report() {
        if (progress >= 0) {
            return progress;
        }
        return steps > 0 ? done / steps : 0;
    }
}
