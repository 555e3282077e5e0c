/*
 * Supplies an OSGi activator that keeps the inherited ComponentActivator behaviour unchanged.
 */
package com.qualara.ac.smartreports.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class SRComponentActivator extends ComponentActivator {
}
