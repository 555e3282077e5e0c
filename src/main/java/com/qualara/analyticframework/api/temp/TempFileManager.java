package com.qualara.analyticframework.api.temp;

/**
 * Gives each component or director its temp file service.
 */
public interface TempFileManager {

	TempFileService getTempFileService(String moduleId, String entityId);
}
