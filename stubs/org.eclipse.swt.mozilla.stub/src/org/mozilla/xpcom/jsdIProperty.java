/*
 * STAND-IN for JavaXPCOM (org.mozilla.xpcom), which cannot be had: only the members the
 * debugger calls. The engine behind it is Rhino (see RhinoEngine).
 */
package org.mozilla.xpcom;

public interface jsdIProperty extends nsISupports {
	jsdIValue getName();

	jsdIValue getValue();

	long getFlags();
}
