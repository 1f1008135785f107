/*
 * Seeds the plugin's default preference node with the three break options switched off and the
 * multiple-windows warning set to be shown.
 */
package com.privavik.javascript.debug;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class JSPreferenceInitializer extends AbstractPreferenceInitializer {
	
	public static final String BREAK_ON_ERROR = "breakOnError";
	public static final String BREAK_ON_EXCEPTION = "breakOnException";
	public static final String BREAK_ON_DEBUGGER_KEYWORD = "breakOnDebuggerKeyword";
	public static final String PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING = "multipleWindowsWarning";

	public void initializeDefaultPreferences() {
		IEclipsePreferences node = new DefaultScope().getNode(JSDebugPlugin.PLUGIN_IDENTIFIER);
		node.putBoolean(BREAK_ON_ERROR, false);
		node.putBoolean(BREAK_ON_EXCEPTION, false);
		node.putBoolean(BREAK_ON_DEBUGGER_KEYWORD, false);
		// JSDebugPlugin shows the multiple-windows dialog only while this value equals "always";
		// unticking the dialog's toggle stores "false" instead, which stops later warnings.
		node.put(PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING, "always");
	}

}
