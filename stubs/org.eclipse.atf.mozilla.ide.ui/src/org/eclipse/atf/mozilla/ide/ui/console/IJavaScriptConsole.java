/*
 * STAND-IN for the Ajax Toolkit browser framework: a page of the JavaScript console view.
 */
package org.eclipse.atf.mozilla.ide.ui.console;

import org.eclipse.ui.part.IPageBookViewPage;
import org.mozilla.xpcom.nsIConsoleMessage;

public interface IJavaScriptConsole extends IPageBookViewPage {

	void logConsoleMessage(nsIConsoleMessage message);
}
