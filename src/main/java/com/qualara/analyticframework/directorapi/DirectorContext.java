/*
 * Gives a director a smaller set of services than ComponentContext gives a component: the same
 * container, message, temp-file, application-info, stream-executor and path services, but no
 * properties, seeds, randomizers or no-data mode.
 */
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.temp.TempFileService;

/**
 * The services a director is given when it is initialized.
 */
public interface DirectorContext {

	ContainerService getContainerService();

	MessageService getMessageService();

	ApplicationInfo getApplicationInfo();

	TempFileService getTempFileService();

	String resolvePath(String path);

	StreamExecutorService getStreamExecutorService();
}
