package com.qualara.utilities.classloading.dynamicclassloader;

import java.net.URL;
import java.security.CodeSource;
import java.util.jar.Manifest;

/**
 * A loaded resource, such as a class file: its bytes, where it came from, and the manifest of its
 * jar.
 */
public interface Resource {
	String getName();

	CodeSource getCodeSource();

	URL getUrl();

	byte[] getRawData();

	Manifest getManifest();
}
