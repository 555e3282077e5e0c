package com.qualara.analyticframework.api;

/**
 * Information about the application that runs an execution, handed to components and directors.
 */
public interface ApplicationInfo {
}
