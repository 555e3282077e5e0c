/*
 * Registers the acbase component, inheriting all behaviour from ComponentActivator.
 */
package com.qualara.ac.acbase.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class AcbaseComponetActivator extends ComponentActivator {

}
