package com.qualara.ac.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi bundle activator for the stp component bundle.
 */
public class StpComponentActivator extends ComponentActivator {
}
