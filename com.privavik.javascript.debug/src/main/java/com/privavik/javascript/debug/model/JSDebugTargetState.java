package com.privavik.javascript.debug.model;

import org.mozilla.xpcom.jsdIStackFrame;
import org.mozilla.xpcom.jsdIValue;

/**
 * Represents the state which a debug target is currently in
 * 
 */
public abstract class JSDebugTargetState {

    /**
     * The private constructor means only the nested classes here can extend this type, so the
     * constants below are the complete set of states and can be compared by identity.
     */
    private JSDebugTargetState() {
        // do nothing
    }

    // Capabilities

    /**
     * Whether the target can be terminated
     * 
     * @return
     */
    public boolean canTerminate() {
        // Every state can be terminated except TERMINATED, which overrides this method.
        return true;
    }

    /**
     * @see IDebugElement
     */
    public boolean isTerminated() {
        return false;
    }

    /**
     * @see IDebugElement
     */
    public boolean isSuspended() {
        return false;
    }

    /**
     * @see ISuspendResume
     */
    public boolean canSuspend() {
        return false;
    }

    /**
     * @see ISuspendResume
     */
    public boolean canResume() {
        return false;
    }

    /**
     * @see IStep
     */
    public boolean canStepInto() {
        return false;
    }

    /**
     * @see IStep
     */
    public boolean canStepOver() {
        return false;
    }

    /**
     * @see IStep
     */
    public boolean canStepReturn() {
        return false;
    }

    /**
     * @see IStep
     */
    public boolean isStepping() {
        return false;
    }

    // Terminated state

    public static final JSDebugTargetState TERMINATED = new TerminatedState();

    private static class TerminatedState extends JSDebugTargetState {
        private TerminatedState() {
            super();
        }

        public boolean canTerminate() {
            return false;
        }

        public boolean isTerminated() {
            return true;
        }
    }

    // resumed state

    /**
     * The state for the interval between the resume() call returning, and a
     * breakpoint has stopped execution
     */
    public static final JSDebugTargetState RESUMED = new ResumedState();

    /**
     * While running, the only permitted action is suspend. An engine interrupt in this state is
     * handled as a suspend through hook.handleSuspend.
     */
    private static class ResumedState extends JSDebugTargetState implements
            IInterruptableState {

        private ResumedState() {
            super();
        }

        public boolean canSuspend() {
            return true;
        }

        public long handleInterrupted(ExecutionHook hook, jsdIStackFrame frame,
                jsdIValue val) {
            return hook.handleSuspend(frame, val);
        }
    }

    // suspended state

    /**
     * The state for the interval between the suspend() event happening, and the
     * script actually being resumed
     */
    public static final JSDebugTargetState SUSPENDED = new SuspendedState();

    private static class SuspendedState extends JSDebugTargetState {
        private SuspendedState() {
            super();
        }

        public boolean isSuspended() {
            return true;
        }

        public boolean canResume() {
            return true;
        }

        public boolean canStepInto() {
            return true;
        }

        public boolean canStepOver() {
            return true;
        }

        public boolean canStepReturn() {
            return true;
        }
    }

    // suspending state

    /**
     * The state for when the JS engine is trying to suspend a running script
     */
    public static final JSDebugTargetState SUSPENDING = new SuspendingState();

    /**
     * This state inherits the running capabilities from ResumedState but refuses a second suspend
     * while one is pending. Interrupts still go to handleSuspend.
     */
    private static class SuspendingState extends ResumedState implements
            IInterruptableState {
        private SuspendingState() {
            super();
        }

        public boolean canSuspend() {
            return false;
        }

        public long handleInterrupted(ExecutionHook hook, jsdIStackFrame frame,
                jsdIValue val) {
            return hook.handleSuspend(frame, val);
        }
    }

    // resuming state

    /**
     * The state for when the JS engine is trying to resume a running script
     */
    public static final JSDebugTargetState RESUMING = new ResumingState();

    /**
     * This state extends SuspendedState, so isSuspended() stays true until the engine actually
     * resumes. Resume and every step action are disabled meanwhile, and interrupts go to
     * handleResume.
     */
    private static class ResumingState extends SuspendedState implements
            IInterruptableState {
        private ResumingState() {
            super();
        }

        public boolean canResume() {
            return false;
        }

        public boolean canStepInto() {
            return false;
        }

        public boolean canStepOver() {
            return false;
        }

        public boolean canStepReturn() {
            return false;
        }

        public long handleInterrupted(ExecutionHook hook, jsdIStackFrame frame,
                jsdIValue val) {
            return hook.handleResume(frame, val);
        }
    }

    // stepping states

    /**
     * A state for when the debugger has called step, and is waiting for the
     * interpreter to indicate that it has stopped
     * 
     */
    public static final JSDebugTargetState STEPPING_INTO = new SteppingIntoState();
    public static final JSDebugTargetState STEPPING_OVER = new SteppingOverState();
    public static final JSDebugTargetState STEPPING_RETURN = new SteppingReturnState();

    /**
     * This class extends ResumedState, so canSuspend() with no arguments stays true while
     * stepping. The three-argument canSuspend decides whether a given stop ends the step.
     */
    public static abstract class SteppingState extends ResumedState implements
            IInterruptableState {
        public SteppingState() {
            super();
        }

        /**
         * Whether or not to suspend execution on this event
         * 
         * @return
         */
        public abstract boolean canSuspend(jsdIStackFrame frame, int startLine,
                int stackDepth);

        /**
         * Counts the given frame and all of its callers: a frame with two callers gives 3, and
         * null gives 0. It walks the whole chain on every call.
         */
        protected int getStackDepth(jsdIStackFrame frame) {
            int depth = 0;
            while (frame != null) {
                frame = frame.getCallingFrame();
                depth++;
            }
            return depth;
        }

        public boolean isStepping() {
            return true;
        }

        public long handleInterrupted(ExecutionHook hook, jsdIStackFrame frame,
                jsdIValue val) {
            return hook.handleStepInterrupt(frame, val);
        }
    }

    /**
     * Stops at the first event on a different line or at any different depth, whether entering or
     * leaving a function.
     */
    private static class SteppingIntoState extends SteppingState {
        public boolean canSuspend(jsdIStackFrame frame, int startLine,
                int stackDepth) {
            // suspend if we've changed lines or changed stack level
            return frame.getLine() != startLine
                    || getStackDepth(frame) != stackDepth;
        }
    }

    /**
     * Deeper frames, such as calls made from the current line, are ignored. For example, starting
     * at line 10 with depth 3, an event at depth 4 does not stop. An event at depth 3 on line 11
     * stops, and so does any event at depth 2.
     */
    private static class SteppingOverState extends SteppingState {
        public boolean canSuspend(jsdIStackFrame frame, int startLine,
                int stackDepth) {
            int currentStackDepth = getStackDepth(frame);

            // suspend if we've left the stack or moved off the line we
            // were on
            return currentStackDepth < stackDepth
                    || (currentStackDepth == stackDepth && frame.getLine() != startLine);
        }
    }

    /**
     * Stops only once the depth falls below the starting depth, for example from 3 to 2. Other
     * lines in the same frame do not stop.
     */
    private static class SteppingReturnState extends JSDebugTargetState.SteppingState {
        public boolean canSuspend(jsdIStackFrame frame, int startLine,
                int stackDepth) {
            // suspend if we've returned back up the stack
            return getStackDepth(frame) < stackDepth;
        }
    }

    /**
     * Only states that expect an engine interrupt implement this interface; SUSPENDED and
     * TERMINATED do not. The return value is whatever the matching ExecutionHook handler returns.
     */
    public static interface IInterruptableState {
        public long handleInterrupted(ExecutionHook hook, jsdIStackFrame frame,
                jsdIValue val);
    }
}
