package com.qualara.utilities.classloading.dynamicclassloader;

import java.net.URL;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Class loader over a {@link ResourceLoader}, such as a FolderLoader over a folder of jars. The
 * parent is asked first; classes it does not have are defined from the loader's resources, with
 * the resource's code source.
 */
public class DynamicClassLoader extends SecureClassLoader {
	private final ResourceLoader loader;

	public DynamicClassLoader(ResourceLoader loader, ClassLoader parent) {
		super(parent);
		this.loader = loader;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Resource res = loader.loadResource(name.replace('.', '/') + ".class");
		if (res == null) {
			throw new ClassNotFoundException(name);
		}
		byte[] data = res.getRawData();
		return defineClass(name, data, 0, data.length, res.getCodeSource());
	}

	@Override
	protected URL findResource(String name) {
		return loader.getResource(name);
	}

	@Override
	protected Enumeration<URL> findResources(String name) {
		return Collections.enumeration(loader.getResources(name));
	}
}
