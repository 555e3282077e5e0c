package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.stream.ExecutionStream;

/**
 * Builds executors for streams that a component or director runs itself.
 */
public interface StreamExecutorService {

	StreamExecutor build(ExecutionStream execution);
}
