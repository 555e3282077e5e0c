package com.qualara.analyticframework.api.listeners;

/**
 * Hears that an execution has completed.
 */
public interface CompletionListener extends ExecutionListener {

	void onComplete();
}
