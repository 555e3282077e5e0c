package com.qualara.ac.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi bundle activator for the PPM component bundle.
 */
public class PPMComponentActivator extends ComponentActivator {

}
