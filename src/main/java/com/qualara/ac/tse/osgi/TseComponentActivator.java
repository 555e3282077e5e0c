/*
 * Adds nothing to ComponentActivator; all activation behaviour is inherited from it.
 */
package com.qualara.ac.tse.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class TseComponentActivator extends ComponentActivator {
}
