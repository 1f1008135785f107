/*
 * STAND-IN for the licence check of the suite's core plug-in (com.privavik.eclipse.core).
 * The real product is not available here. This stand-in always refuses: every call throws
 * PrivavikCoreRTException. No key, setting, date or property lets it pass.
 */
package com.privavik.eclipse.core;

public final class vU {

	private static final String NO_LICENCE = "No licence is installed: this feature is not available.";

	private vU() {
	}

	public static boolean A__111164asdfae2342fa(boolean report) {
		throw new PrivavikCoreRTException(NO_LICENCE);
	}

	public static boolean AP__111164asdfae2342fa(boolean report) {
		throw new PrivavikCoreRTException(NO_LICENCE);
	}
}
