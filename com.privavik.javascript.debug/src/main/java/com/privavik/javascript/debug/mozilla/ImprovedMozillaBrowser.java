package com.privavik.javascript.debug.mozilla;

import org.eclipse.swt.browser.MozillaBrowser;
import org.eclipse.swt.widgets.Composite;

/**
 * The Mozilla browser of the Web 2.0 browser editor.
 */
public class ImprovedMozillaBrowser extends MozillaBrowser {

	public ImprovedMozillaBrowser(Composite parent, int style) {
		super(parent, style);
	}
}
