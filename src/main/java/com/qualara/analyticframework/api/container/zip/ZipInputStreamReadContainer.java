/*
 * Presents a zip read from a plain input stream through the framework's readable-container
 * interface. Lookups by entry name or MIME type go to the inherited stream container. A hit is
 * wrapped in an anonymous ContainerReadEntry whose metadata passes through Utils.toMedaData and
 * then supplementMetaData, and whose getData reads from the underlying entry each time it is
 * called. A miss returns null rather than throwing.
 */
package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.container.Entry;
import com.qualara.utilities.container.ZipContainerStream;
import com.qualara.utilities.i18n.LocMsg;

import java.io.InputStream;

public class ZipInputStreamReadContainer extends ZipContainerStream implements ReadableContainer
{
	private static final long serialVersionUID = 28541759635007821L;

	/**
	 * @param in the input stream this container is read from
	 */
	public ZipInputStreamReadContainer(InputStream in)
	{
		super(in);
	}

	/**
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ReadableContainer#getMetaData()
	 */
	@Override
	public MetaData getMetaData()
	{
		return Utils.toMedaData(super.getMetaData());
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ReadableContainer#getEntry(java.lang.String)
	 */
	@Override
	public ContainerReadEntry getEntry(String key)
	{
		// Null here means no entry matches the key; the method then returns null without calling
		// the hook.
		final Entry.ReadEntry containerEntry = super.getContainerEntry(key);
		if (containerEntry != null) {
			try {
				// Only building the wrapper is guarded: metadata conversion and the
				// supplementMetaData hook. Their failures become an AFException that carries the
				// requested key. getData runs later, outside this try.
				return new ContainerReadEntry(containerEntry.getName(), supplementMetaData(containerEntry.getName(), Utils.toMedaData(containerEntry.getMetaData())))
				{
					@Override
					public InputStream getData() {
						return containerEntry.getData();
					}
				};
			} catch (Exception e) {
				throw new AFException(new LocMsg(Messages.AEQAF0014E, key), e);
			}
		}
		return null;
	}
	
    /**
     * Factory method that will allow derived classes to override the metadata for the given key if needed.
     * @param entryName
     * @param attrs
     * @return attrs
     */
    protected MetaData supplementMetaData(String entryName, MetaData attrs) {
    	// The default passes the converted metadata through unchanged; a subclass can override it
    	// to add or replace attributes per entry name.
    	return attrs;
    }

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.api.container.ReadableContainer#getEntryByMimeType(java.lang.String)
	 */
	@Override
	public ContainerReadEntry getEntryByMimeType(String mimeType)
	{
		final Entry.ReadEntry entry = super.getContainerEntryByMimeType(mimeType);
		if (entry != null) {
			// Unlike getEntry, failures during conversion or in the hook are not rewrapped and
			// propagate as thrown.
			return new ContainerReadEntry(entry.getName(), supplementMetaData(entry.getName(), Utils.toMedaData(entry.getMetaData()))) {
				
				@Override
				public InputStream getData() {
					return entry.getData();
				}
			};
		}
		return null;
	}


}
