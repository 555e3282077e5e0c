package com.qualara.analyticframework.api.temp.file;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.api.temp.WritableTempFile;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.io.File;
import java.io.IOException;

/**
 * Factory to create temporary files with java. Requires a location in which to
 * create temporary files.
 */
public class LocalTempFileService implements TempFileService {

    // fields
    private String location;

    // constructor
    public LocalTempFileService(String tempLocation) {
        // The path is only stored; the directory is not checked or created until createFile runs.
        this.location = tempLocation;
    }

    // overrides TempFileService
    @Override
    public WritableTempFile createFile() {
        try {
            File fileLocation = new File(location);
            // The result of mkdirs is ignored, since it also reports false when the directory
            // already exists; a real failure shows up as an IOException from createTempFile below.
            fileLocation.mkdirs();
            // The ".af" prefix with a null suffix gives names like ".af123.tmp" inside the
            // configured location. The file is created empty, so open and asReadable can rely on
            // it existing.
            File tempFile = File.createTempFile(".af", null, fileLocation);
            return new LocalWritableTempFile(tempFile);
        } catch (IOException e) {
            // in this case, a child of IOException was thrown because the temp file lcoation is not ours
            // to manage. Create a context error message. It's unlikely that this is recoverable.
            throw new AFException(new LocMsg(Messages.TEMPFILE_CREATE_ERROR, location), e);
        }
    }

}
