/*
 * STAND-IN for JavaXPCOM (org.mozilla.xpcom), which cannot be had: only the members the
 * debugger calls. The engine behind it is Rhino (see RhinoEngine).
 */
package org.mozilla.xpcom;

public class XPCOMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XPCOMException(String message) {
		super(message);
	}
}
