package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ApplicationInfo;

/**
 * The application information given to directors that DirectorRunner runs.
 */
public class AFApplicationInfo implements ApplicationInfo {
}
