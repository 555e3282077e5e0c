package com.qualara.utilities.config;

/**
 * The values Config falls back to when neither a scope nor the loaded configuration holds a key:
 * the JVM's system properties, e.g. -Daf.warn.messages.as.errors=true.
 */
public class ConfigDefaults {

	private ConfigDefaults() {
	}

	public static String getPropertyValue(String name) {
		return System.getProperty(name);
	}
}
