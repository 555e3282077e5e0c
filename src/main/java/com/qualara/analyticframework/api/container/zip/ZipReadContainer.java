/*
 * Wraps a zip file read container, identified by a location, so that it satisfies the framework's
 * readable-container and locality interfaces. open and close rewrap any failure as an AFException
 * built from the cause's message. Entry lookups by name or MIME type convert the base entry's
 * metadata with Utils.toMedaData. They return an anonymous ContainerReadEntry that reads data from
 * the base entry on demand, or null when nothing matches. getLocation reports the base class's
 * file location.
 */
package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerLocality;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.container.Entry;
import com.qualara.utilities.container.ZipFileReadContainer;
import com.qualara.utilities.i18n.LocMsg;

import java.io.InputStream;

public class ZipReadContainer extends ZipFileReadContainer implements ReadableContainer, ContainerLocality
{
	/**
	 * @param location the origin of this container
	 */
	public ZipReadContainer(String location)
	{
		super(location);
	}

	/**
	 * @param location the origin of this container
	 * @param extraMetaData the metadata of external origin
	 */
	public ZipReadContainer(String location, MetaData extraMetaData)
	{
		// extraMetaData is handed to the base constructor, which decides how it combines with the
		// zip's own metadata.
		super(location, extraMetaData);
	}

	@Override
	public void open()
	{
		try {
			super.open();
		} catch (Exception e) {
			// The cause's message, possibly null, goes in as the message argument, and the full
			// exception is kept as the cause.
			throw new AFException(new LocMsg(Messages.AEQAF0012E, e.getMessage()), e);
		}
	}

	@Override
	public void close()
	{
		try {
			super.close();
		} catch (Exception e) {
			throw new AFException(new LocMsg(Messages.AEQAF0013E, e.getMessage()), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ReadableContainer#getEntry(java.lang.String)
	 */
	@Override
	public ContainerReadEntry getEntry(String key)
	{
        
		final Entry.ReadEntry entry = super.getContainerEntry(key);
		if (entry != null) {
			// Unlike the stream-based container there is no supplementMetaData hook here, so entry
			// metadata is only converted and never altered per entry name.
			return new ContainerReadEntry(entry.getName(), Utils.toMedaData(entry.getMetaData())) 
			{
				@Override
				public InputStream getData() {
					return entry.getData();
				}
			};
		}
		return null;
    }

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ReadableContainer#getMetaData()
	 */
	@Override
	public MetaData getMetaData() {
		// Container-level metadata comes from getContainerMetaData and is then converted to the
		// framework's MetaData type.
		return Utils.toMedaData(super.getContainerMetaData());
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ReadableContainer#getEntryByMimeType(java.lang.String)
	 */
	@Override
	public ContainerReadEntry getEntryByMimeType(String mimeType)
	{
		final Entry.ReadEntry entry = super.getContainerEntryByMimeType(mimeType);
		if (entry != null) {
			return new ContainerReadEntry(entry.getName(), Utils.toMedaData(entry.getMetaData())) 
			{
				@Override
				public InputStream getData() {
					return entry.getData();
				}
			};
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ContainerLocality#getLocation()
	 */
	@Override
	public String getLocation() {
		return getFileLocation();
	}

}
