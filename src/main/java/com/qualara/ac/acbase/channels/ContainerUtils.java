package com.qualara.ac.acbase.channels;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for building containers, creating and reading their entries, and copying streams
 * into them.
 */
public class ContainerUtils {

    /**
     * Create an output container
     * @param containerService the container service to create the output container
     * @param name container name
     * @param entryName entry name
     * @param mimeType MIME type
     * @return an output container
     */
    public static Tuple2<WritableContainer,OutputStream> createOutputContainer( ContainerService containerService, String name, String entryName, MimeType mimeType ) {
        // The same "mime-type" metadata is attached to both the container and its single entry.
        MetaData metaData = new MetaData( new Tuple2<String,String>( "mime-type", mimeType.getMimeType() ) );

        // The container must be opened before an entry can be created in it. The caller owns both
        // the container and the returned stream and should release them with closeContainer.
        WritableContainer writableContainer = containerService.buildContainer( name, metaData );
        writableContainer.open();
        // Unlike createContainerEntry, this stream is not buffered.
        OutputStream os = writableContainer.createEntry( new ContainerEntry( entryName, metaData ) );
        return new Tuple2<WritableContainer,OutputStream>( writableContainer, os );
    }

    /**
     * Create PMML output container for final output.
     * @param containerService the container service used for external container creation.
     * @return PMML output container
     */
    public static Tuple2<WritableContainer,OutputStream> createPMMLContainer( ContainerService containerService ) {
        // Thin preset: container "PMML" holding one entry "PMML.xml" with the PMML MIME type.
        return ContainerUtils.createOutputContainer( containerService, "PMML", "PMML.xml", MimeType.APPLICATION_VND_SPSS_PMML_XML );
    }

    /**
     * Create StatXML output container for final output.
     * @param containerService the container service used for external container creation
     * @return StatXML output container.
     */
    public static Tuple2<WritableContainer,OutputStream> createStatXMLContainer( ContainerService containerService ) {
        // Thin preset: container "StatXML" holding one entry "StatXML.xml" with the StatXML MIME
        // type.
        return ContainerUtils.createOutputContainer( containerService, "StatXML", "StatXML.xml", MimeType.APPLICATION_VND_SPSS_STAT_XML );
    }

    /**
     * Close an output container: first its entry stream, then the container itself.
     * @param outputContainer the output container
     */
    public static void closeContainer( Tuple2<WritableContainer,OutputStream> outputContainer ) {
        // The entry stream is closed before its container so that its data is flushed into the
        // container first. If the stream close fails, the container is still closed.
        try {
            try {
                outputContainer._2().close();
            } finally {
                outputContainer._1().close();
            }
        } catch ( IOException e ) {
            // An IOException from either close is rethrown unchecked as an XML export error.
            throw new ACException( e, ACMessages.XML_EXPORT_ERROR );
        }
    }

    /**
     * Create PMML metadata
     * @return PMML metadata
     */
    public static MetaData createPMMLMetaData() {
        return ContainerUtils.createMetaData( MimeType.APPLICATION_VND_SPSS_PMML_XML );
    }

    /**
     * Create StatXML metadata
     * @return StatXML metadata
     */
    public static MetaData createStatXMLMetaData() {
        return ContainerUtils.createMetaData( MimeType.APPLICATION_VND_SPSS_STAT_XML );
    }

    /**
     * Create metadata for specified type
     * @param mimeType MIME type
     * @return metadata
     */
    public static MetaData createMetaData( MimeType mimeType ) {
        // Builds the same single-pair metadata ("mime-type" to the type string) that
        // createOutputContainer uses.
        return new MetaData( new Tuple2<String,String>( "mime-type", mimeType.getMimeType() ) );
    }

    /**
     * Copy source inputstream to an output container entry
     * @param writableContainer the output container
     * @param is the source inputstream
     * @param os OutputStream opened from WritableContainer
     */
    public static void copyToContainer( WritableContainer writableContainer, InputStream is, OutputStream os ) {
        // 20 KB copy buffer. The loop stops on -1 (end of stream). It also stops on a 0-byte read.
        byte[] buffer = new byte[20480];
        int len = 0;
        try {
            try {
                while ( (len = is.read( buffer )) > 0 ) {
                    os.write( buffer, 0, len );
                }
            } finally {
                // Only the entry stream is closed here. The input stream and the container stay open
                // for the caller.
                IOUtils.close( os );
            }

        } catch ( IOException e ) {
            // The original IOException is not passed on; every copy failure surfaces as an unknown
            // error.
            throw new ACException( "error", ACMessages.UNKNOWN_ERROR );
        }

    }

    /**
     * Copy source inputstream to an output container entry
     * @param writableContainer
     * @param metaData
     * @param entryName
     * @param is the source inputstream
     */
    public static void copyToContainer( WritableContainer writableContainer, MetaData metaData, String entryName, InputStream is ) {
        // create a container entry
        OutputStream os = createContainerEntry( writableContainer, entryName, metaData );
        // The entry stream is created, filled and closed within this call, so the caller never
        // sees it.
        copyToContainer( writableContainer, is, os );
    }

    /**
     * Create an entry into a container
     * @param writableContainer
     * @param entryName
     * @param metaData
     * @return OutputStream
     */
    public static OutputStream createContainerEntry( WritableContainer writableContainer, String entryName, MetaData metaData ) {
        // The entry stream is buffered, so it must be closed or flushed for the tail of the data
        // to reach the container.
        return new BufferedOutputStream( writableContainer.createEntry( new ContainerEntry( entryName, metaData ) ) );
    }

    /**
     * Get an entry from a container
     * @param readableContainer
     * @param entryName
     * @return buffered stream of the entry data
     */
    public static InputStream getContainerEntry( ReadableContainer readableContainer, String entryName ) {
        // Fails if no entry with this name exists.
        return new BufferedInputStream( readableContainer.getEntry( entryName ).getData() );
    }
}
