package com.qualara.analyticframework.api.listeners;

/**
 * Hears of the error that ended an execution.
 */
public interface ErrorListener extends ExecutionListener {

	void onError(Throwable error);
}
