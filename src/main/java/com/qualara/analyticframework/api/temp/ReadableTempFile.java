package com.qualara.analyticframework.api.temp;

import java.io.InputStream;

/**
 * Read side of a temp file.
 */
public interface ReadableTempFile {

	InputStream open();
}
