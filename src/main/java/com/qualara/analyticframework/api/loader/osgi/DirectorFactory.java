/*
 * Holds a class loader and a director class name, builds one director in the constructor to answer
 * id queries through its descriptor, and creates a new director on every newInstance call.
 */
package com.qualara.analyticframework.api.loader.osgi;

import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.utilities.classloading.ClassLoadingUtils;

public class DirectorFactory {
	
	private ExecutionDirector director;
	private ClassLoader classLoader;
	private String directorClassName;
	
	public DirectorFactory(ClassLoader classLoader, String directorClassName) {
		this.classLoader = classLoader;
		this.directorClassName = directorClassName;
		this.director = newInstance();
	}
	
	public ExecutionDirector newInstance() {
		return ClassLoadingUtils.makeInstance(ExecutionDirector.class, this.classLoader, this.directorClassName);
	}

	public String getModuleId() {
		return this.getComponentDescriptor().getModuleId();
	}

	public String getDirectorId() {
		return this.getComponentDescriptor().getDirectorId();
	}
	
	/**
	 * Despite its name, this returns the cached director's DirectorDescriptor, which supplies both
	 * ids above.
	 */
	public DirectorDescriptor getComponentDescriptor() {
		return director.getDescriptor();
	}
}
