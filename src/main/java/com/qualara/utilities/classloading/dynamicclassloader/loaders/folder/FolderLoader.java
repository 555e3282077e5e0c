/*
 * Looks up resources inside the .jar files that sit directly in one folder, giving URLs and loaded
 * bytes for class loading. The constructor opens every such jar at once and keeps it in the jar
 * list. Each lookup scans that list in listing order. The jars stay open until release closes them
 * all.
 */
package com.qualara.utilities.classloading.dynamicclassloader.loaders.folder;

import com.qualara.utilities.classloading.dynamicclassloader.Resource;
import com.qualara.utilities.classloading.dynamicclassloader.ResourceLoader;
import com.qualara.utilities.classloading.dynamicclassloader.loaders.impl.ResourceEntity;
import com.qualara.utilities.classloading.exception.LoadingException;
import com.qualara.utilities.io.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class FolderLoader implements ResourceLoader {
	private String folder;
	/**
	 * Filled by init and emptied by release; after release every lookup finds nothing.
	 */
	private List<JarFile> jars;

	public FolderLoader(String folder) {
		jars = new ArrayList<JarFile>(); 
		this.folder = folder;
		init();
	}

	private void init() {
		// jar files list
		File f = new File(folder);
		// A path that is missing or is not a directory leaves the list empty, so lookups return
		// null or an empty list instead of failing.
		if (f.isDirectory()) {
			File[] childs = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathName) {
					// Only regular files whose names end in .jar are taken, and subfolders are not
					// searched.
					return pathName.isFile() && pathName.getName().endsWith(".jar");
				}
			});
			for (File file : childs) {
				try {
					jars.add(new JarFile(file));
				} catch (IOException e) {
					// Closes the jars opened before the failure, so a half-built loader keeps no
					// files open.
					release();
					throw new LoadingException(e);
				}
			}
		}
	}
	
	public String getFolder() {
		return folder;
	}

	@Override
	public URL getResource(String name) {
		try {
			for (JarFile jar : jars) {
				JarEntry entry = jar.getJarEntry(name);
				if (entry != null) {
					// The first jar in listing order that has the entry wins, and File.listFiles
					// gives no fixed order.
					return entryUrl(jar, name);
				}
			}
		} catch (MalformedURLException e) {
			throw new LoadingException(e);
		}
		return null;
	}

	@Override
	public List<URL> getResources(String name) {
		List<URL> resources = new ArrayList<>();
		try {
			for (JarFile jar : jars) {
				JarEntry entry = jar.getJarEntry(name);
				if (entry != null) {
					resources.add(entryUrl(jar, name));
				}
			}
		} catch (MalformedURLException e) {
			throw new LoadingException(e);
		}
		return resources;
	}

	@Override
	public Resource loadResource(String name) {
		for (JarFile jar : jars) {
			JarEntry entry = jar.getJarEntry(name);
			if (entry != null) {
				try {
					URL url = entryUrl(jar, name);
					Manifest manifest = jar.getManifest();
					// Reads the whole entry into memory; any failure here, including a read error,
					// is rethrown as LoadingException.
					byte[] raw = IOUtils.toRawBytes(jar.getInputStream(entry));
					return new ResourceEntity(entry.getName(), new CodeSource(url, entry.getCertificates()), manifest, raw);
				} catch (Exception e) {
					throw new LoadingException(e);
				}
			}
		}
		return null;
	}

	/**
	 * The jar's file URI keeps a relative folder and special characters, such as spaces, right.
	 */
	private static URL entryUrl(JarFile jar, String name) throws MalformedURLException {
		// For jar lib/a.jar and name x/Y.class this gives jar:file:/<absolute
		// path>/lib/a.jar!/x/Y.class.
		return new URL("jar:" + new File(jar.getName()).toURI() + "!/" + name);
	}

	@Override
	public void release() {
		IOUtils.close(jars.toArray(new JarFile[0]));
		jars.clear();
	}
}
