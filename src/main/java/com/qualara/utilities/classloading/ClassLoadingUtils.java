/*
 * Loads classes and creates instances by name, through a given class loader or the thread's
 * context loader. On failure these methods log at debug level and return null instead of throwing.
 * loadClasses reads comma-separated class names from a main attribute in every
 * META-INF/MANIFEST.MF that a loader can see; getManifestAttribute caches those values per
 * manifest URL in a shared static map. getClassByChildFirst builds a ChildFirstClassLoader over
 * jars found next to this class's jar. executeWithThreadClassLoader swaps the thread's context
 * loader for one call and then restores it.
 */
package com.qualara.utilities.classloading;

import com.qualara.utilities.classloading.exception.LoadingException;
import com.qualara.utilities.functional.Function0;
import com.qualara.utilities.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class ClassLoadingUtils {
	private static Logger log = Logger.getLogger(ClassLoadingUtils.class);
	
	public static <T> T makeInstance(Class<T> clazz, String className) {
		return makeInstance(clazz, Thread.currentThread().getContextClassLoader(), className);
	}

	/**
	 * Needs an accessible no-argument constructor. Any failure gives null, and nothing is logged.
	 */
	public static <T> T makeInstance(Class<T> clazz) {
		try {			
			return clazz.newInstance();
		}
		catch(Exception cause) {
			return null;
		}
	}
	
	public static Class<?> classOf(String name) {
		try {			
			return Thread.currentThread().getContextClassLoader().loadClass(name);
		}
		catch(Exception cause) {
			log.debug("Cannot load class : " + name, cause);
			return null;
		}
	}

	public static Class<?> classOf(String name, ClassLoader cl) {
		try {			
			return cl.loadClass(name);
		}
		catch(Exception cause) {
			log.debug("Cannot load class : " + name, cause);
			return null;
		}
	}
	
	public static <T> T makeInstance(Class<T> clazz, ClassLoader cl, String className) {
		try {				
			Object ref = cl.loadClass(className).newInstance();			
			// An instance of the wrong type gives null, although its constructor has already run.
			return clazz.isAssignableFrom(ref.getClass())? clazz.cast(ref) : null;
		}
		catch(Exception e) {
			log.debug("Cannot create an instance of : " + className, e);
		}
		catch(NoClassDefFoundError ncdfe) {
			log.debug("Cannot create an instance of : " + className, ncdfe);
		}
		return null;
	}

    public static <T> Iterable<T> loadClasses(String manifestProperty, Class<T> parent, ClassLoader cl)
    {
        final List<T> classes = new ArrayList<T>();
        final Collection<String> attrs = getManifestAttribute(manifestProperty, cl);
        for (String entry : attrs) {

            // Splits on commas and the whitespace around them, so "a.B , c.D" gives "a.B" and
            // "c.D". An entry such as "a.B,,c.D" yields an empty name, which is logged and
            // skipped.
            final String[] comas = entry.split("\\s*,\\s*");
            for (String name : comas) {                
                if (name == null || name.isEmpty()) {
                    log.warn("Invalid class name " + name + " for manifest property " + manifestProperty);
                    continue;
                }

                final T obj = makeInstance(parent, cl, name.trim());
                // Classes that fail to load or are not subtypes of parent are left out, with only
                // a debug log.
                if (obj != null) {
                    classes.add(obj);
                }
            }            
        }
        return classes;
    }

	
    /**
     * Keyed by manifest URL, then by attribute name. Only non-empty values that are found get
     * stored, so absent or empty attributes are read from the manifest again on every call.
     */
    private static Map<URL, Map<String, String>> manifestAttributeCache = new HashMap<URL, Map<String, String>>();
    
	public static Collection<String> getManifestAttribute(String name, ClassLoader cl) 
    {
		final List<String> attrs = new ArrayList<String>();
		InputStream in = null;
		try
        {            
            // Returns one URL for each manifest on the loader's search path, so a value can be
            // collected once per jar.
            final Enumeration<URL> urls = cl.getResources("META-INF/MANIFEST.MF");
            
            while(urls.hasMoreElements())
            {
            	try {
	                final URL url = urls.nextElement();
	                
	                Map<String, String> attributeCache;
	                if (manifestAttributeCache.containsKey(url)) { 
	                	attributeCache = manifestAttributeCache.get(url);
	                } else {
	                	attributeCache = new HashMap<String, String>();
	                	manifestAttributeCache.put(url, attributeCache);
	                }
	                
	                String attributeValue = null;
	                if (attributeCache.containsKey(name)) {
	                	attributeValue = attributeCache.get(name);
	                } else {
	                	try {
		                	in = url.openStream();
		                	Manifest mf = new Manifest(in);                
		                	Attributes attributes = mf.getMainAttributes();	                    
		                	attributeValue = attributes.getValue(name);
		                    
	                		if (attributeValue != null) {
		                		if (!attributeValue.isEmpty()) {		                			
		                			attributeCache.put(name, attributeValue);
		                		} else {
		                			log.warn("Empty property " + name + " in manifest " + url);
		                		}
		                	} 
	                	} catch (IOException cause) {
	                		log.warn("Resource " + url + " could not be opened. Possibly it has been removed.");
	                		// Drops the URL's whole cache entry, so the next call reads that
	                		// manifest again.
	                		manifestAttributeCache.remove(url);
	                	}
	                }
	                
	                if (attributeValue != null) {
	                	attrs.add(attributeValue);
	                }
	            }
            	catch (Exception e) {
            		// Any other failure ends the scan and is wrapped in LoadingException.
            		throw new LoadingException(e);
            	} finally {           		
            		IOUtils.close(in);
            	}
            } 
            return attrs;           
        }
		catch (Exception e) {
			throw new LoadingException(e);
		}
    }
	
    
    public static String getClassLocation(Class<?> clazz)
    {
		if(clazz != null) {
			// Gives the code source location in URL form, for example a jar URL, or null for a
			// null class.
			return clazz.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		}
		else {
			return null;
		}
    }
    
    public static String getClassFile(Class<?> clazz)
    {
		if(clazz != null) {
			return clazz.getProtectionDomain().getCodeSource().getLocation().getFile();
		}
		else {
			return null;
		}
    }

    public static Class<?> getClassByChildFirst(String name, ClassLoader pClassLoader, ProtectionDomain pd, String ...jarNames)
	{
		ClassLoader classLoader = null;
    	URL[] urls = toURLs(jarNames);
    	// If no jars are found, the parent loader is used directly and no child-first loader is
    	// created.
    	if(urls.length>0) {
    		classLoader = new ChildFirstClassLoader(urls, pClassLoader, pd);	
    	}
    	
		if (classLoader == null) {
			classLoader = pClassLoader;
		}
		try
		{
			return classLoader.loadClass(name);
		}
		catch (Exception cause)
		{
			// Load failures are logged at info level, and the method returns null.
			log.info("Cannot load the class:" + name, cause);
		}
		return null;
	}

	/**
     * @param jarNames jar names looked up in the folder of this jar; when this class is not
     *                 loaded from a jar, the folder of the first name is used instead
     */
    private static URL[] toURLs(String ...jarNames) {
    	List<URL> list = new ArrayList<URL>();
    	
		String path = getClassFile(ClassLoadingUtils.class);
		try {
			if (path != null) {
				// URL.getFile keeps percent escapes such as %20, so the path is decoded through
				// URI before it is used to build File paths.
				path = new URI(path).getPath();
			}
		} catch (URISyntaxException ex) {
		}
		if (path!=null&&path.endsWith(".jar"))
		{
			int index = path.lastIndexOf("/");
			// Keeps the trailing slash: "/opt/app/lib/core.jar" becomes "/opt/app/lib/", and each
			// jar name is appended to it. Only files that exist are added.
			path = path.substring(0, ++index);
			for (String jarName : jarNames) {
				String filePath = path + jarName;
				File file = new File(filePath);
				if (file.exists()) {
					try {
						list.add(file.toURI().toURL());
					} catch (Exception ex) {
					}
				}
			}
		} else if (jarNames != null && jarNames.length > 0){
			File f = new File(jarNames[0]);
			// A name that is not an existing file, such as a directory, is used as it is.
			if (f.isFile()){
				f = f.getParentFile();
			}
			try {
				list.add(f.toURI().toURL());
			} catch (Exception ex) {
			}
		}
		return list.toArray(new URL[0]);
    	
    }
    
	public static <T> T executeWithThreadClassLoader(Function0<T> fun, ClassLoader cl) {
		T result = null;
		// A null loader or a null function returns null without calling anything. The finally
		// block restores the previous loader even if fun throws.
		if (cl != null && fun != null) {			
			ClassLoader currentClassLoader= Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(cl);
				result = fun.apply();
			} finally {
				Thread.currentThread().setContextClassLoader(currentClassLoader);
			}
		}
		return result;
	}
}
