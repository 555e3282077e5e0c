package com.qualara.ac.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi bundle activator for the ReencodeField component bundle.
 */
public class ReencodeFieldComponentActivator extends ComponentActivator {

}
