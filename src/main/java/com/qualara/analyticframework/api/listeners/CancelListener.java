package com.qualara.analyticframework.api.listeners;

/**
 * Hears that an execution was cancelled.
 */
public interface CancelListener extends ExecutionListener {

	void onCancel();
}
