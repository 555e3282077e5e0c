package com.qualara.ac.emmeans.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Component activator for Estimated Marginal Means.
 *
 */
public class EmmeansComponentActivator extends ComponentActivator {
}
