package com.qualara.ac.parallelmodeltests.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * 
 * OSGi bundle activator for the modelEffectTest components bundle.
 *
 */

public class AcregresComponentActivator extends ComponentActivator {

}
