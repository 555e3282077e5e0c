package com.qualara.utilities.io;

import com.qualara.utilities.functional.Function1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * General IO utilitie methods.
 */
public class IOUtils {
    
    //Static Attributes
	private static final int BUFFER_SIZE = 8192;
    /**
     * Shared static logger for all stream helpers.
     */
    private static Logger log = Logger.getLogger(IOUtils.class);

    /**
     * This method try to close Closeable resources.<br>
     * We cannot really do nothing with the IOExceptions
     * but log them.
     * 
     * @param closeables
     */
    public static void close(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable c : closeables) {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                    log.error("Cannot close Closeable: "+c, e);
                }
            }
        }
    }
    
    /**
     * Read the BOM from the stream to determine journal's char encoding.
     * 
     * @param inputStream The stream of data.
     * 
     * @return BOM charset for given input stream.
     * 
     */
    public static String readBOMCharset(InputStream inputStream) {
        // The mark limit of 10 covers the 3 bytes read below before reset.
        inputStream.mark(10);
        String charset = null;
        try { 
            long skipBytes = 0;
            // 3 bytes enough for reading UTF-8 BOM if present
            byte[] possibleBOM = new byte[3];
            // read may return fewer than 3 bytes or -1 on short input, which is why every branch
            // checks size first.
            int size = inputStream.read(possibleBOM);
            
             //Verify encoding based on BOM.
            if ((size >= 2) &&
                    ((0xffffff00 ^ possibleBOM[0]) == 0xff)  &&
                         ((0xffffff00 ^ possibleBOM[1]) == 0xfe)){
                    charset = "UTF-16LE";
                    skipBytes = 2;
            } else if ((size >= 2) &&
                    ((0xffffff00 ^ possibleBOM[0]) == 0xfe)  &&
                         ((0xffffff00 ^ possibleBOM[1]) == 0xff)){   
                    	charset = "UTF-16BE";
                    	skipBytes = 2;
            } else if ((size >= 3) && ((0xffffff00 ^ possibleBOM[0]) == 0xef) && ((0xffffff00 ^ possibleBOM[1]) == 0xbb)
                    && ((0xffffff00 ^ possibleBOM[2]) == 0xbf)) {
                // UTF-8 BOM present, skip it, we will use UTF-8 charset for the stream
                charset = "UTF-8";
                skipBytes = 3;
            }
            
            //Seek to the correct position
            inputStream.reset();
            if (skipBytes>0) inputStream.skip(skipBytes);
                    
        } catch (IOException e) {
            log.error("Error while checking for BOM.", e);
            throw new IllegalStateException(e);
        }

        return charset;
};
    
    /**
     * Check if input stream has a UTF-8 or UTF-16 BOM and skip it if exists
     * 
     * @param inputStream
     *            Input stream to check and skip the BOM
     * @return Skipped bytes count. If 0 returned the the input was not modified.
     */
    public static long skipBOM(InputStream inputStream) {
    	String charset = readBOMCharset(inputStream);
        long skip = 0;
        if (charset != null) {
			skip = (charset.equals("UTF-8")) ? 3 : 2;
        }
       
        return skip;
    }

    /**
     * Check if input stream has UTF-8 BOM char and skip it if exists
     * 
     * @param inputStream
     *            Input stream to check and skip the BOM
     * @return Skipped bytes count. If 0 returned the the input was not modified.
     */
    public static long skipBOM_old_EJS_DElete(InputStream inputStream) {
        inputStream.mark(10);
        // 3 bytes enough for reading UTF-8 BOM if present
        byte[] possibleBOM = new byte[3];
        try {
            int size = inputStream.read(possibleBOM);
            if (size >= 3) {
                if ((0xffffff00 ^ possibleBOM[0]) == 0xef && (0xffffff00 ^ possibleBOM[1]) == 0xbb
                        && (0xffffff00 ^ possibleBOM[2]) == 0xbf) {
                    // UTF-8 BOM present, skip it, we will use UTF-8 charset for the stream
                    return 3;
                }
            }
            inputStream.reset();
        } catch (IOException e) {
            log.error("Error while checking for BOM.", e);
            throw new IllegalStateException(e);
        }

        return 0;
    }
    
    /**
     * Read the input stream, convert it to String and close it.<br/>
     * If the stream has BOM, it will be skipped and its charset used, else UTF-8.
     * 
     * @param in
     * @return
     */
    public static String stringify(InputStream in) {
        int size;
        InputStream preReadInputStream = in;
        InputStreamReader reader = null;
        
        try {
            //We need a stream that support mark and reset
            if (!preReadInputStream.markSupported()) {
                preReadInputStream = new BufferedInputStream(preReadInputStream, 512);
            }
            //Skip BOM
            String charset = readBOMCharset(preReadInputStream);
            // The text is decoded in the charset of its BOM, else as UTF-8.
            reader = new InputStreamReader(preReadInputStream, charset == null ? "UTF-8" : charset);
            StringBuilder sb = new StringBuilder(512);
            char[] buf = new char[512];

            while ((size = reader.read(buf)) > -1) {
                sb.append(buf, 0, size);
            }
            return sb.toString();
        } catch(IOException e) {
            log.error("Cannot read from stream", e);
            throw new IllegalStateException(e);
        } finally {
            // Closing the outermost wrapper also closes what it wraps, so only one close is made.
            if(reader!=null) {
                close(reader);
            } else if (preReadInputStream!=null) {
                close(preReadInputStream);
            } else {
                close(in);
            }
        }
    }
    
    /**
     * Read the input stream to an byte array and close it.
     * 
     * @param in
     * @return
     */
    public static byte[] toRawBytes(InputStream in) {
        return toRawBytes(in, true);
    }

    /**
     * Read the input stream to an byte array.
     * 
     * @param in
     * @param bufferSize
     * @return
     */
    public static byte[] toRawBytes(InputStream in, int bufferSize) {
        return toRawBytes(in, bufferSize, true);
    }

    /**
     * Read the input stream to an byte array.
     * 
     * @param in
     * @param close
     * @return
     */
    public static byte[] toRawBytes(InputStream in, boolean close) {
        return toRawBytes(in, 32768, close);
    }
    
    /**
     * Read the input stream to an byte array.
     * 
     * @param in
     * @param bufferSize
     * @param close
     * @return
     */
    public static byte[] toRawBytes(InputStream in, int bufferSize, boolean close) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[bufferSize];
            int size = -1;
            while ( (size = in.read(buf)) > 0 ) {
                bos.write(buf, 0, size);
            }
            return bos.toByteArray();
        } catch(IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        } finally {
            if (close) {
                close(in);
            }
        }
    }
    
    /**
     * Writes the data to a file.
     * 
     * @param f
     * @param data
     * 
     * @throws IOException
     */
    public static void writeFile(File f, byte[] data) throws IOException {
        // A null file or null data is silently ignored and nothing is written.
        if(f==null||data==null) return;
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(f));
            dos.write(data);
            dos.flush();
        } finally {
            close (dos);
        }
    }
    
    /**
     * Writes the data to a file.
     * 
     * @param f
     * @param data
     * 
     * @throws IOException
     */
    public static void writeFile(File f, InputStream data) throws IOException {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(f));
            byte[] buf = new byte[2768];
            int size = 0;
            while ((size = data.read(buf)) > -1) {
                dos.write(buf, 0, size);
            }
            dos.flush();
        } finally {
            close (dos, data);
        }
    }
    
    /**
     * Write data to an OutputStream.
     * 
     * @param os
     * @param data
     * @param close
     * @throws IOException
     */
    public static void write(OutputStream os, byte[] data, boolean close) throws IOException {
        try {
            os.write(data);
        } finally {
            if(close) {
                close(os);
            }
        }
    }
    
    /**
     * Get an InputStream from an String using the UTF-8 encoding.
     * @param str String to convert to stream.
     * @return
     */
    public static InputStream stringToInputStream(String str) {
        try {
            return new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            //This should be impossible!
            log.error("Cannot create stream", e);
            return null;
        }
    }
    
    /**
     * Copy the data from one stream to another.
     * @param is input stream from were to read.
     * @param os output stream were to write last to.
     * @param buffSize buffer size in bytes.
     * 
     * @return total number of bytes transfered.
     * 
     * @throws IOException
     */
    public static long copyStream(InputStream is, OutputStream os, int buffSize, boolean closeStreams) throws IOException {
        byte [] buff = new byte[buffSize];
        int readBytes = 0;
        long totalBytes = 0;
        try {
            while((readBytes = is.read(buff)) > -1) {
                os.write(buff, 0, readBytes);
                totalBytes += readBytes;
            }
        } finally {
            if (closeStreams) {
                close(is, os);
            }
        }
        return totalBytes;
    }
    
    /**
     * Writes the object to a byte array using Java serialization.
     * 
     * @param object
     * @return
     * @throws Exception
     */
    public static byte[] serializeObject(Object object) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }    
    
    /**
     * Deserialize a byte array to an object using Java serialization.
     * 
     * @param bytes
     * @return Object from byte array
     * @throws Exception
     */
    public static Object deserializeObject(byte[] bytes) throws Exception {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        Object object = objectInputStream.readObject();
        objectInputStream.close();
        return object;
    }

    /**
     * Safe function to apply over some Closeable.<br/>
     * It make sure the function is applied and then the closable is closed.
     * 
     * @param c
     * @param f
     * @return the value of the function.
     */
	public static <C extends Closeable, V> V safe(C c, Function1<C, V> f) {
		try {
			return f.apply(c);
		} finally {
			close(c);
		}
	}
	
	/**
	 * This function will accept InputStream and transcode it from the spescifies source to the target charset
	 * @param original stream on some source charset
	 * @param sourceCharset the charset of the input stream
	 * @param targetCharset the charset to transcode the stream to
	 * @return the transcoded stream
	 * @throws Exception if something wrong went during transcoding
	 */
	public static InputStream transcode(InputStream original, String sourceCharset, String targetCharset) throws Exception{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		copyStream(original, outputStream, BUFFER_SIZE, false);
		// Decoding with sourceCharset and re-encoding with targetCharset, so unmappable characters
		// are replaced rather than failing.
		return new ByteArrayInputStream(outputStream.toString(sourceCharset).getBytes(targetCharset));
	}	
	
    /**
     * Unzips the archive into a target folder.
     * 
     * @param archivePath an input archive
     * @param targetFolder the folder to extract to
     * @throws Exception is something goes wrong unzipping
     */
    public static void unzip(File archivePath, File targetFolder) throws Exception {
		if (!targetFolder.exists()) {
			targetFolder.mkdir();
		}
		
		// Canonical paths resolve ".." and links, so each entry's real location can be compared
		// against the real target root.
		String targetRoot = targetFolder.getCanonicalPath();
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(archivePath));
		try {
			for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
				String filePath = targetFolder + File.separator + entry.getName();
				// reject entries that would be written outside the target folder
				String entryPath = new File(filePath).getCanonicalPath();
				// Appending the separator keeps a sibling such as "out2" from passing a prefix check
				// against "out".
				if (!entryPath.equals(targetRoot) && !entryPath.startsWith(targetRoot + File.separator)) {
					throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
				}
				if (!entry.isDirectory()) {
					// Parent folders are created first, since an entry may be listed before its directory
					// entry or without one.
					new File(filePath).getParentFile().mkdirs();
					extract(zipInputStream, filePath);
				} else {
					File dir = new File(filePath);
					dir.mkdir();
				}
				zipInputStream.closeEntry();
			}
		} finally {
			zipInputStream.close();
		}
	}
    
	/**
	 * Copies the current entry only; the caller advances and closes entries.
	 */
	private static void extract(ZipInputStream zipInputStream, String filePath) throws Exception {
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
		try {
			byte[] bytes = new byte[BUFFER_SIZE];
			for (int read = 0; (read = zipInputStream.read(bytes)) != -1;) {
				outputStream.write(bytes, 0, read);
			}
		} finally {
			outputStream.close();
		}
	}
}
