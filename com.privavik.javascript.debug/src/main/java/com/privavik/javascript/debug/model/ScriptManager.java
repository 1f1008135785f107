package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.breakpoints.JSLineBreakpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.jsdIScript;
import org.mozilla.xpcom.jsdIScriptEnumerator;
import org.mozilla.xpcom.jsdIScriptHook;
import org.mozilla.xpcom.nsISupports;

/**
 * Tracks the scripts of the debugged page as the jsd script hook reports them: top-level scripts
 * with the function scripts they hold as children.
 */
public class ScriptManager implements jsdIScriptHook {

	private final JSDebugTarget target;

	/** Known scripts by jsd tag. */
	private final Map scripts = new LinkedHashMap();

	private final List topLevelScripts = new ArrayList();

	public ScriptManager(JSDebugTarget target) {
		this.target = target;
	}

	/**
	 * Becomes the script hook and takes the scripts that already exist.
	 */
	public void start() {
		target.getDebuggerService().setScriptHook(this);
		target.getDebuggerService().enumerateScripts(new jsdIScriptEnumerator() {
			public void enumerateScript(jsdIScript script) {
				onScriptCreated(script);
			}

			public nsISupports queryInterface(String iid) {
				return Mozilla.queryInterface(this, iid);
			}
		});
	}

	public void stop() {
		target.getDebuggerService().setScriptHook(null);
		clearAllScripts();
	}

	public void onScriptCreated(jsdIScript script) {
		if (!script.getIsValid())
			return;
		JSScript js;
		if (script.getFunctionName() == null) {
			js = new JSTopLevelScript(target, script);
			topLevelScripts.add(js);
		} else {
			JSTopLevelScript parent = findTopLevelScript(script);
			js = new JSScript(target, script, parent);
			if (parent != null)
				parent.addChild(js);
		}
		scripts.put(new Long(script.getTag()), js);
		target.handleScriptCreated(js);
	}

	/**
	 * The top-level script of the same file whose lines hold the function.
	 */
	private JSTopLevelScript findTopLevelScript(jsdIScript script) {
		long line = script.getBaseLineNumber();
		for (Iterator it = topLevelScripts.iterator(); it.hasNext();) {
			JSTopLevelScript top = (JSTopLevelScript) it.next();
			if (top.getURL().equals(script.getFileName()) && line >= top.getBaseLineNumber()
					&& line <= top.getBaseLineNumber() + top.getLineExtent())
				return top;
		}
		return null;
	}

	public void onScriptDestroyed(jsdIScript script) {
		JSScript js = (JSScript) scripts.remove(new Long(script.getTag()));
		if (js == null)
			return;
		topLevelScripts.remove(js);
		if (js.getParent() instanceof JSTopLevelScript)
			((JSTopLevelScript) js.getParent()).removeChild(js);
		target.handleScriptDestroyed(js);
	}

	public void clearAllScripts() {
		scripts.clear();
		topLevelScripts.clear();
	}

	public void installBreakpoint(JSLineBreakpoint breakpoint) {
		for (Iterator it = new ArrayList(scripts.values()).iterator(); it.hasNext();)
			target.installBreakpoint(breakpoint, (JSScript) it.next());
	}

	public void uninstallBreakpoint(JSLineBreakpoint breakpoint, IMarkerDelta delta) {
		for (Iterator it = new ArrayList(scripts.values()).iterator(); it.hasNext();)
			target.uninstallBreakpoint(breakpoint, (JSScript) it.next(), delta);
	}

	/**
	 * @return the script the frame runs in, or null when it is not known
	 */
	public JSScript getScript(JSStackFrame frame) {
		return (JSScript) scripts.get(new Long(frame.getJsdFrame().getScript().getTag()));
	}

	public nsISupports queryInterface(String iid) {
		return Mozilla.queryInterface(this, iid);
	}
}
