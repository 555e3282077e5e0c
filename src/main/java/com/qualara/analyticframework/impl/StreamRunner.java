package com.qualara.analyticframework.impl;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.listeners.CancelListener;
import com.qualara.analyticframework.api.listeners.CompletionListener;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

import org.apache.log4j.Logger;

/**
 * Runs a stream for its effects: pulls every record and container out of the outputs of the
 * stream's output nodes and asks their empty channels to do their work, so that every component on
 * the way does its work. The context's listener hears of the completion or the cancel.
 */
public class StreamRunner {

	private static final Logger log = Logger.getLogger(StreamRunner.class);

	private final ExecutionContext context;
	private volatile boolean cancelled = false;

	public StreamRunner(ExecutionContext context) {
		this.context = context;
	}

	public void apply(IdMapping<ComponentOutput> outputs) {
		cancelled = false;
		long records = 0, containers = 0;
		for (ComponentOutput output : outputs.getItems()) {
			Traversable<RecordChannel> channels = output.getRecordChannels();
			while (channels != null && !cancelled && channels.hasNext()) {
				RecordIterator it = channels.next().getRecordIterator();
				while (!cancelled && it.hasNext()) {
					it.next();
					records++;
				}
			}
			if (output.getContainerChannel() != null) {
				ContainerIterator it = output.getContainerChannel().getContainerIterator();
				while (!cancelled && it.hasNext()) {
					ReadableContainer c = it.next();
					if (c != null) {
						containers++;
					}
				}
			}
			if (output.getEmptyChannel() != null && !cancelled) {
				output.getEmptyChannel().execute();
			}
		}
		log.debug("Stream run read " + records + " record(s) and " + containers + " container(s)");
		ExecutionListener listener = context.getExecutionListener();
		if (!cancelled && listener instanceof CompletionListener) {
			((CompletionListener) listener).onComplete();
		}
	}

	/**
	 * Stops the run at the next record or container, and tells the listener.
	 */
	public void onCancel() {
		cancelled = true;
		ExecutionListener listener = context.getExecutionListener();
		if (listener instanceof CancelListener) {
			((CancelListener) listener).onCancel();
		}
	}
}
