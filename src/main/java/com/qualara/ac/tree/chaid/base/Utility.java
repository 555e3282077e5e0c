package com.qualara.ac.tree.chaid.base;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the CHAID component, director, mapper and reducer.
 */
public class Utility {

    /**
     * Logs an error of the named method and hands it on to the framework, which reports it.
     */
    public static void reportErrorToAF(ACException e, String method, Logger log) {
        log.error(method + "(): " + e, e);
        throw e;
    }

    /**
     * Throws when the run has been canceled.
     */
    public static void checkCancel(CancelInfo cancelInfo) {
        if (cancelInfo != null && cancelInfo.isCanceled()) {
            throw new ACException("canceled", ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Creates an output container of the given name, with one entry "name.xml".
     */
    public static Tuple2<WritableContainer, OutputStream> createOutputContainer(ContainerService containerService,
            String name, MimeType mimeType) {
        return ContainerUtils.createOutputContainer(containerService, name, name + ".xml", mimeType);
    }

    /**
     * Reads an object serialized into the record.
     */
    public static <T extends ACSerializable> T readObject(Class<T> clazz, Record record, Logger log) {
        if (log.isDebugEnabled()) {
            log.debug("read " + clazz.getSimpleName());
        }
        return ACSerializationUtils.readObject(clazz, record);
    }
}
