/*
 * STAND-IN for the Ajax Toolkit browser framework: hands each console message to a console page
 * on the display thread.
 */
package org.eclipse.atf.mozilla.ide.ui.console;

import org.eclipse.swt.widgets.Display;
import org.mozilla.xpcom.nsIConsoleListener;
import org.mozilla.xpcom.nsIConsoleMessage;
import org.mozilla.xpcom.nsISupports;

public class JavaScriptConsoleListener implements nsIConsoleListener {

	private final IJavaScriptConsole console;

	public JavaScriptConsoleListener(IJavaScriptConsole console) {
		this.console = console;
	}

	public void observe(final nsIConsoleMessage message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				console.logConsoleMessage(message);
			}
		});
	}

	public nsISupports queryInterface(String iid) {
		return this;
	}
}
