package com.qualara.analyticframework.api.listeners;

/**
 * Listener of the progress of an execution.
 */
public interface ProgressListener extends ExecutionListener {
}
