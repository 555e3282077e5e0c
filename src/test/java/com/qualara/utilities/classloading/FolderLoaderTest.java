/*
 * Compiles small Supplier classes at test time, packs each into a jar whose manifest names the
 * class under AF-Component-Class, and loads them through a FolderLoader that serves a folder of
 * jars. The first test wraps the loader in a DynamicClassLoader and finds components with
 * ClassLoadingUtils. The second reads a manifest through a folder given as a relative path. Each
 * loader is released when its test is done.
 */
package com.qualara.utilities.classloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.qualara.utilities.classloading.dynamicclassloader.DynamicClassLoader;
import com.qualara.utilities.classloading.dynamicclassloader.loaders.folder.FolderLoader;
import com.qualara.utilities.io.IOUtils;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FolderLoaderTest {

	@TempDir
	Path dir;

	/** Compiles a Supplier class and puts it in a jar whose manifest names it as a component. */
	private void jar(Path folder, String cls, String text) throws Exception {
		// Sources and compiled classes live under the temporary directory, while the jar goes into
		// the folder given, which may lie elsewhere.
		Path src = dir.resolve("src").resolve(cls + ".java");
		Files.createDirectories(src.getParent());
		Files.write(src, ("package p; public class " + cls + " implements java.util.function.Supplier<String> {"
				+ " public String get() { return \"" + text + "\"; } }").getBytes(StandardCharsets.UTF_8));
		Path out = dir.resolve("out");
		// getSystemJavaCompiler needs a JDK; a non-zero return means the generated source did not
		// compile.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()));
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The attribute name must match the key that the test passes to loadClasses.
		mf.getMainAttributes().putValue("AF-Component-Class", "p." + cls);
		Files.createDirectories(folder);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve(cls + ".jar").toFile()), mf)) {
			jar.putNextEntry(new JarEntry("p/" + cls + ".class"));
			jar.write(Files.readAllBytes(out.resolve("p").resolve(cls + ".class")));
			jar.closeEntry();
		}
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void componentsLoadFromTheJarsOfAFolder() throws Exception {
		// A folder name containing a space checks that paths and URLs built from it still resolve.
		Path folder = dir.resolve("my plugins");
		jar(folder, "Hello", "hello");
		FolderLoader loader = new FolderLoader(folder.toString());
		// The test's own loader is the parent, so Supplier resolves to the interface the test
		// uses, while p.Hello must come from cl itself.
		ClassLoader cl = new DynamicClassLoader(loader, getClass().getClassLoader());

		Iterator<Supplier> found = ClassLoadingUtils.loadClasses("AF-Component-Class", Supplier.class, cl).iterator();
		Supplier hello = found.next();
		assertEquals("hello", hello.get());
		// The class must be defined by the dynamic loader, not by the parent.
		assertSame(cl, hello.getClass().getClassLoader());
		assertEquals(false, found.hasNext());
		// the resource URL of a class can be read back
		byte[] viaUrl = IOUtils.toRawBytes(cl.getResource("p/Hello.class").openStream());
		// The bytes read through the resource URL must match the loader's own raw data in length.
		assertEquals(loader.loadResource("p/Hello.class").getRawData().length, viaUrl.length);
		assertNull(ClassLoadingUtils.classOf("p.Missing", cl));
		loader.release();
	}

	@Test
	public void relativeFolderGivesReadableUrls() throws Exception {
		// A relative path under target, made unique with nanoTime; @TempDir gives an absolute
		// path, so it cannot cover this case.
		Path folder = Files.createDirectories(Path.of("target", "util-rel-" + System.nanoTime()));
		try {
			jar(folder, "Rel", "rel");
			FolderLoader loader = new FolderLoader(folder.toString());
			assertEquals("p.Rel", new Manifest(loader.getResource("META-INF/MANIFEST.MF").openStream())
					.getMainAttributes().getValue("AF-Component-Class"));
			loader.release();
		} finally {
			// The jar is deleted first because Files.delete refuses a directory that is not empty.
			Files.delete(folder.resolve("Rel.jar"));
			Files.delete(folder);
		}
	}
}
