package com.qualara.ac.sdp.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * sdp component activator.
 */
public class SdpComponetActivator extends ComponentActivator {

}
