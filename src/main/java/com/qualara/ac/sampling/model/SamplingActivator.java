package com.qualara.ac.sampling.model;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Activator for the sampling component.
 * 
 */
public class SamplingActivator extends ComponentActivator {

}
