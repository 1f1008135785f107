/*
 * Gives the debug framework a read-only variable: a name, a type name, flags and a JSValue
 * wrapping the debugger value. It is built either from a debugger property, which supplies name,
 * value and flags, or from a name and value given directly, which leaves the flags at zero. Every
 * change method does nothing or answers false. The value string is read through syncCommunicate,
 * and any DebugException raised there is passed back to the caller.
 */
package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.Messages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.mozilla.xpcom.jsdIProperty;
import org.mozilla.xpcom.jsdIValue;

public class JSVariable extends JSDebugElement implements IVariable  {

	/**
	 * Bit flags that are combined in one int; for example 48 is FLAG_ARGUMENT plus FLAG_VARIABLE,
	 * and each is tested with a bitwise and.
	 */
	public static final int FLAG_ENUMERATE = 1;
	public static final int FLAG_READONLY = 2;
	public static final int FLAG_PERMANENT = 4;
	public static final int FLAG_ALIAS = 8;
	public static final int FLAG_ARGUMENT = 16;
	public static final int FLAG_VARIABLE = 32;
	public static final int FLAG_EXCEPTION = 64;
	public static final int FLAG_ERROR = 128;
	public static final int FLAG_HINTED = 2048;
	
	private String name;
	private JSValue value;
	private String type;
	private int flags;

	public JSVariable(JSDebugTarget target, jsdIProperty property) {
		// The property's name is read as a string value and passed on with its value; flags are
		// set only after the other constructor has run.
		this(target, property.getName().getStringValue(), property.getValue());
		this.flags = (int)property.getFlags();
	}

	public JSVariable(JSDebugTarget target, String name, jsdIValue value) {
		super(target);
		this.name = name;
		this.type = getTypeName(value);
		this.value = new JSValue(this.getJSDebugTarget(), value);
	}

	public IValue getValue() throws DebugException {
		return value;
	}

	public String getName() throws DebugException {
		return name;
	}

	public String getReferenceTypeName() throws DebugException {
		return type;
	}

	public boolean hasValueChanged() throws DebugException {
		return false;
	}

	public void setValue(String expression) throws DebugException {
	}

	public void setValue(IValue val) throws DebugException {
	}

	public boolean supportsValueModification() {
		return false;
	}

	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

	public boolean verifyValue(IValue val) throws DebugException {
		return false;
	}

	public int getFlags() {
		return flags;
	}
	
	public String getValueString() throws DebugException {
		// Starts as the error label and keeps it only if the value call never assigns a result.
		final String[] result = new String[] { Messages.JSVariable_error_label };
		// A Runnable cannot throw checked exceptions, so any exception is kept here and thrown
		// again on the calling thread.
		final DebugException[] exception = new DebugException[1];
		syncCommunicate(new Runnable() {
			public void run() {
				try {
					result[0] = value.getValueString();
				} catch (DebugException e) {
					exception[0] = e;
				}
			}
		});
		if (exception[0] != null) {
			throw exception[0];
		}
		return result[0];
	}
}
