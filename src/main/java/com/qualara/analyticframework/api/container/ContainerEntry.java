package com.qualara.analyticframework.api.container;

import com.qualara.analyticframework.api.container.zip.Utils;
import com.qualara.utilities.container.Entry;

/**
 * A named entry of a container with its metadata.
 */
public class ContainerEntry extends Entry {

	public ContainerEntry(String name, MetaData metaData) {
		super(name, metaData);
	}

	/**
	 * An entry with empty metadata.
	 */
	public ContainerEntry(String name) {
		this(name, new MetaData());
	}

	@Override
	public MetaData getMetaData() {
		return Utils.toMedaData(super.getMetaData());
	}
}
