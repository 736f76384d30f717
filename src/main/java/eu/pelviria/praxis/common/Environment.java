/*
 * Gives the user's home directory from the user.home system property.
 */
package eu.pelviria.praxis.common;

public class Environment {

	public static String getUserHome() {
		return System.getProperty("user.home");
	}
}
