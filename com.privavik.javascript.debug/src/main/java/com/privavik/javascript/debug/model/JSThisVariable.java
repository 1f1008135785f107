/*
 * A variable named "this"; it has no property behind it, so its flags stay zero.
 */
package com.privavik.javascript.debug.model;

import org.mozilla.xpcom.jsdIValue;

/**
 * JavaScript 'this' variable
 */
public class JSThisVariable extends JSVariable {

	private static final String THIS = "this"; //$NON-NLS-1$
	
	public JSThisVariable(JSDebugTarget target, jsdIValue value) {
		super(target,THIS,value);
	}

}
