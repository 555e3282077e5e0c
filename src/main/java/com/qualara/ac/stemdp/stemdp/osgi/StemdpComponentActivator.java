/*
 * Takes all its behaviour from ComponentActivator and adds no members of its own.
 */
package com.qualara.ac.stemdp.stemdp.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class StemdpComponentActivator extends ComponentActivator {

}
