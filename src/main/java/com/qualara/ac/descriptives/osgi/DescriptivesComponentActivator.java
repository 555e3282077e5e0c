/*
 * OSGi activator for the descriptives component, adding nothing to its superclass.
 */
package com.qualara.ac.descriptives.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class DescriptivesComponentActivator extends ComponentActivator {
}
