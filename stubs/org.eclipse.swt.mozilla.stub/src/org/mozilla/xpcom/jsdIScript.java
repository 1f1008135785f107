/*
 * STAND-IN for JavaXPCOM (org.mozilla.xpcom), which cannot be had: only the members the
 * debugger calls. The engine behind it is Rhino (see RhinoEngine).
 */
package org.mozilla.xpcom;

public interface jsdIScript extends nsISupports {
	String getFileName();

	String getFunctionName();

	long getBaseLineNumber();

	long getLineExtent();

	long getTag();

	boolean getIsValid();

	boolean isLineExecutable(long line, long pcmap);

	long lineToPc(long line, long pcmap);

	void setBreakpoint(long pc);

	void clearBreakpoint(long pc);

	void clearAllBreakpoints();
}
