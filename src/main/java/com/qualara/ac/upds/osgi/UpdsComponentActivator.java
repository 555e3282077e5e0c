/*
 * Declares only an empty public constructor, so all its behaviour is inherited from the
 * framework's ComponentActivator.
 */
package com.qualara.ac.upds.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class UpdsComponentActivator extends ComponentActivator {
    /**
     * Constructor.
     */
    public UpdsComponentActivator() {
    }
}
