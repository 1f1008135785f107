/*
 * STAND-IN for the suite's core plug-in (com.privavik.eclipse.core): the unchecked exception
 * its licence check throws.
 */
package com.privavik.eclipse.core;

public class PrivavikCoreRTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PrivavikCoreRTException(String message) {
		super(message);
	}
}
