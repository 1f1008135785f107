/*
 * Adapts a jsd stack frame to the Eclipse debug model. The line number and display name are read
 * from jsd once, in the constructor. The variable list is built on first request and then kept,
 * while the script is looked up again on each request. Each step, resume, suspend and terminate
 * query or command just forwards to the JSThread the frame was built with.
 */
package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.mozilla.xpcom.jsdIProperty;
import org.mozilla.xpcom.jsdIStackFrame;

/**
 * One JavaScript call of a suspended thread. Control goes to the thread.
 */
public class JSStackFrame extends JSDebugElement implements IStackFrame {

	private final jsdIStackFrame frame;
	private final JSThread thread;
	private final int lineNumber;
	private final String name;
	/**
	 * Stays null until getVariables has built it; after that the same array is returned, so a
	 * property added to the scope later gets no entry.
	 */
	private IVariable[] variables;

	public JSStackFrame(JSDebugTarget target, jsdIStackFrame frame, JSThread thread) {
		super(target);
		this.frame = frame;
		this.thread = thread;
		// jsd gives the line as a long; it is narrowed once to the int that IStackFrame asks for.
		this.lineNumber = (int) frame.getLine();
		String functionName = frame.getFunctionName();
		// A null or empty jsd function name gives the anonymous label; any other name fills
		// argument {0} of the function label pattern.
		this.name = functionName == null || functionName.length() == 0
				? Messages.JSStackFrame_anonymousFunction_label
				: MessageFormat.format(Messages.JSStackFrame_function_label, new Object[] { functionName });
	}

	public jsdIStackFrame getJsdFrame() {
		return frame;
	}

	/**
	 * @return the script this frame runs in
	 */
	public JSScript getScript() {
		return getJSDebugTarget().getScriptManager().getScript(this);
	}

	public IThread getThread() {
		return thread;
	}

	/**
	 * 'this' first, then one variable per property of the frame's scope.
	 */
	public IVariable[] getVariables() throws DebugException {
		if (variables == null) {
			syncCommunicate(new Runnable() {
				public void run() {
					List list = new ArrayList();
					// 'this' is added before the scope's properties, so it is always the first
					// entry of a built list.
					list.add(new JSThisVariable(getJSDebugTarget(), frame.getThisValue()));
					for (Iterator it = getProperties(frame.getScope()).iterator(); it.hasNext();)
						list.add(new JSVariable(getJSDebugTarget(), (jsdIProperty) it.next()));
					variables = (IVariable[]) list.toArray(new IVariable[list.size()]);
				}
			});
		}
		// If the runnable left the field null, an empty array is returned and the next call tries
		// to build the list again.
		return variables == null ? new IVariable[0] : variables;
	}

	public boolean hasVariables() throws DebugException {
		// True without fetching anything, since a built list always holds at least the 'this'
		// entry.
		return true;
	}

	public int getLineNumber() throws DebugException {
		return lineNumber;
	}

	/**
	 * -1 here and in getCharEnd tells the debug UI that no character range is known, so only the
	 * line is marked.
	 */
	public int getCharStart() throws DebugException {
		return -1;
	}

	public int getCharEnd() throws DebugException {
		return -1;
	}

	public String getName() throws DebugException {
		return name;
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	/**
	 * Each capability query and command from here on goes unchanged to the thread, whichever of
	 * its frames is selected.
	 */
	public boolean canStepInto() {
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canResume() {
		return thread.canResume();
	}

	public boolean canSuspend() {
		return thread.canSuspend();
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void resume() throws DebugException {
		thread.resume();
	}

	public void suspend() throws DebugException {
		thread.suspend();
	}

	public boolean canTerminate() {
		return thread.canTerminate();
	}

	public boolean isTerminated() {
		return thread.isTerminated();
	}

	public void terminate() throws DebugException {
		thread.terminate();
	}
}
