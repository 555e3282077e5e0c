package com.qualara.analyticframework.api;

import com.qualara.analyticframework.directorapi.ExecutionDirector;

/**
 * Gives new instances of the deployed execution directors.
 */
public interface DirectorProvider {

	/**
	 * @return a new instance of the director, or null when none is deployed under these ids
	 */
	ExecutionDirector getDirector(String moduleId, String directorId);

	Iterable<ExecutionDirector> getDeployedDirectors();

	void refresh();
}
