/*
 * Buffers serialized records in a fixed-size in-memory ByteBuffer and spills each record that does
 * not fit to a file at externalPath, then reads the records back. Writes go through push and
 * write, then either into memory or to putExternal. Call close before reading, because its flip
 * sets where the memory part ends. Reads go through asInputStream, which serves the memory bytes
 * first and then the file; rewind wraps that stream in the DataInputStream that pop and the
 * iterator consume. dataSize and readBytes count written and consumed bytes for getReadProgress.
 */
package com.qualara.analyticframework.impl;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;
import com.qualara.datarecord.RecordException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CacheBuffer implements Iterable<Record>, Closeable {

	private static final Logger log = Logger.getLogger(CacheBuffer.class);
	
	private ByteBuffer cache;
	private String externalPath;
	private DataOutputStream externalOut;
	private DataInputStream externalIn;
	private String name;
	private DataModel dm; 
	private long dataSize;
	private long readBytes;
	
	
	public CacheBuffer(String externalPath, int cacheSize, String name) {
		this.externalPath = externalPath;
		this.name = name;
		cache = ByteBuffer.allocate(cacheSize);
	}

	public void push(Record rec) throws IOException {
		push(write(rec));
	}
	
	
	protected byte[] write(Record rec) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		RecordBinary.write(rec, new DataOutputStream(buf));
		byte[] buff = buf.toByteArray();
		// Counts every serialized byte, whether it later lands in memory or on disk, as the
		// denominator for getReadProgress.
		dataSize += buff.length;
		return buff;
	}

	protected Record read(DataInputStream din) {
		Record rec = null;
		try {
			rec = RecordBinary.read(din);
		} catch (Exception ex) {
			log.debug("End of buffer...");
		}
		return rec;
	}

	
	public Record pop() throws IOException {
		Record record = null;
		// The first pop opens a reader at the front, and later pops continue from where the
		// previous one stopped.
		if (externalIn ==null){
			rewind();
		}
		try{
			record = read(externalIn);
		}catch(RecordException ex){
			record = null;
		}
		
		return record;
	}
	
	
	public void setDm(DataModel dm) {
		this.dm = dm;
	}
	
	public DataModel getDm() {
		return dm;
	}

	private void push(byte[] data) throws IOException {
		// Each record goes whole to one place. For example, with 10 bytes left in memory, a
		// 12-byte record is written to the file rather than split.
		if (cache.remaining() < data.length)
			putExternal(data);
		else
			cache.put(data);
	}


	public String getName() {
		return name;
	}
	
	
	
	private void putExternal(byte[] data) throws IOException {
		// The file is created, replacing any earlier content, on the first record that does not
		// fit, and stays open for later ones.
		if (externalOut == null) {
			log.debug("Start writing on disk on : " + externalPath);
			externalOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(externalPath))));
		}
		externalOut.write(data);
	}

	public void clear() {
		cache.clear();
		File f = new File(externalPath);
		if (f.exists())
			f.delete();
	}
	
	public void release(){
		close();
		clear();
		cache = null;
	}

	public long size(){
		// Counts the full cache capacity, not the bytes used, plus the file length if the file
		// exists.
		long size = cache.capacity(); 
		File f = new File(externalPath);
		if (f.exists()){
			size += f.length();
		}
		
		return size;
	}
	
	@Override
	public void close(){
		// flip sets the limit to the number of bytes written and the position to 0, which marks
		// the readable range. Setting externalOut to null makes the next spilled record open the
		// file again, emptying it.
		cache.flip();
		IOUtils.close(externalIn,externalOut);
		externalOut = null;
	}
	
	
	public void rewind() throws IOException {
		IOUtils.close(externalIn);
		externalIn = new DataInputStream(asInputStream());
	}

	public InputStream asInputStream() throws IOException {
		return new InputStream() {
			BufferedInputStream externalIn;

			// reading always starts from the front of the in-memory cache
			{
				cache.rewind();
			}

			@Override
			public synchronized int read() throws IOException {
				try {
					if (!cache.hasRemaining())
						return readFromFile(null, 0, 0);
					return cache.get() & 0xff;
				} finally{
					// Counts a byte even when the read returns -1 at the end.
					readBytes++;
				}
			}

			@Override
			public synchronized int read(byte[] bytes, int off, int len)
					throws IOException {
				if (!cache.hasRemaining()){
					int read = readFromFile(bytes, off, len);
					readBytes += read;
					return read;
				}
				// A single call never crosses from memory into the file. For example, with 5 bytes
				// left in memory and len 20, only 5 are returned and the next call reads from the
				// file.
				len = Math.min(len, cache.remaining());
				cache.get(bytes, off, len);
				readBytes += len;
				return len;
			}

			private int readFromFile(byte[] bytes, int off, int len)
					throws IOException {
				if (externalIn == null) {
					try {
						externalIn = new BufferedInputStream(
								new FileInputStream(new File(externalPath)));
					} catch (FileNotFoundException e) {							
						// A missing file means nothing was spilled, so the stream ends after the
						// memory bytes.
						return -1;
					}
				}
				return bytes == null ? externalIn.read() : externalIn.read(
						bytes, off, len);
			}

			@Override
			public void close() {
				IOUtils.close(externalIn);
			}
		};
	}

	@Override
	public Iterator<Record> iterator() {
		return new Iterator<Record>() {
			boolean hasNext = true;
			boolean needMeta = true;
			Record currentRecord = null;
			{
				// Each new iterator starts a fresh reader at the front, which also resets any pop
				// position in progress.
				try {
					rewind();
				} catch (IOException e) {
					log.error("fail getting an iterator ",e);
				}
			}

			@Override
			public boolean hasNext() {
				try {
					// Fetches only after the previous record has been handed out, so repeated
					// hasNext calls do not skip records. next depends on hasNext having been
					// called first.
					if (needMeta) {
						currentRecord = pop();
						hasNext = (currentRecord != null);
						needMeta = false;
					}
				} catch (Exception e) {
					throw new AFException(new LocMsg(Messages.AEQAF0000E), e);
				}
				return hasNext;
			}

			@Override
			public Record next() {
				needMeta = true;
				return currentRecord;
			}

			@Override
			public void remove() {
			}
		};
	}
	
	
	public float getReadProgress() {
		// Bytes consumed over bytes written. For example, 300 of 1200 gives 0.25, and with nothing
		// written the float division 0/0 gives NaN.
		return (float)readBytes / (float) dataSize;
	}
}
