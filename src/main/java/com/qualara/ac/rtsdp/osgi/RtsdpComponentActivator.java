package com.qualara.ac.rtsdp.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi default component activator
 */
public class RtsdpComponentActivator extends ComponentActivator
{
}
