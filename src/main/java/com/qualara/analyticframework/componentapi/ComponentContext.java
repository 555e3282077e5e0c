package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.Randomizer;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.temp.TempFileService;

/**
 * The services an execution gives to a component when it is initialized.
 */
public interface ComponentContext {

	ContainerService getContainerService();

	MessageService getMessageService();

	TempFileService getTempFileService();

	ApplicationInfo getApplicationInfo();

	StreamExecutorService getStreamExecutorService();

	ContextProperties getProperties();

	String resolvePath(String path);

	int getContextSeed();

	/**
	 * @return a randomizer for the given seed, combined with the context's own seed
	 */
	Randomizer getRandomizer(int seed);

	/**
	 * @return true when the component runs without data, e.g. to learn its outputs' data models
	 */
	boolean isNoDataMode();
}
