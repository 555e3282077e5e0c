package com.qualara.analyticframework.api.temp;

import java.io.OutputStream;

/**
 * Write side of a temp file.
 */
public interface WritableTempFile {

	OutputStream open();

	ReadableTempFile asReadable();
}
