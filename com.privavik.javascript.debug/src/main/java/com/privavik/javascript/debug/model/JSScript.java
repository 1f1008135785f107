/*
 * Wraps one debugger script so the debug model can show it and set line breakpoints in it. Name
 * and line data are read from the engine's script on each call, except the display label, which is
 * built once and then cached. A running count of breakpoints set through this wrapper lets
 * clearAllBreakpoints skip the engine when nothing was set. A parent link ties a function script
 * to the script that contains it.
 */
package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.mozilla.xpcom.XPCOMException;
import org.mozilla.xpcom.jsdIScript;

public class JSScript extends JSDebugElement  {

	/**
	 * Pattern with two arguments, filled with the URL first and the function label second.
	 */
	private static final String NAME_FORMAT = Messages.JSScript_label;
	
	private final jsdIScript script;
	private String simpleLabel;
	private JSScript parent;
    /**
     * Goes up on each setBreakpointOnLine and down on each clearBreakpointOnLine, with no check
     * for repeated lines.
     */
    private int setBreakpointCount = 0;

	public JSScript(JSDebugTarget target, jsdIScript script, JSScript parent) {
		super(target);
		this.script = script;
		this.parent = parent;
	}

	public String getURL() {
		return script.getFileName();
	}

	public String getFunctionName() {
		String functionName = script.getFunctionName();
		if (functionName == null) {
			functionName = ""; //$NON-NLS-1$
		}
		return functionName;
	}

	public int getBaseLineNumber() {
		return (int)script.getBaseLineNumber();
	}

	public int getLineExtent() {
		return (int)script.getLineExtent();
	}

	public long getTag() {
		return script.getTag();
	}
	
	/**
	 * Goes to the engine only while the count is above zero.
	 */
	public void clearAllBreakpoints() {
	    if (setBreakpointCount>0) {
    	    try {
    	        if (script.getIsValid())
    	            script.clearAllBreakpoints();
                // The count is reset even when the script is no longer valid and the engine call
                // was skipped, so a dead script is not retried.
                setBreakpointCount = 0;
    	    }
    	    catch(XPCOMException e) {
                JSDebugPlugin.log("Could not clear breakpoints",e); //$NON-NLS-1$
            }
	    }
	}
	
	public boolean isLineExecutable(int line) {
		long lineBase = script.getBaseLineNumber();
		long lineExtent = script.getLineExtent();
		
		// line out of bounds
		if (line < lineBase || line > lineBase + lineExtent) {
			return false;
		} else if (line == lineBase) {
			// we assume that the first line of this script is always executable.
			return true;
		} else {
			// ask nicely
			return script.isLineExecutable(line, 1);
		}
	}

	public void setBreakpointOnLine(int lineNum) {
		long pc = script.lineToPc(lineNum, 1);
		script.setBreakpoint(pc);
		setBreakpointCount++;
	}

	public void clearBreakpointOnLine(int lineNum) {
		long pc = script.lineToPc(lineNum, 1);
		script.clearBreakpoint(pc);
		setBreakpointCount--;
	}

	public static String getLabel(String url, String function) {
		return MessageFormat.format(NAME_FORMAT, new Object[] {url, function});
	}
	
	public String getLabel() {
		if (simpleLabel == null) {
			// Built once, so later changes in the script's name are not reflected.
			simpleLabel = getLabel(getURL(), getFunctionLabel());
		}
		return simpleLabel;
	}
	
	public String getFunctionLabel() {
		return getFunctionLabel(getFunctionName());
	}
	
	public static String getFunctionLabel(String functionName) {
		// getFunctionName turns null into an empty string, so unnamed scripts always get the
		// top-level label here.
		return functionName == null || functionName.length() == 0 ? Messages.JSScript_topLevelScript_label : functionName;
	}
	
	public List getChildren() {
		return Collections.EMPTY_LIST;
	}

	public String getLocation() {
		return getURL();
	}

	public String getName() {
		return getLabel();
	}
	
	public JSScript getParent() {
		return parent;
	}
}
