package com.qualara.analyticframework.api.container;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.container.zip.ZipWriteContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Gives each component of an execution a service that builds its containers as zip files under a
 * folder of its own in the temp location; release closes those still open.
 */
public class ContainerManager {

	private static final Logger log = Logger.getLogger(ContainerManager.class);

	private final String location;
	private final List<WritableContainer> built = new ArrayList<WritableContainer>();

	public ContainerManager(String location) {
		this.location = location;
	}

	public ContainerService getContainerService(final ComponentId component) {
		final File folder = new File(new File(location, component.getModuleId()), component.getComponentId());
		return new ContainerService() {
			@Override
			public WritableContainer buildContainer(String name, MetaData metaData) {
				folder.mkdirs();
				String path = new File(folder, UUID.randomUUID().toString()).getPath();
				log.debug("Building container " + name + " at " + path);
				WritableContainer c = new ZipWriteContainer(name, path, metaData);
				synchronized (built) {
					built.add(c);
				}
				return c;
			}
		};
	}

	public void release() {
		synchronized (built) {
			for (WritableContainer c : built) {
				if (c.isOpen()) {
					c.close();
				}
			}
			built.clear();
		}
	}
}
