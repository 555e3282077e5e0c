package com.qualara.utilities.io;

import java.io.InputStream;

/**
 * An object that can give its binary form as a stream.
 */
public interface AsBinary {
	InputStream asBinary();
}
