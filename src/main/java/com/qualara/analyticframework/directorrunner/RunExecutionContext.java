/*
 * Supplies a fixed local execution context: a per-instance synthetic ID, paths passed through
 * unchanged, a zero seed, properties filled from the global Config, and a listener that routes
 * messages into log4j. Callers read it only through the ExecutionContext methods, and the only
 * state set up front is the optional task ID.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.utilities.config.Config;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class RunExecutionContext extends ExecutionContext {

	private static Logger log = Logger.getLogger(RunExecutionContext.class);
	/**
	 * Shared by all instances. Each construction takes the next value, so the first context gets
	 * suffix 0 and the second gets 1, with no repeats across threads.
	 */
	private static AtomicInteger incrementalExecutionId = new AtomicInteger(0);
	private String executionId = "syntheticExecutionId_"
			+ String.valueOf(incrementalExecutionId.getAndIncrement());

	private static final String COMPONENT_FRAMEWORK_MAX_CACHE = "component.framework.max.cache";
	private static final String COMPONENT_FRAMEWORK_MAX_THREADS = "component.framework.max.threads";
	private static final String COMPONENT_FRAMEWORK_TEMP_PATH = "component.framework.temp.path";
	private static final String COMPONENT_FRAMEWORK_BIN_PATH = "component.framework.bin.path";
	private static final String AF_IO_CACHE_SIZE = "af.io.cache.size";
	private static final String TASK_ID = "task.id";

	/**
	 * Holds the task ID from the int constructor plus the Config-derived entries that
	 * getProperties adds. The same object is returned and updated on every call.
	 */
	protected ContextProperties props = new ContextProperties();

	public RunExecutionContext() {
	}

	public RunExecutionContext(int taskId) {
		props.put(TASK_ID, String.valueOf(taskId));

	}

	@Override
	public String getExecutionId() {
		return executionId;
	}

	@Override
	public String resolvePath(String path) {
		return path;
	}

	@Override
	public int getContextSeed() {
		return 0;
	}

	@Override
	public ContextProperties getProperties() {
		
		// Re-reads each setting from Config on every call and overwrites the previous entry, so
		// Config changes appear in the next returned map while task.id stays untouched.
		props.put(COMPONENT_FRAMEWORK_BIN_PATH, Config
				.getString(COMPONENT_FRAMEWORK_BIN_PATH));
		props.put(COMPONENT_FRAMEWORK_TEMP_PATH, Config
				.getString(COMPONENT_FRAMEWORK_TEMP_PATH));
		props.put(COMPONENT_FRAMEWORK_MAX_THREADS, Config
				.getInt(COMPONENT_FRAMEWORK_MAX_THREADS));

		props.put(COMPONENT_FRAMEWORK_MAX_CACHE,
				Config.getInt(COMPONENT_FRAMEWORK_MAX_CACHE));
		
		props.put(AF_IO_CACHE_SIZE, Config.getInt(AF_IO_CACHE_SIZE));



		return props;
	}

	@Override
	public ExecutionListener getExecutionListener() {
		// Only TRACE, INFO and WARN messages are logged, each at the matching log4j level and in
		// the default locale. Any other type falls to default and is dropped.
		return new MessageListener() {

			@Override
			public void onMessage(String moduleId, String entityId,
					Message message) {
				switch (message.getMsgType()) {
				case TRACE:
					log.trace(message.getLocMsg().getLocalizedMessage(
							Locale.getDefault()));
					break;
				case INFO:
					log.info(message.getLocMsg().getLocalizedMessage(
							Locale.getDefault()));
					break;
				case WARN:
					log.warn(message.getLocMsg().getLocalizedMessage(
							Locale.getDefault()));
					break;
				default:
					break;
				}

			}
		};
	}

}
