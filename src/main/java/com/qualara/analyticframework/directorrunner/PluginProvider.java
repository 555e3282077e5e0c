package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ComponentProvider;
import com.qualara.analyticframework.api.DirectorProvider;

/**
 * Gives the deployed components and directors that a director run loads by id.
 */
public interface PluginProvider extends ComponentProvider, DirectorProvider {
}
