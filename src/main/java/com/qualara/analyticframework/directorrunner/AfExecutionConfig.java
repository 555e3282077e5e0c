package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ComponentProvider;
import com.qualara.analyticframework.api.DirectorProvider;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.utilities.config.Config;

/**
 * Configuration of the streams that run for a director: components and directors come from the
 * jars of the folder set by component.framework.bin.path (the working folder by default), or from
 * the given provider, and temp data goes to component.framework.temp.path (the JVM's temp folder
 * by default).
 */
public class AfExecutionConfig implements ExecutionConfig {

	private static final String COMPONENT_FRAMEWORK_BIN_PATH = "component.framework.bin.path";
	private static final String COMPONENT_FRAMEWORK_TEMP_PATH = "component.framework.temp.path";

	private static PluginProvider folderProvider;

	private final PluginProvider provider;

	public AfExecutionConfig() {
		this(folderProvider());
	}

	public AfExecutionConfig(PluginProvider provider) {
		this.provider = provider;
	}

	/**
	 * The providers of the loader share what they registered, so one provider serves every config.
	 */
	private static synchronized PluginProvider folderProvider() {
		if (folderProvider == null) {
			folderProvider = new JarComponentProvider(Config.getString(COMPONENT_FRAMEWORK_BIN_PATH, "."));
		}
		return folderProvider;
	}

	@Override
	public ComponentProvider getComponentProvider() {
		return provider;
	}

	@Override
	public DirectorProvider getDirectorProvider() {
		return provider;
	}

	@Override
	public String getTempLocation() {
		return Config.getString(COMPONENT_FRAMEWORK_TEMP_PATH, System.getProperty("java.io.tmpdir"));
	}
}
