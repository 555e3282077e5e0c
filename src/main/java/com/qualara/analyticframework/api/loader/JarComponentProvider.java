package com.qualara.analyticframework.api.loader;

import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.utilities.classloading.ClassLoadingUtils;
import com.qualara.utilities.classloading.dynamicclassloader.DynamicClassLoader;
import com.qualara.utilities.classloading.dynamicclassloader.loaders.folder.FolderLoader;

/**
 * Loads the components and directors of the jars in a folder: each jar names its classes in the
 * "AF-Component-Class" and "AF-Director-Class" headers of its manifest, comma-separated. The jars
 * are read again whenever an id is not found, so jars added later are found too.
 */
public class JarComponentProvider extends ProviderBase {

	public static final String COMPONENT_HEADER = "AF-Component-Class";
	public static final String DIRECTOR_HEADER = "AF-Director-Class";

	private final String folder;
	private final ClassLoader parent;

	public JarComponentProvider(String folder) {
		this(folder, JarComponentProvider.class.getClassLoader());
	}

	/**
	 * @param folder the folder of the jars
	 * @param parent the class loader that the jars' classes are loaded beside, which gives the
	 *        framework's classes
	 */
	public JarComponentProvider(String folder, ClassLoader parent) {
		this.folder = folder;
		this.parent = parent;
		refresh();
	}

	private ClassLoader newClassLoader() {
		return new DynamicClassLoader(new FolderLoader(folder), parent);
	}

	@Override
	protected void tryLoadComponents(String moduleId) {
		for (AnalyticComponent c : ClassLoadingUtils.loadClasses(COMPONENT_HEADER, AnalyticComponent.class, newClassLoader())) {
			log.debug("Found component " + c.getDescriptor().getModuleId() + ":" + c.getDescriptor().getComponentId());
			addComponent(c);
		}
	}

	@Override
	protected void tryLoadDirectors(String moduleId) {
		for (ExecutionDirector d : ClassLoadingUtils.loadClasses(DIRECTOR_HEADER, ExecutionDirector.class, newClassLoader())) {
			log.debug("Found director " + d.getDescriptor().getModuleId() + ":" + d.getDescriptor().getDirectorId());
			addDirector(d);
		}
	}

	/**
	 * Reads the jars of the folder again.
	 */
	@Override
	public void refresh() {
		tryLoadComponents(null);
		tryLoadDirectors(null);
	}
}
