package com.qualara.analyticframework.api.temp.file;

import com.qualara.analyticframework.api.temp.TempFileManager;
import com.qualara.analyticframework.api.temp.TempFileService;

import java.io.File;

/**
 * Temp files on the local file system, in a folder per module and entity id under the location.
 */
public class LocalTempFileManager implements TempFileManager {

	private final String location;

	public LocalTempFileManager(String location) {
		this.location = location;
	}

	@Override
	public TempFileService getTempFileService(String moduleId, String entityId) {
		return new LocalTempFileService(new File(new File(location, moduleId), entityId).getPath());
	}
}
