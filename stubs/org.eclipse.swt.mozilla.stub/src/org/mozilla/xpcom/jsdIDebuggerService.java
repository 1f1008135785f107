/*
 * STAND-IN for JavaXPCOM (org.mozilla.xpcom), which cannot be had: only the members the
 * debugger calls. The engine behind it is Rhino (see RhinoEngine).
 */
package org.mozilla.xpcom;

public interface jsdIDebuggerService extends nsISupports {
	void off();

	void setFlags(long flags);

	void enumerateScripts(jsdIScriptEnumerator enumerator);

	void setScriptHook(jsdIScriptHook hook);

	void setBreakpointHook(jsdIExecutionHook hook);

	void setDebuggerHook(jsdIExecutionHook hook);

	void setDebugHook(jsdIExecutionHook hook);

	void setThrowHook(jsdIExecutionHook hook);

	void setInterruptHook(jsdIExecutionHook hook);
}
