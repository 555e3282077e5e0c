package com.qualara.utilities.classloading.dynamicclassloader;

import java.net.URL;
import java.util.List;

/**
 * A source of classes and resources, named by their path such as "a/b/C.class".
 */
public interface ResourceLoader {

	/**
	 * @return the URL of the first resource of the name, or null
	 */
	URL getResource(String name);

	/**
	 * @return the URLs of every resource of the name
	 */
	List<URL> getResources(String name);

	/**
	 * @return the first resource of the name with its content, or null
	 */
	Resource loadResource(String name);

	/**
	 * Frees what the loader holds.
	 */
	void release();
}
