package com.qualara.analyticframework.api.temp;

/**
 * Creates temp files for a component or director.
 */
public interface TempFileService {

	WritableTempFile createFile();
}
