/*
 * STAND-IN for JavaXPCOM (org.mozilla.xpcom), which cannot be had: only the members the
 * debugger calls. The engine behind it is Rhino (see RhinoEngine).
 */
package org.mozilla.xpcom;

public interface jsdIExecutionHook extends nsISupports {
	long TYPE_INTERRUPTED = 0;
	long TYPE_BREAKPOINT = 1;
	long TYPE_DEBUG_REQUESTED = 2;
	long TYPE_DEBUGGER_KEYWORD = 3;
	long TYPE_THROW = 4;

	long RETURN_HOOK_ERROR = 0;
	long RETURN_CONTINUE = 1;
	long RETURN_ABORT = 2;
	long RETURN_RET_WITH_VAL = 3;
	long RETURN_THROW_WITH_VAL = 4;
	long RETURN_CONTINUE_THROW = 5;

	long onExecute(jsdIStackFrame frame, long type, jsdIValue[] rv);
}
