/*
 * Presents the debug target's single interpreter thread to the debug framework. Every suspend,
 * resume, step and terminate call and capability query is passed to the target, so the thread's
 * state is exactly the target's state. While suspended, the thread holds the stack frames built by
 * setFrames and the breakpoint matched by initializeBreakpointData. setFrames has to run first,
 * because initializeBreakpointData reads the top frame from that list. clearBreakpointData resets
 * the breakpoint and the exception text.
 */
package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.breakpoints.JSLineBreakpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.mozilla.xpcom.jsdIStackFrame;
import org.mozilla.xpcom.jsdIValue;

public class JSThread extends JSDebugElement implements IThread {

	/**
	 * Built by setFrames with the innermost frame at index 0; null until the first suspension.
	 */
	private List frames;
	private JSLineBreakpoint breakingBreakpoint;
	private String exception;

	public JSThread(JSDebugTarget target) {
		super(target);
	}

	public IStackFrame[] getStackFrames() throws DebugException {
		// The target's state lock is held so that the suspended check and the read of the frame
		// list see one state.
		synchronized (getJSDebugTarget().getStateLock()) {
			if (isSuspended()) {
	    		if (frames==null) {
		    		return new IStackFrame[0];
	    		}
	    		// Returns a new array, so callers cannot change the held list.
	    		return (IStackFrame[])frames.toArray(new IStackFrame[frames.size()]);
			} else {
				return new IStackFrame[0];
			}
		}
	}

	public boolean hasStackFrames() throws DebugException {
		return isSuspended();
	}

	public int getPriority() throws DebugException {
		return 0;
	}

	public IStackFrame getTopStackFrame() throws DebugException {
		// Empty when not suspended, so the result is null then.
		IStackFrame[] frames = getStackFrames();
		if (frames!=null && frames.length>0) {
			return frames[0];
		}
		return null;
	}

	public String getName() throws DebugException {
		return Messages.JSThread_javaScriptInterpretorThread_label;
	}

	public IBreakpoint[] getBreakpoints() {
		if (breakingBreakpoint == null) {
			return new IBreakpoint[0];
		} else {
			return new IBreakpoint[] { breakingBreakpoint };
		}
	}

	public boolean canResume() {
		return getJSDebugTarget().canResume();
	}

	public boolean canSuspend() {
		return getJSDebugTarget().canSuspend();
	}

	public boolean isSuspended() {
		return getJSDebugTarget().isSuspended();
	}

	public void resume() throws DebugException {
		getJSDebugTarget().resume();
	}

	public void suspend() throws DebugException {
		getJSDebugTarget().suspend();
	}

	public boolean canStepInto() {
		return getJSDebugTarget().canStepInto();
	}

	public boolean canStepOver() {
		return getJSDebugTarget().canStepOver();
	}

	public boolean canStepReturn() {
		return getJSDebugTarget().canStepReturn();
	}

	public boolean isStepping() {
		return getJSDebugTarget().isStepping();
	}

	public void stepInto() throws DebugException {
		getJSDebugTarget().stepInto();
	}

	public void stepOver() throws DebugException {
		getJSDebugTarget().stepOver();
	}

	public void stepReturn() throws DebugException {
		getJSDebugTarget().stepReturn();
	}

	public boolean canTerminate() {
		return getJSDebugTarget().canTerminate();
	}

	public boolean isTerminated() {
		return getJSDebugTarget().isTerminated();
	}

	public void terminate() throws DebugException {
		getJSDebugTarget().terminate();
	}
	
	public void setFrames(final jsdIStackFrame frame) {
		// Filled inside the runnable and assigned to the field only after the walk, so
		// getStackFrames never sees a half-built list.
		final List frames = new ArrayList();
		syncCommunicate(new Runnable() {
			public void run() {
				jsdIStackFrame nextFrame = frame;
				while(nextFrame != null) {
					JSStackFrame jsFrame = new JSStackFrame(getJSDebugTarget(), nextFrame, JSThread.this);
					frames.add(jsFrame);
					// Follows calling frames outward until there are none; a null starting frame
					// gives an empty list.
					nextFrame = nextFrame.getCallingFrame();
				}
			}
		});
		this.frames = frames;
		// Creation events fire after the field is set, so listeners that ask for frames get the
		// new ones.
		for (Iterator it = frames.iterator(); it.hasNext();) {
			JSStackFrame createdFrame = (JSStackFrame) it.next();
			createdFrame.fireCreationEvent();
		}
	}
	
	public void initializeBreakpointData(jsdIValue val) throws DebugException {
		if (val != null) {
			exception  = val.getStringValue();
		}
		// save the breaking breakpoint
		JSStackFrame topFrame = frames == null || frames.isEmpty() ? null : (JSStackFrame) frames.get(0);
		if (topFrame != null) {
			JSLineBreakpoint bps[] = getJSDebugTarget().getBreakpoints(topFrame);
			int currentLine = topFrame.getLineNumber();
			for (int i = 0; i < bps.length; i++) {
				JSLineBreakpoint bp = bps[i];
				int bpLine = 0;
				try {
					bpLine = bp.getLineNumber();
				} catch (CoreException e) {
					JSDebugPlugin.log("Could not read line number for breakpoint "+bp, e); //$NON-NLS-1$
				}
				// The first breakpoint on the current line wins; if none matches, the field keeps
				// its old value until clearBreakpointData.
				if (bpLine == currentLine) {
					breakingBreakpoint = bp;
					break;
				}
			}
		}
	}
	
	public void clearBreakpointData() {
		breakingBreakpoint = null;
		exception = null;
	}
	
	public String getException() {
		return exception;
	}

}
