package com.qualara.analyticframework.cache;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.analyticframework.impl.CacheBuffer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocMsg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the records of named groups of record channels in {@link CacheBuffer}s (memory first, then
 * files in the temp location), so they can be read more than once.
 */
public class CacheManager {

	private static final Logger log = Logger.getLogger(CacheManager.class);

	private final String location;
	private final int cacheSize;
	private final Map<String, List<CacheBuffer>> caches = new LinkedHashMap<String, List<CacheBuffer>>();
	private int files = 0;

	/**
	 * @param location folder of the files for what does not fit in memory
	 * @param cacheSize bytes held in memory for each channel
	 */
	public CacheManager(String location, int cacheSize) {
		this.location = location;
		this.cacheSize = cacheSize;
	}

	/**
	 * Reads every channel to its end and keeps its records under the name.
	 */
	public synchronized void writeChannels(String name, Traversable<RecordChannel> channels) {
		List<CacheBuffer> buffers = new ArrayList<CacheBuffer>();
		CacheBuffer open = null;
		new File(location).mkdirs();
		try {
			while (channels.hasNext()) {
				RecordChannel channel = channels.next();
				String path = new File(location, "cache-" + (files++) + ".bin").getPath();
				CacheBuffer buffer = new CacheBuffer(path, cacheSize, channel.getName());
				open = buffer;
				buffer.setDm(channel.getDataModel());
				RecordIterator it = channel.getRecordIterator();
				while (it.hasNext()) {
					buffer.push(it.next());
				}
				buffer.close();
				open = null;
				buffers.add(buffer);
			}
		} catch (IOException e) {
			if (open != null) {
				open.release();
			}
			for (CacheBuffer b : buffers) {
				b.release();
			}
			throw new AFException(new LocMsg(Messages.AEQAF0000E), e);
		}
		log.debug("Cached " + buffers.size() + " channel(s) under " + name);
		List<CacheBuffer> old = caches.put(name, buffers);
		if (old != null) {
			for (CacheBuffer b : old) {
				b.release();
			}
		}
	}

	/**
	 * @return channels that read back the records kept under the name, or nothing when there are none
	 */
	public synchronized Traversable<RecordChannel> getChannels(String name) {
		List<RecordChannel> channels = new ArrayList<RecordChannel>();
		List<CacheBuffer> buffers = caches.get(name);
		if (buffers != null) {
			for (final CacheBuffer buffer : buffers) {
				channels.add(new RecordChannel() {
					@Override
					public String getName() {
						return buffer.getName();
					}

					@Override
					public DataModel getDataModel() {
						return buffer.getDm();
					}

					@Override
					public RecordIterator getRecordIterator() {
						final Iterator<Record> it = buffer.iterator();
						return new RecordIterator() {
							@Override
							public boolean hasNext() {
								return it.hasNext();
							}

							@Override
							public Record next() {
								return it.next();
							}

							@Override
							public float getProgress() {
								return buffer.getReadProgress();
							}
						};
					}
				});
			}
		}
		return AFUtils.toTraversable(channels.iterator());
	}

	public synchronized void release() {
		for (List<CacheBuffer> buffers : caches.values()) {
			for (CacheBuffer buffer : buffers) {
				buffer.release();
			}
		}
		caches.clear();
	}
}
