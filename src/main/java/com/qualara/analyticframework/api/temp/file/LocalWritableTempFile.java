package com.qualara.analyticframework.api.temp.file;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.temp.ReadableTempFile;
import com.qualara.analyticframework.api.temp.WritableTempFile;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Write side of a temp file; asReadable hands the same path to a reader, so readers see whatever
 * the writer has flushed.
 */
public class LocalWritableTempFile implements WritableTempFile {

    // fields
    private File tempFile;

    // constructor
    public LocalWritableTempFile(File tempFile) {
        this.tempFile = tempFile;
    }

    // overrides WritableTempFile
    @Override
    public OutputStream open() {
        try {
            // FileOutputStream truncates, so each call to open discards any content already
            // written to the file.
            return new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            // the framework does not control this temp directory and we have
            // already created a file (it should have existed)
            // it's bad, and it's unlikely to be recoverable. Throw a contextful
            // runtime expcetion.
            throw new AFException(new LocMsg(Messages.TEMPFILE_NOTFOUND, tempFile.getAbsolutePath()), e);
        }
    }

    // overrides WritableTempFile
    @Override
    public ReadableTempFile asReadable() {
        // Only the File is shared, so the reader and this writer can both be used on the same
        // path.
        return new LocalReadableTempFile(tempFile);
    }
}
