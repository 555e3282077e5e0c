package com.qualara.ac.paramdistfit.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * 
 * Component activator
 *
 */
public class PDFComponentActivator extends ComponentActivator {
}
