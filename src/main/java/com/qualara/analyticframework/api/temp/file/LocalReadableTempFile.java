package com.qualara.analyticframework.api.temp.file;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.temp.ReadableTempFile;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Wraps an already created temp file for reading; each call to open returns a new stream starting
 * at the beginning of the file, and closing it is the caller's job.
 */
public class LocalReadableTempFile implements ReadableTempFile {

    // fields
    private File tempFile;

    // constructor
    public LocalReadableTempFile(File tempFile) {
        this.tempFile = tempFile;
    }

    // overrides
    @Override
    public InputStream open() {
        try {
            // A missing file here means it was removed after creation, so it surfaces as an
            // unchecked AFException naming the absolute path.
            return new FileInputStream(tempFile);
        } catch (FileNotFoundException e) {
            // the framework does not control this temp directory and we have
            // already created a file (it should have existed)
            // it's bad, and it's unlikely to be recoverable. Throw a contextful
            // runtime expcetion.
            throw new AFException(new LocMsg(Messages.TEMPFILE_NOTFOUND, tempFile.getAbsolutePath()), e);
        }
    }

}
