/*
 * Keeps one process-wide set of properties and answers typed lookups from it. Values come from
 * files or streams that the load methods merge in. A per-scope override from ConfigScope and
 * fallback values from ConfigDefaults are layered around those values when they are read.
 * getString does the lookup and the cleaning, and every typed getter builds on it, so lookups made
 * before any load see only overrides and defaults.
 */
package com.qualara.utilities.config;

import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Config {
	private static final Logger log = Logger.getLogger(Config.class);
	/**
	 * Shared by all callers; each load merges into it, so a later source replaces keys from an
	 * earlier one.
	 */
	private static Properties props = new Properties();

	private Config() {
	}
	
	public static void initFromFileSystem() {
		// For folder /etc/app and profile prod the file read is /etc/app/config-prod.properties;
		// with no profile it is /etc/app/config.properties.
		String path = System.getProperty("config.folder.path");
		String profile = System.getProperty("config.profile");
		String cFile = "";
		if (profile != null && !profile.isEmpty()) {
			cFile = "config-" + profile + ".properties"; 
		} else {
			cFile = "config.properties";
		}
		String modulesFileName = "ASModules.xml";
		
		File f = new File(path + "/" + cFile);
		File modulesFile = new File(path + "/" + modulesFileName);
		
		// A missing file only logs a warning and leaves the properties as they were.
		if (f.exists()) {
			log.debug("Using configuration profile: " + ((profile == null) ? "default" : profile));
			if (path != null) {
				try {
					load(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		} else {
			log.warn("Config file not found: " + (path + "/" + cFile));
		}
	}

	public static void load(Properties props) {
		Config.props.putAll(props);
	}

	public static Properties getProperties() {
		return props;
	}
	
	/**
	 * Builds a copy of the base properties with the scope override laid on top; defaults are not
	 * included.
	 */
	private static Properties activeProps() {
		Properties p = new Properties(); 
		p.putAll(props);
		Properties override = ConfigScope.REF.getValue();
		if (override != null) {
			p.putAll(override);
		}
		return p;
	}
	
	public static Collection<Tuple2<String, String>> filter(Function1<Tuple2<String, String>, Boolean> f) {
		List<Tuple2<String, String>> res = new ArrayList<Tuple2<String, String>>();
		// Properties keeps its entries in a hash table, so results come back in no fixed order.
		for (Map.Entry<?, ?> e : activeProps().entrySet()) {
			String key = e.getKey().toString();
			String value = e.getValue().toString();
			Tuple2<String, String> tup = new Tuple2<String, String>(key, value);
			if (f.apply(tup)) {
				res.add(tup);
			}
		}
		return res;
	}
	
	/**
	 * Properties.load on a byte stream reads ISO 8859-1. Read errors are logged, not thrown, and
	 * the stream is closed either way.
	 */
	public static void load(InputStream source) {
		try {
			props.load(source);
		} catch (IOException e) {
			log.error("ERROR", e);
		} finally {
			IOUtils.close(source);
		}
	}
	
	public static void load(Reader reader) {
		try {
			props.load(reader);
		} catch (IOException e) {
			log.error("ERROR", e);
		} finally {
			IOUtils.close(reader);
		}
	}

	public static String getString(String name) {
		// non-breaking spaces are turned into plain spaces before trimming
		Properties override = ConfigScope.REF.getValue();
		// Lookup order is scope override, then base properties, then defaults; for example, a
		// stored value of "  42" followed by a non-breaking space comes back as "42".
		if (override != null && override.containsKey(name)) {
			return override.getProperty(name).replaceAll("\\u00A0", " ").trim();
		} else {
			String property = props.getProperty(name);
			if (property != null) {
				property = property.replaceAll("\\u00A0", " ").trim();
				return property;
			} else {
				String defaultPropertyValue = ConfigDefaults.getPropertyValue(name);
				if (defaultPropertyValue != null) {
					return defaultPropertyValue.replaceAll("\\u00A0", " ").trim();
				}
				return null;
			}
		}
	}
	
	public static String getString(String name, String defaultValue) {
		String value = getString(name);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	public static Long getLong(String name) {
		String value = getString(name);
		if (value != null) {
			try {
				return Long.valueOf(value);
			} catch (NumberFormatException e) {
				// An unparsable value is logged and treated as absent, so the overload that takes
				// a default returns that default.
				log.warn(value, e);
			}
		}
		return null;
	}

	public static Long getLong(String name, Long defaultValue) {
		Long value = getLong(name);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	public static Integer getInt(String name) {
		String value = getString(name);
		if (value != null) {
			try {
				return Integer.valueOf(value);
			} catch (NumberFormatException e) {
				log.warn(value, e);
			}
		}
		return null;
	}

	public static Integer getInt(String name, Integer defaultValue) {
		Integer value = getInt(name);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	public static Boolean getBoolean(String name, Boolean defaultValue) {
		String value = getString(name);
		if (value == null)
			return defaultValue;

		// Only "true" in any letter case gives true; "yes" or "1" give false.
		return value.equalsIgnoreCase("true");
	}
	
	public static Boolean getBoolean(String name) {
		String value = getString(name);
		if (value == null)
			return null;

		return value.equalsIgnoreCase("true");
	}

	public static String removeProperty(String name) {
		// Removes the name only from the base properties, so an override or a default for the same
		// name still answers getString.
		Object o = props.remove(name);
		return o != null ? o.toString() : null;
	}
	
	@SuppressWarnings("rawtypes")
	public static String stringify() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nConfiguration_properties {\n");
		// Sorting the keys in a TreeSet needs them to be mutually comparable, which holds for
		// string keys; only base properties are listed.
		Set<Object> list = new TreeSet<Object>(props.keySet());
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			String s = obj.toString();
			sb.append("\t").append(s).append(" = ").append(props.getProperty(s)).append("\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
}
