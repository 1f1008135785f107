/*
 * Receives execution callbacks from the Mozilla JavaScript debugger service and turns them into
 * Eclipse debug suspensions. onExecute dispatches by hook type: interrupts are passed to the
 * target's current state when it is an IInterruptableState, while debugger keywords, breakpoints,
 * debug requests and throws suspend immediately. A suspension updates the thread's frames, sets
 * the target state to SUSPENDED and fires suspend events under the target's state lock, then
 * blocks in a nested SWT event loop running on a newly pushed event queue. The loops are kept on a
 * stack, and exitNestedEventLoop stops the innermost one, which lets the hook return
 * RETURN_CONTINUE so the script resumes.
 */
package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.JSDebugPlugin;

import java.util.Stack;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.jsdIDebuggerService;
import org.mozilla.xpcom.jsdIExecutionHook;
import org.mozilla.xpcom.jsdIStackFrame;
import org.mozilla.xpcom.jsdIValue;
import org.mozilla.xpcom.nsIEventQueue;
import org.mozilla.xpcom.nsIEventQueueService;
import org.mozilla.xpcom.nsIServiceManager;
import org.mozilla.xpcom.nsISupports;

public class ExecutionHook implements nsISupports, jsdIExecutionHook {
	protected static final String	ON_EXECUTE = "onExecute";	// $NON-NLS-1$

	/**
	 * Frame count and top-frame line captured by initializeStep and passed to
	 * SteppingState.canSuspend to decide where a step ends.
	 */
	private int      stackDepth;
	private int      lineNumber;
	/**
	 * Running EventLoop objects with the innermost on top; its size is the number of hooks
	 * currently suspended.
	 */
	private Stack    nestedEventLoops;
	private JSDebugTarget debugTarget;


	public ExecutionHook(JSDebugTarget debugTarget)
	{
		this.debugTarget = debugTarget;
		this.nestedEventLoops   = new Stack();
	}

	// --- jsdIExecutionHook

	public long onExecute(
			jsdIStackFrame frame,
			long hookType,
			jsdIValue[] valueHolder)
	{
		// The debugger service passes the value in a one-element holder, and only the first
		// element is read.
		jsdIValue value = valueHolder[0];

		if (JSDebugPlugin.DEBUG_HOOKS) printDebug(ON_EXECUTE, true);
		try {
			// Once the target is terminated, every callback lets the script continue.
			if (debugTarget.isTerminated())
			{
				return jsdIExecutionHook.RETURN_CONTINUE;
			}

			long returnValue;
			switch ((int) hookType) {

			// Interrupts are decided by the target's current state rather than here, for example
			// by a stepping state.
			case (int) jsdIExecutionHook.TYPE_INTERRUPTED:
				return handleInterrupted(frame, value);

			case (int) jsdIExecutionHook.TYPE_DEBUGGER_KEYWORD:
			case (int) jsdIExecutionHook.TYPE_BREAKPOINT:       // Reason: breakpoint
				// If we encounter this case, fall through to suspend the debugger...
			case (int) jsdIExecutionHook.TYPE_DEBUG_REQUESTED:
			case (int) jsdIExecutionHook.TYPE_THROW:            // Reason: error or exception
				returnValue = handleBreakpoint(frame, value);
				break;

			default:
				returnValue = jsdIExecutionHook.RETURN_CONTINUE;
				break;
			}
			return returnValue;
		} catch (RuntimeException e) {
			JSDebugPlugin.log("Caught exception during nested call.", e); //$NON-NLS-1$
			return jsdIExecutionHook.RETURN_CONTINUE;
		} finally {
			if (JSDebugPlugin.DEBUG_HOOKS) printDebug(ON_EXECUTE, false);
		}
	}

	/**
	 * A stray interrupt in any state that cannot handle it is logged and never suspends.
	 */
	private long handleInterrupted(jsdIStackFrame frame, jsdIValue value)
	{
		JSDebugTargetState state = getDebugTargetState();
		if (!(state instanceof JSDebugTargetState.IInterruptableState))
		{
			JSDebugPlugin.log("Non transition state received handleInterrupted: " + state, new RuntimeException()); //$NON-NLS-1$
			return jsdIExecutionHook.RETURN_CONTINUE;
		}

		return ((JSDebugTargetState.IInterruptableState) state).handleInterrupted(this, frame, value);
	}

	/**
	 * Suspends with CLIENT_REQUEST detail and does not return until exitNestedEventLoop stops the
	 * nested loop.
	 */
	public long handleSuspend(jsdIStackFrame frame, jsdIValue value)
	{
		// The lock covers only the frame, state and event updates and is released before the
		// blocking loop, so it is not held while suspended.
		synchronized (this.debugTarget.getStateLock())
		{
			JSThread thread = this.debugTarget.getThread();
			thread.setFrames(frame);

			this.debugTarget.setState(JSDebugTargetState.SUSPENDED);
			this.debugTarget.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
			thread.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
		}

		// Since we are in an nsIExecutionHook, we need to enter a sub event loop so
		// that the messages for the jsd service are processed.
		this.doNestedEventLoop(debugTarget.getDebuggerService()); // resumes on nested loop exit...

		if (JSDebugPlugin.DEBUG) {
			printProfile(debugTarget);
		}

		return jsdIExecutionHook.RETURN_CONTINUE;
	}


    private void doNestedEventLoop(jsdIDebuggerService debugService)
    {
		nsIEventQueueService eventService = getEventQueueService(); // local var
		// The new queue is popped once the loop ends, restoring the thread's previous queue.
		nsIEventQueue currentThreadQueue = eventService.pushThreadEventQueue(); // new event queue

		EventLoop eventLoop = new EventLoop();

		// push it
		nestedEventLoops.push(eventLoop);

		eventLoop.run();

		eventService.popThreadEventQueue(currentThreadQueue);
    }

	/**
	 * Looks up the service through the Mozilla service manager using the contract id and interface
	 * id below.
	 */
	public nsIEventQueueService getEventQueueService()
	{
		Mozilla mozilla = Mozilla.getInstance();
		String id = "@mozilla.org/event-queue-service;1"; //$NON-NLS-1$
		String iid = "{a6cf90dc-15b3-11d2-932e-00805f8add32}"; //$NON-NLS-1$
		nsIServiceManager serviceManager = mozilla.getServiceManager();
		return (nsIEventQueueService) serviceManager.getServiceByContractID(id, iid);
	}

	public long handleStepInterrupt(final jsdIStackFrame frame, jsdIValue returnValue)
	{
		// When the stepping state says this frame does not end the step, the script continues
		// without suspending.
		if (canSuspend(frame))
		{
			synchronized (this.debugTarget.getStateLock())
			{
				JSThread thread = this.debugTarget.getThread();

				// Update the stack frames for the thread.
				thread.setFrames(frame);

				this.debugTarget.setState(JSDebugTargetState.SUSPENDED);
				this.debugTarget.fireSuspendEvent(DebugEvent.STEP_END);
				thread.fireSuspendEvent(DebugEvent.STEP_END);
			}

			// Since we are in an nsIExecutionHook, we need to enter a sub event loop
			// so that the messages for the jsd service are processed.
			this.doNestedEventLoop(this.debugTarget.getDebuggerService());
			if (JSDebugPlugin.PROFILE) printProfile(debugTarget);
		}
		return jsdIExecutionHook.RETURN_CONTINUE;
	}

	private JSDebugTargetState getDebugTargetState()
    {
		return this.debugTarget.getState();
    }

	private long handleBreakpoint(jsdIStackFrame frame, jsdIValue value)
	{
		synchronized (this.debugTarget.getStateLock())
		{
			// Update the stack frames for the thread.
			JSThread thread = this.debugTarget.getThread();
			thread.setFrames(frame);
			try
			{
				// A failure here is logged, but the suspension still takes place.
				thread.initializeBreakpointData(value);
			}
			catch (DebugException e)
			{
				JSDebugPlugin.log("Could not initialize breakpoint data", e); //$NON-NLS-1$
			}

			this.debugTarget.setState(JSDebugTargetState.SUSPENDED);
			this.debugTarget.fireSuspendEvent(DebugEvent.BREAKPOINT);
			thread.fireSuspendEvent(DebugEvent.BREAKPOINT);
		}

		// Since we are in an nsIExecutionHook, we need to enter a sub event loop so
		// that the messages for the jsd service are processed.
		doNestedEventLoop(debugTarget.getDebuggerService()); // resumes on nested loop exit...

		if (JSDebugPlugin.PROFILE) printProfile(debugTarget);

		return jsdIExecutionHook.RETURN_CONTINUE;
	}

	/**
	 * Perform setup in preparation for stepping.
	 *
	 * @throws DebugException
	 */
	public void initializeStep() throws DebugException
    {
		JSThread thread = this.debugTarget.getThread();
		IStackFrame[] frames = thread.getStackFrames();
		this.stackDepth = frames.length;
        this.lineNumber = ((JSStackFrame) frames[0]).getLineNumber();
    }

	private boolean canSuspend(jsdIStackFrame frame){
		JSDebugTargetState s = this.getDebugTargetState();
		// Outside a stepping state, a step interrupt never suspends.
		if (s instanceof JSDebugTargetState.SteppingState)
			return ((JSDebugTargetState.SteppingState) s).canSuspend(frame, this.lineNumber, this.stackDepth);

		return false;
	}

	/**
	 * Takes no action and always lets the script continue.
	 */
	public long handleResume(jsdIStackFrame frame, jsdIValue returnValue)
	{
		return jsdIExecutionHook.RETURN_CONTINUE;
	}

	/**
	 * Stops the innermost loop and returns how many remain, so with two nested suspensions it
	 * returns 1. Stack.pop throws EmptyStackException when no loop is running.
	 */
	public long exitNestedEventLoop(jsdIDebuggerService debugService)
	{
		EventLoop nestedEventLoop = (EventLoop)this.nestedEventLoops.pop();
		// stop only clears a flag; the loop ends after its current readAndDispatch or sleep
		// returns.
		nestedEventLoop.stop();
        return this.nestedEventLoops.size();
	}

	/**
	 * Utility class for doNestedEventLoop().
	 */
	private static class EventLoop
	{
		/**
		 * Cleared by stop and checked by run before each dispatch.
		 */
		private boolean runEventLoop;

		private void run()
		{
			Display display = Display.getCurrent();
			this.runEventLoop = true;
			// The loop also ends when the workbench stops running, so a suspended hook cannot
			// block past shutdown.
			while (this.runEventLoop && PlatformUI.isWorkbenchRunning())
			{
				try {
					if (!display.readAndDispatch())
						display.sleep();
				} catch (Throwable t) {
					JSDebugPlugin.log("Exception encountered during nested event loop", t);
					if (t instanceof ThreadDeath) {
						throw (ThreadDeath)t;
					}
					if (t instanceof Error) {
						// rethrow so that it can be handled
						throw (Error)t;
					}
				}
			}
		}

		public void stop()
		{
			this.runEventLoop = false;
		}
	}

	protected void printDebug(String hook, boolean entered)
	{
		if (JSDebugPlugin.DEBUG_HOOKS) System.out.println((entered ? "-->>" : "<<--") + this + "::" + hook);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	}

	protected void printProfile(JSDebugTarget target){
		// Milliseconds since the target recorded the start of its resume.
		long elapsed = System.currentTimeMillis() - target.getResumeStart();
		System.out.println("Resume took: " + elapsed + "ms");
	}

	public int getNestedEventLoopDepth()
    {
	    return this.nestedEventLoops.size();
    }

	/**
	 * Delegates to Mozilla.queryInterface so the native side can obtain this object under the
	 * interface it asks for.
	 */
	public nsISupports queryInterface(String iid)
	{
		return Mozilla.queryInterface(this, iid);
	}

}
