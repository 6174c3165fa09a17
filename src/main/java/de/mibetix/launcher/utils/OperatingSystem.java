package de.mibetix.launcher.utils;

/**
 * The operating system the launcher runs on, read from the os.name property.
 */
public enum OperatingSystem {

	WINDOWS, MAC, LINUX, OTHER;

	public static OperatingSystem getOperatingSystem() {
		// The empty default and lower-casing make a missing property give OTHER and let the match
		// ignore case.
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return WINDOWS;
		} else if (name.startsWith("mac")) {
			return MAC;
		} else if (name.startsWith("linux")) {
			return LINUX;
		}
		return OTHER;
	}

}
