/*
 * STAND-IN for the suite's core plug-in (com.privavik.eclipse.core): SWT helpers.
 */
package com.privavik.eclipse.core.ui.util;

import org.eclipse.swt.widgets.Display;

public class SWTUtil {

	/** Runs the runnable asynchronously on the display thread. */
	public static void postOnDisplayQueue(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}
}
