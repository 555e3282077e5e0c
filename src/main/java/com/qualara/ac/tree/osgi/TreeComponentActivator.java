package com.qualara.ac.tree.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class TreeComponentActivator extends ComponentActivator {

}
