package com.qualara.ac.tcm.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * TCM component activator.
 */
public class TCMComponentActivator extends ComponentActivator {

}
