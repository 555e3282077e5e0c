package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.container.ContainerManager;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.temp.TempFileManager;
import com.qualara.analyticframework.api.temp.file.LocalTempFileManager;
import com.qualara.analyticframework.cache.CacheManager;

import java.io.File;

/**
 * The application's side of an execution: its id, settings, listener and path resolution, and the
 * managers of the data an execution keeps in its temp location.
 */
public abstract class ExecutionContext {

	/** property that holds the bytes a cached channel keeps in memory */
	public static final String AF_IO_CACHE_SIZE = "af.io.cache.size";

	/** bytes a cached channel keeps in memory when no size is set */
	public static final int DEFAULT_CACHE_SIZE = 1 << 20;

	public abstract String getExecutionId();

	public abstract String resolvePath(String path);

	public abstract int getContextSeed();

	public abstract ContextProperties getProperties();

	public abstract ExecutionListener getExecutionListener();

	/**
	 * @return a cache under the config's temp location, with the in-memory size from the
	 *         "af.io.cache.size" property
	 */
	public CacheManager getCacheManager(ExecutionConfig config) {
		ContextProperties props = getProperties();
		Integer size = props != null ? props.getInt(AF_IO_CACHE_SIZE) : null;
		return new CacheManager(new File(config.getTempLocation(), getExecutionId() + "-cache").getPath(),
				size != null ? size : DEFAULT_CACHE_SIZE);
	}

	public ContainerManager getContainerManager(String tempLocation) {
		return new ContainerManager(new File(tempLocation, getExecutionId() + "-containers").getPath());
	}

	public TempFileManager getTempFileManager(String tempLocation) {
		return new LocalTempFileManager(new File(tempLocation, getExecutionId() + "-temp").getPath());
	}
}
