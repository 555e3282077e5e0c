package com.qualara.analyticframework.api.container;

import java.io.InputStream;

/**
 * An entry read from a container; getData opens its content.
 */
public abstract class ContainerReadEntry extends ContainerEntry {

	public ContainerReadEntry(String name, MetaData metaData) {
		super(name, metaData);
	}

	public abstract InputStream getData();
}
