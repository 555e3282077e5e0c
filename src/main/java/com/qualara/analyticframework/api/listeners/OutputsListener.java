package com.qualara.analyticframework.api.listeners;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;

/**
 * Receives the outputs of a stream that were built asynchronously.
 */
public interface OutputsListener {

	void onOutputs(IdMapping<ComponentOutput> outputs);
}
