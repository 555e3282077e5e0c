package com.qualara.utilities.control;

/**
 * Something that reports how far its work has come.
 */
public interface Progressable {
	/**
	 * @return the progress of the work
	 */
	float getProgress();
}
