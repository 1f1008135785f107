/*
 * Gives the debug framework a view of one debugger value. The type name, string form and whether
 * it has properties are read once when the object is made. Child variables are built on the first
 * getVariables call and reused afterwards.
 */
package com.privavik.javascript.debug.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.mozilla.xpcom.jsdIProperty;
import org.mozilla.xpcom.jsdIValue;

public class JSValue extends JSDebugElement implements IValue {

	private final jsdIValue value;
	private JSVariable[] variables;
	private String typeName;
	private String valueString;
	private boolean hasVariables;

	public JSValue(JSDebugTarget target, jsdIValue value) {
		super(target);
		this.value = value;
		this.typeName = getTypeName(value);
		// Fixed at construction, so it can disagree with getVariables if the property count
		// changes later.
		this.hasVariables = value.getPropertyCount()>0;
		this.valueString = value.getStringValue();
	}

	public String getReferenceTypeName() throws DebugException {
		return typeName;
	}

	public String getValueString() throws DebugException {
		return valueString;
	}

	public boolean isAllocated() throws DebugException {
		return value != null;
	}

	public IVariable[] getVariables() throws DebugException {
		// Built once; later calls return the same array even if the value's properties change.
		if (variables == null) {
			syncCommunicate(new Runnable() {
				public void run() {
					// The property count is read again here, at expansion time, not taken from
					// hasVariables.
					if (value.getPropertyCount() > 0) {
						List variableList = new ArrayList();
						for (Iterator it = getProperties(value).iterator(); it.hasNext();) {
							jsdIProperty property = (jsdIProperty) it.next();
							variableList.add(new JSVariable(getJSDebugTarget(), property));
						}
						variables = (JSVariable[]) variableList.toArray(new JSVariable[variableList.size()]);
					} else {
						variables = new JSVariable[0];
					}
				}
			});
		}
		return variables;
	}

	public boolean hasVariables() throws DebugException {
		return hasVariables;
	}
}
