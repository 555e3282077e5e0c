package com.qualara.utilities.container;

import java.io.InputStream;

/**
 * A named entry of a container, with its metadata.
 */
public class Entry {
	private final String name;
	private final ContainerMetaData metaData;

	public Entry(String name, ContainerMetaData metaData) {
		this.name = name;
		this.metaData = metaData;
	}

	public String getName() {
		return name;
	}

	public ContainerMetaData getMetaData() {
		return metaData;
	}

	/**
	 * An entry read from a container, giving its data.
	 */
	public static abstract class ReadEntry extends Entry {

		public ReadEntry(String name, ContainerMetaData metaData) {
			super(name, metaData);
		}

		public abstract InputStream getData();
	}
}
