/*
 * Keeps every console message text in a list and mirrors it into a read-only text control.
 * Messages logged before createControl are replayed when the control is built; later ones are
 * appended directly.
 */
package com.privavik.javascript.debug.ui.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.atf.mozilla.ide.ui.console.IJavaScriptConsole;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.Page;
import org.mozilla.xpcom.nsIConsoleMessage;

/**
 * Console page of a browser editor: one line per console message, kept until the control
 * exists.
 */
public class ImprovedJavaScriptConsolePage extends Page implements IJavaScriptConsole {

	private final List messages = new ArrayList();
	private Text text;

	public void createControl(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		for (Iterator it = messages.iterator(); it.hasNext();)
			text.append(it.next() + "\n"); //$NON-NLS-1$
	}

	public void logConsoleMessage(nsIConsoleMessage message) {
		// The text is kept even once the control exists, so a control created again later would
		// replay every message.
		messages.add(message.getMessage());
		if (text != null && !text.isDisposed())
			text.append(message.getMessage() + "\n"); //$NON-NLS-1$
	}

	public Control getControl() {
		return text;
	}

	public void setFocus() {
		// Before createControl has run, text is null and this call throws NullPointerException.
		text.setFocus();
	}
}
