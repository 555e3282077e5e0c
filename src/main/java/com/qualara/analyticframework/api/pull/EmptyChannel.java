package com.qualara.analyticframework.api.pull;

/**
 * Output of a component that produces neither records nor containers: a run of the stream
 * asks it to do its work.
 */
public interface EmptyChannel {

	void execute();
}
