/*
 * STAND-IN for the SWT Mozilla widget's open-window listener, which cannot be had.
 */
package org.eclipse.swt.browser;

import java.util.EventListener;

public interface MozillaOpenWindowListener extends EventListener {

	/** Fill event.browser with the browser that is to show the new window's page. */
	void open(MozillaWindowEvent event);
}
