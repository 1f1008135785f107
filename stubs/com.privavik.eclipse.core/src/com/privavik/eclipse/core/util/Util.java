/*
 * STAND-IN for the suite's core plug-in (com.privavik.eclipse.core): platform queries.
 */
package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.Platform;

public class Util {

	public static boolean isWindowsPlatform() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	public static boolean isLinuxPlatform() {
		return Platform.OS_LINUX.equals(Platform.getOS());
	}
}
