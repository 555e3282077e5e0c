package com.qualara.ac.cluster.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Activator class for AC Cluster OSGi bundle <br/>
 * Implementation is simply forwarded to {@link ComponentActivator}
 */
public class ClusterComponentActivator extends ComponentActivator {

}
