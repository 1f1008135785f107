/*
 * STAND-IN for the SWT Mozilla widget's window event, which cannot be had.
 */
package org.eclipse.swt.browser;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Widget;

public class MozillaWindowEvent extends TypedEvent {

	private static final long serialVersionUID = 1L;

	/** The browser a listener hands back to show the new window's page. */
	public MozillaBrowser browser;

	public MozillaWindowEvent(Widget widget) {
		super(widget);
	}
}
