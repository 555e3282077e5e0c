package com.qualara.utilities.config;

import java.util.Properties;

/**
 * Holder of the configuration overrides in scope for the current thread and the threads it
 * starts; Config looks them up before the loaded configuration.
 */
public class ConfigScope {
	public static final ConfigScope REF = new ConfigScope();

	private final InheritableThreadLocal<Properties> value = new InheritableThreadLocal<Properties>();

	/**
	 * @return the overrides in scope, or null when there are none
	 */
	public Properties getValue() {
		return value.get();
	}
}
