/*
 * STAND-IN for the suite's core plug-in (com.privavik.eclipse.core): UI helpers.
 */
package com.privavik.eclipse.core.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UIUtil {

	/**
	 * The active workbench window's shell, else the display's active shell, else null.
	 */
	public static Shell getActiveShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null)
				return window.getShell();
		}
		return Display.getDefault().getActiveShell();
	}
}
