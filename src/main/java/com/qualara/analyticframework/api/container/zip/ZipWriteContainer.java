/*
 * Adapts a zip file write container to the framework's writable-container and locality interfaces.
 * open, createEntry and close each delegate to the base class and rewrap any failure as an
 * AFException with a localized message. asReadableContainer turns the written zip into a
 * ZipReadContainer over the same file location, carrying the container metadata, so the output can
 * be read back through the framework interface.
 */
package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerLocality;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.container.ZipFileReadContainer;
import com.qualara.utilities.container.ZipFileWriteContainer;
import com.qualara.utilities.i18n.LocMsg;

import java.io.OutputStream;

public class ZipWriteContainer extends ZipFileWriteContainer implements WritableContainer, ContainerLocality
{

	public ZipWriteContainer(String name, String location, MetaData metaData) {
		super(name, location, metaData);
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.WritableContainer#open()
	 */
	@Override
	public void open()
	{
		try {
			super.open();
		} catch (Exception e) {
			throw new AFException(new LocMsg(Messages.AEQAF0012E, e.getMessage()), e);
		}
	}

	
	/**
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.WritableContainer#createEntry(com.qualara.analyticframework.api.container.ContainerEntry)
	 */
	@Override
	public OutputStream createEntry(ContainerEntry entry)
	{
		try {
			return super.createContainerEntry(entry);
		} catch (Exception e) {
			// A null entry still yields a message: the name argument falls back to an empty
			// string, so building the error cannot itself throw a NullPointerException.
			throw new AFException(new LocMsg(Messages.AEQAF0016E, entry == null ? "" : entry.getName()), e); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.WritableContainer#close()
	 */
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
	 * @see com.qualara.analyticframework.api.container.WritableContainer#asReadableContainer()
	 */
	@Override
	public ReadableContainer asReadableContainer()
	{
		ZipFileReadContainer readable = super.asReadable();
		// The readable view is rebuilt from the base's file location and converted metadata. That
		// metadata is passed as extraMetaData to the two-argument ZipReadContainer constructor.
		// This method does not call open on the new container.
		return new ZipReadContainer (readable.getFileLocation(), Utils.toMedaData(readable.getContainerMetaData()));
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ContainerLocality#getLocation()
	 */
	@Override
	public String getLocation() {
		return getFileLocation();
	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.WritableContainer#isOpen()
	 */
	@Override
	public boolean isOpen() {
		// Forwards to the inherited state check to fulfil WritableContainer#isOpen.
		return super.isOpen();
	}

}
