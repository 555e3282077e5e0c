package com.qualara.ac.scoring.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Activation behaviour comes entirely from ComponentActivator; this subclass adds nothing of its
 * own.
 */
public class ScoringComponentActivator extends ComponentActivator {
    // no methods needed here
}
