package com.qualara.analyticframework.api;

/**
 * What an execution is configured with: where its components and directors come from, and where
 * it keeps its temp data.
 */
public interface ExecutionConfig {

	ComponentProvider getComponentProvider();

	DirectorProvider getDirectorProvider();

	String getTempLocation();
}
