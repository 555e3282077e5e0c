/*
 * Holds the name, version and description of the application that wrote a model; the no-argument
 * constructor leaves all three null, and there are no setters.
 */
package com.qualara.ac.acpmml.common;

/**
 * The PMML Header: the application that wrote the model.
 */
public class Header {
	private String appName;
	private String appVersion;
	private String description;

	public Header() {
	}

	public Header(String appName, String appVersion, String description) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.description = description;
	}

	public String getAppName() { return appName; }
	public String getAppVersion() { return appVersion; }
	public String getDescription() { return description; }
}
