/*
 * STAND-IN for the Ajax Toolkit browser framework: what an editor adapts to so the JavaScript
 * console view can show its console page.
 */
package org.eclipse.atf.mozilla.ide.ui.console;

public interface IJavaScriptConsoleViewAdapter {

	IJavaScriptConsole getJavaScriptConsole();
}
