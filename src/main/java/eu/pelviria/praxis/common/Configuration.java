package eu.pelviria.praxis.common;

import java.util.Properties;

/**
 * The program's settings; a value that was not set is read from the Java system properties.
 */
public class Configuration {

	private static final Properties values = new Properties();

	public static void set(String name, String value) {
		// Properties rejects a null value with a NullPointerException.
		values.setProperty(name, value);
	}

	public static void setBoolean(String name, boolean value) {
		set(name, Boolean.toString(value));
	}

	public static String get(String name) {
		// The system property is read on every call, so a value set on it later is seen, unless
		// set has already been called for that name.
		return values.getProperty(name, System.getProperty(name));
	}

	public static String get(String name, String defaultValue) {
		String value = get(name);
		return value == null ? defaultValue : value;
	}
}
