/*
 * Holds one loaded resource: its entry name, the code source it came from, the jar manifest and
 * its bytes. Equality and hashing use the name alone.
 */
package com.qualara.utilities.classloading.dynamicclassloader.loaders.impl;

import com.qualara.utilities.classloading.dynamicclassloader.Resource;

import java.net.URL;
import java.security.CodeSource;
import java.util.jar.Manifest;

public class ResourceEntity implements Resource {
	private String name;
	private CodeSource codeSource;
	private byte[] rawData;
	private Manifest manifest;

	/**
	 * Leaves the code source, manifest and data null, so getUrl cannot be used on an entity built
	 * this way.
	 */
	public ResourceEntity(String name) {
		this.name = name;
	}

	public ResourceEntity(String name, CodeSource codeSource, Manifest manifest, byte[] rawData) {
		this.name = name;
		this.codeSource = codeSource;
		this.manifest = manifest;
		this.rawData = rawData;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CodeSource getCodeSource() {
		return codeSource;
	}
	
	@Override
	public URL getUrl() {
		return codeSource.getLocation();
	}

	@Override
	public byte[] getRawData() {
		return rawData;
	}
	
	@Override
	public int hashCode() {
		// Equal names give equal hashes, which matches equals.
		return (name != null) ? name.hashCode() : -1;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two entities are equal when their names match; an entity without a name equals nothing,
		// not even itself.
		return (name != null && obj instanceof ResourceEntity) ? name.equals(((ResourceEntity)obj).name) : false;
	}
	
	@Override
	public String toString() {
		return new StringBuffer()
		.append(ResourceEntity.class)
		.append(": name = ").append(name)
		.append(": CodeSource = ").append(codeSource)
		.append('\n')
		.append("RawData = ")
		.append(rawData)
		.toString();
	}

	@Override
	public Manifest getManifest() {
		return manifest;
	}
}
