/*
 * Plugs this module into the framework's OSGi loader through ComponentActivator, adding no
 * behaviour of its own.
 */
package com.qualara.ac.admm.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class AdmmComponetActivator extends ComponentActivator {

}
