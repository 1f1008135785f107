/*
 * Connects an Eclipse launch to an embedded Mozilla browser and drives the browser's jsd debugger
 * service as a single-threaded JavaScript debug target. The constructor registers with the
 * breakpoint manager, the plug-in preferences and the browser's location events, then starts the
 * service and installs one shared ExecutionHook. Breakpoint events flow through installBreakpoint
 * and uninstallBreakpoint into the ScriptManager, which reports each new script through
 * handleScriptCreated so every JavaScript breakpoint can be tried in it. Resume, suspend and the
 * step commands run their work through syncCommunicate, set a JSDebugTargetState under stateLock
 * and fire debug events. terminate leaves any nested event loops before it clears the hooks and
 * listeners.
 */
package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.JSPreferenceInitializer;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.breakpoints.JSLineBreakpoint;
import com.privavik.javascript.debug.launching.JSLaunchConfigurationDelegate;

import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStep;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.MozillaBrowser;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.jsdIDebuggerService;
import org.mozilla.xpcom.nsIChannel;
import org.mozilla.xpcom.nsIComponentManager;
import org.mozilla.xpcom.nsIIOService;
import org.mozilla.xpcom.nsIInputStream;
import org.mozilla.xpcom.nsIObserver;
import org.mozilla.xpcom.nsIPrefBranch;
import org.mozilla.xpcom.nsIScriptableInputStream;
import org.mozilla.xpcom.nsISupports;
import org.mozilla.xpcom.nsIWebBrowser;

/**
 * Exposes exactly one JSThread for the browser and handles stepping itself, with each step command
 * changing this target's state rather than a per-thread state.
 */
public class JSDebugTarget extends JSDebugElement implements IDebugTarget, IStep,
        IBreakpointManagerListener {

    private ILaunch launch;

    /**
     * The only thread; set to null by terminate, after which getThreads returns an empty array and
     * hasThreads returns false.
     */
    private JSThread thread;

    /**
     * Written only through setState while holding stateLock; getState reads it without the lock.
     */
    private JSDebugTargetState state;

    /**
     * One hook instance serves as the breakpoint, interrupt, debugger, debug and throw hook;
     * terminate sets it to null, and getNestedEventLoopDepth then reports zero.
     */
    protected ExecutionHook executionHook;

    private nsIWebBrowser browser;

    /**
     * Looked up lazily and cached by getDebuggerService; terminate sets it to null, so a later
     * call to getDebuggerService would look it up again.
     */
    private jsdIDebuggerService debuggerService;

    /**
     * Time in milliseconds recorded by each doResume call and returned by getResumeStart.
     */
    private long start;

    /**
     * Incremented or decremented only by the script-level install and uninstall methods, and only
     * when the breakpoint reports success; resetBreakpointCounts does not touch it.
     */
    private int installedBreakpointsCount;

    /**
     * Cached by the first getName call, so later changes to the launch configuration are not
     * reflected.
     */
    private String name;

    private MozillaBrowser debugBrowser;

    /**
     * Guards state writes and the bodies of resume and the step commands; getStateLock exposes it
     * to other classes.
     */
    private Object stateLock;

    /**
     * Becomes true only as the constructor's last step, after the hooks are installed and the
     * creation event has been fired.
     */
    public boolean initialized;

    private ScriptManager scriptManager;

    /**
     * Created lazily and kept so that terminate removes the same instance it registered.
     */
    private IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener;

    private LocationListener locationListener;

    /**
     * The order matters: the thread and script manager exist before any listener can call into
     * them, the service is fetched before the hooks are set, and the ExecutionHook is created
     * before it is handed to the service.
     */
    public JSDebugTarget(ILaunch launch, MozillaBrowser debugBrowser) {
        super(null);
        // Marks this launch as the plug-in's current JavaScript launch; terminate clears this
        // again first thing.
        JSDebugPlugin.getDefault().setCurrentJavaScriptLaunch(launch);
        initialized = false;
        stateLock = new Object();
        this.launch = launch;
        this.debugBrowser = debugBrowser;
        this.browser = this.debugBrowser.getWebBrowser();
        installedBreakpointsCount = 0;
        // Starts in the RESUMED state, so canSuspend and the other queries follow from that state
        // from the outset.
        setState(JSDebugTargetState.RESUMED);
        thread = new JSThread(this);
        scriptManager = new ScriptManager(this);

        // Register as breakpoint listener to respond to breakpoints being
        // added, changed and removed.
        DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(
                this);

        // Gets breakpointManagerEnablementChanged calls, which install or uninstall every
        // JavaScript breakpoint when the manager is switched on or off globally.
        DebugPlugin.getDefault().getBreakpointManager()
                .addBreakpointManagerListener(this);

        // Register breakpoint hook preference listeners
        JSDebugPlugin.getPreferences().addPreferenceChangeListener(
                getPreferenceChangeListener());
        
        // register listener to clear all scripts
        this.debugBrowser.addLocationListener(getLocationListener());

        // This call fills the debuggerService field, which installExecutionHookIfEnabled uses
        // directly, so it must happen before the calls further down.
        jsdIDebuggerService dbgService = getDebuggerService();

        // Start the jsd service.
        nsIComponentManager componentManager = Mozilla.getInstance()
                .getComponentManager();
        // These identifiers are passed unchanged to createInstance; the returned object is used
        // only through its nsIObserver interface.
        String classID = "2fd6b7f6-eb8c-4f32-ad26-113f2c02d0fe"; //$NON-NLS-1$
        String interfaceIID = "{db242e01-e4d9-11d2-9dde-000064657374}"; //$NON-NLS-1$
        nsISupports startup = componentManager.createInstance(classID, null,
                interfaceIID);
        nsIObserver nsIObserverInterface = (nsIObserver) startup;
        // Calls observe with a null subject and empty topic and data strings.
        nsIObserverInterface.observe(null, "", ""); //$NON-NLS-1$ //$NON-NLS-2$

        // The script manager is started only after the service startup call above.
        scriptManager.start();

        // Sets the Mozilla preference security.enable_java to 0 through the preferences service.
        disableJava();

        dbgService.setFlags(1L);

        // Set up the breakpoint hook now that we have the IWebBrowser
        // configured.
        this.executionHook = new ExecutionHook(this);

        // always watch breakpoints
        dbgService.setBreakpointHook(this.executionHook);

        // Each call reads a boolean preference that defaults to false and either installs the
        // shared hook for that feature or clears it.
        installExecutionHookIfEnabled(JSPreferenceInitializer.BREAK_ON_DEBUGGER_KEYWORD);
        installExecutionHookIfEnabled(JSPreferenceInitializer.BREAK_ON_ERROR);
        installExecutionHookIfEnabled(JSPreferenceInitializer.BREAK_ON_EXCEPTION);

        // Fired only after all hooks are in place, so listeners see a fully set-up target.
        fireCreationEvent();

        initialized = true;
    }

    /**
     * Clears all known scripts as soon as the browser starts to change location; the changed
     * callback does nothing.
     */
    private LocationListener getLocationListener() {
        if (locationListener == null) {
            locationListener = new LocationListener() {

                public void changing(LocationEvent event) {
                    scriptManager.clearAllScripts();
                }
                public void changed(LocationEvent event) {
                }};
        }
        return locationListener;
    }

    /**
     * Passes every changed preference key on; keys other than the three break-on settings match no
     * branch and are ignored.
     */
    private IEclipsePreferences.IPreferenceChangeListener getPreferenceChangeListener() {
        if (preferenceChangeListener == null) {
            preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
                public void preferenceChange(
                        IEclipsePreferences.PreferenceChangeEvent event) {
                    installExecutionHookIfEnabled(event.getKey());
                }
            };
        }
        return preferenceChangeListener;
    }

    /**
     * Maps a preference key to one hook setter. If the preference is true, the shared hook is
     * installed; otherwise null clears it. For example, BREAK_ON_ERROR set to true results in
     * setDebugHook(executionHook), and setting it back to false results in setDebugHook(null).
     * Requires debuggerService to be non-null; terminate removes the preference listener before it
     * sets that field to null.
     */
    protected void installExecutionHookIfEnabled(String key) {
        ExecutionHook runHook = JSDebugPlugin.getPreferences().getBoolean(key,
                false) ? this.executionHook : null;

        if (key.equals(JSPreferenceInitializer.BREAK_ON_DEBUGGER_KEYWORD)) {
            debuggerService.setDebuggerHook(runHook);
        } else if (key.equals(JSPreferenceInitializer.BREAK_ON_ERROR)) {
            debuggerService.setDebugHook(runHook);
        } else if (key.equals(JSPreferenceInitializer.BREAK_ON_EXCEPTION)) {
            debuggerService.setThrowHook(runHook);
        }
    }
    
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Milliseconds since the epoch at the most recent doResume call; 0 until the first resume.
     */
    public long getResumeStart() {
        return start;
    }

    /**
     * Since this is a debug target, return ourselves.
     * 
     * @see IDebugElement#getDebugTarget()
     */
    public IDebugTarget getDebugTarget() {
        return this;
    }

    /**
     * This debug target has no underlying process, so return null.
     * 
     * @return null
     * @see IDebugTarget#getProcess()
     */
    public IProcess getProcess() {
        return null;
    }

    public ILaunch getLaunch() {
        return launch;
    }

    /**
     * Returns the thread for the browser.
     * 
     * @see IDebugTarget#getThreads()
     */
    public IThread[] getThreads() throws DebugException {
        if (thread == null) {
            return new IThread[] {};
        }
        return new IThread[] { thread };
    }

    public boolean hasThreads() throws DebugException {
        if (thread != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the URL of the launch configuration, or a default title.
     * 
     * @see IDebugTarget#getName()
     */
    public String getName() throws DebugException {
        // Starts from the default title and replaces it with the configuration's URL attribute,
        // using the title as that attribute's default; on a CoreException, the title is kept and
        // the error is logged.
        if (name == null) {
            name = Messages.JSDebugTarget_javaScriptDebugger_title;
            ILaunchConfiguration launchConfiguration = getLaunch()
                    .getLaunchConfiguration();
            try {
                name = launchConfiguration.getAttribute(
                        JSLaunchConfigurationDelegate.ATTRIBUTE_URL, name);
            } catch (CoreException e) {
                JSDebugPlugin.log(
                        "Could not read URL attribute of launch configuration.", //$NON-NLS-1$
                        e);
            }
        }

        return name;
    }

    /**
     * Only JSLineBreakpoint instances are handled; every other breakpoint type is refused.
     */
    public boolean supportsBreakpoint(IBreakpoint breakpoint) {
        return breakpoint instanceof JSLineBreakpoint;
    }

    public boolean canTerminate() {
        return getState().canTerminate();
    }

    public boolean isTerminated() {
        JSDebugTargetState state = getState();
        if (state == JSDebugTargetState.TERMINATED) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the current state allows termination; otherwise tears down within one
     * syncCommunicate call and ends by setting TERMINATED and firing the terminate event.
     */
    public void terminate() throws DebugException {
        if (!canTerminate()) {
            return;
        }

        // Clearing the current launch comes before the teardown work.
        JSDebugPlugin.getDefault().setCurrentJavaScriptLaunch(null);
        syncCommunicate(new Runnable() {
            public void run() {
                scriptManager.stop();
                
                // Each doResume exits at most one nested loop through the execution hook, so this
                // loops until the depth reaches zero, before the hooks and the hook field are
                // cleared.
                while (getNestedEventLoopDepth() > 0) {
                    // Resume out of nested event loops before removing the hooks.
                    doResume();
                }

                // Unregister breakpoint hook preference listeners
                JSDebugPlugin.getPreferences()
                        .removePreferenceChangeListener(
                                getPreferenceChangeListener());
                // Set to null so that a later getPreferenceChangeListener call would build a fresh
                // listener.
                preferenceChangeListener = null;

                // Clean up
                if (browser != null) {
                    browser = null;
                }

                if (debuggerService != null) {
                    
                    // The finally block sets the service and hook fields to null even if a setter
                    // or off throws; with executionHook null, getNestedEventLoopDepth returns 0
                    // from then on.
                    try {
                        debuggerService.setInterruptHook(null);
                        debuggerService.setBreakpointHook(null);
                        debuggerService.setScriptHook(null);
                        debuggerService.setDebuggerHook(null);
                        debuggerService.setDebugHook(null);
                        debuggerService.setThrowHook(null);
                        debuggerService.off();
                    } finally {
                        debuggerService = null;
                        executionHook = null;
                    }
                }

                // De-register breakpoint listener
                DebugPlugin.getDefault().getBreakpointManager()
                        .removeBreakpointListener(JSDebugTarget.this);
                DebugPlugin.getDefault().getBreakpointManager()
                        .removeBreakpointManagerListener(JSDebugTarget.this);

                // The location listener is removed only from a widget that is not disposed; if the
                // widget is already disposed, the locationListener field keeps its value.
                if (debugBrowser != null && !debugBrowser.isDisposed()) {
                    debugBrowser.removeLocationListener(locationListener);
                    locationListener = null;
                }
                if (debugBrowser != null) {
                    debugBrowser = null;
                }
                
                // Resets each breakpoint's installed count before the state becomes TERMINATED and
                // the event is fired.
                resetBreakpointCounts();
                thread = null;
                setState(JSDebugTargetState.TERMINATED);
                fireTerminateEvent();
            }
        });
    }

    /**
     * @return the current depth of nesting of internal event loop
     */
    protected int getNestedEventLoopDepth() {
        // Returns zero when no hook exists, as after terminate.
        if (executionHook == null) {
            return 0;
        }
        return executionHook.getNestedEventLoopDepth();
    }

    /**
     * Brings each JavaScript breakpoint's own installed count back to zero by adding its negation;
     * for example, a count of 3 gets modifyInstalledCount(-3). Counts of zero or below are left
     * alone.
     */
    private void resetBreakpointCounts() {
        // Stamp breakpoint installation counters to zero.
        IBreakpoint[] breakpoints = getAllJSBreakpoints();
        for (int i = 0; i < breakpoints.length; i++) {
            JSLineBreakpoint breakpoint = (JSLineBreakpoint) breakpoints[i];
            int installed = breakpoint.getInstalledCount();
            if (installed > 0) {
                breakpoint.modifyInstalledCount(-1 * installed);
            }
        }
    }

    /**
     * Does nothing while the breakpoint manager is globally disabled; otherwise the ScriptManager
     * does the installation through syncCommunicate.
     */
    protected void installBreakpoint(final JSLineBreakpoint breakpoint) {
        if (!DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
            return;
        }
        syncCommunicate(new Runnable() {
            public void run() {
                scriptManager.installBreakpoint(breakpoint);
            }
        });
    }

    /**
     * Unlike installation, this is not gated on the manager's enablement, so disabling the manager
     * can still uninstall breakpoints.
     */
    protected void uninstallBreakpoint(final JSLineBreakpoint breakpoint,
            final IMarkerDelta delta) {
        syncCommunicate(new Runnable() {
            public void run() {
                scriptManager.uninstallBreakpoint(breakpoint, delta);
            }
        });
    }

    public boolean canResume() {
        return getState().canResume();
    }

    public boolean canSuspend() {
        return getState().canSuspend();
    }

    public boolean isSuspended() {
        return getState().isSuspended();
    }

    public jsdIDebuggerService getDebuggerService() {
        // Looks the service up by contract ID and interface IID on first use and caches the
        // result.
        if (this.debuggerService == null) {
            debuggerService = (jsdIDebuggerService) getServiceManager()
                    .getServiceByContractID("@mozilla.org/js/jsd/debugger-service;1", //$NON-NLS-1$
                            "{9dd9006a-4e5e-4a80-ac3d-007fb7335ca4}"); //$NON-NLS-1$
        }
        return this.debuggerService;
    }

    /**
     * Does nothing unless the state allows it. Under stateLock it moves RESUMING to RESUMED and
     * fires the target and thread resume events with CLIENT_REQUEST.
     */
    public void resume() throws DebugException {
        if (!canResume()) {
            return;
        }
        syncCommunicate(new Runnable() {
            public void run() {
                synchronized (stateLock) {
                    setState(JSDebugTargetState.RESUMING);
                    fireChangeEvent(DebugEvent.STATE);
                    // Clearing the interrupt hook stops a pending suspend or step request from
                    // stopping execution again after the resume.
                    debuggerService.setInterruptHook(null);
                    doResume();

                    setState(JSDebugTargetState.RESUMED);
                    fireResumeEvent(DebugEvent.CLIENT_REQUEST);
                    getThread().fireResumeEvent(DebugEvent.CLIENT_REQUEST);
                }
            }
        });
    }

    /**
     * Stamps the resume time, clears the thread's breakpoint data and leaves one nested event loop
     * if any is active; resume and the step commands call it while they hold stateLock.
     */
    private void doResume() {
        if (JSDebugPlugin.DEBUG_THREADS) {
            JSDebugPlugin
                    .printThreadDebugMessage(this, "doResume()"); //$NON-NLS-1$
        }

        start = System.currentTimeMillis();
        if (thread != null) {
            thread.clearBreakpointData();
        }

        // Leaves only one level per call; terminate calls this repeatedly to unwind every level.
        if (getNestedEventLoopDepth() > 0 && executionHook != null) {
            executionHook.exitNestedEventLoop(debuggerService);
        }
    }

    /**
     * Only requests the suspension: it sets SUSPENDING, fires a state change and installs the
     * interrupt hook, but this method does not set a suspended state itself.
     */
    public void suspend() throws DebugException {
        if (!canSuspend()) {
            return;
        }

        syncCommunicate(new Runnable() {
            public void run() {
                setState(JSDebugTargetState.SUSPENDING);
                fireChangeEvent(DebugEvent.STATE);
                debuggerService.setInterruptHook(executionHook);
            }
        });
    }

    public boolean canDisconnect() {
        return false;
    }

    public void disconnect() throws DebugException {
        // disconnecting is not supported
    }

    public boolean isDisconnected() {
        return false;
    }

    public boolean supportsStorageRetrieval() {
        return false;
    }

    public IMemoryBlock getMemoryBlock(long startAddress, long length)
            throws DebugException {
        return null;
    }

    /**
     * Breakpoints of other types are ignored.
     */
    public void breakpointAdded(IBreakpoint breakpoint) {
        if (breakpoint instanceof JSLineBreakpoint) {
            installBreakpoint((JSLineBreakpoint) breakpoint);
        }
    }

    /**
     * Acts only when the ENABLED marker attribute differs from its old value in the delta; for
     * example, old false and now true installs the breakpoint. Other attribute changes, or a null
     * delta, do nothing.
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (breakpoint instanceof JSLineBreakpoint) {
            boolean enabled = breakpoint.getMarker().getAttribute(
                    IBreakpoint.ENABLED, false);
            if (delta != null
                    && enabled != delta.getAttribute(IBreakpoint.ENABLED,
                            false)) {
                if (enabled) {
                    installBreakpoint((JSLineBreakpoint) breakpoint);
                } else {
                    uninstallBreakpoint((JSLineBreakpoint) breakpoint, delta);
                }
            }
        }
    }

    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (breakpoint instanceof JSLineBreakpoint) {
            uninstallBreakpoint((JSLineBreakpoint) breakpoint, delta);
        }
    }

    /**
     * Looks up the Mozilla preferences service and turns the security.enable_java preference off.
     */
    private void disableJava() {
        nsIPrefBranch prefBranch = (nsIPrefBranch) getServiceManager()
                .getServiceByContractID("@mozilla.org/preferences-service;1", //$NON-NLS-1$
                        "{56c35506-f14b-11d3-99d3-ddbfac2ccf65}"); //$NON-NLS-1$
        prefBranch.setBoolPref("security.enable_java", 0); //$NON-NLS-1$
    }

    public nsIWebBrowser getWebBrowser() {
        return browser;
    }

    public JSThread getThread() {
        return thread;
    }

    public boolean canStepInto() {
        return getState().canStepInto();
    }

    public boolean canStepOver() {
        return getState().canStepOver();
    }

    public boolean canStepReturn() {
        return getState().canStepReturn();
    }

    public boolean isStepping() {
        return getState().isStepping();
    }

    /**
     * initializeStep's DebugException cannot leave the Runnable, so it is stored in a one-element
     * array and rethrown after syncCommunicate returns. On that failure, the state is unchanged
     * and execution is not resumed.
     */
    public void stepInto() throws DebugException {
        if (!canStepInto()) {
            return;
        }
        final DebugException[] exception = new DebugException[1];
        syncCommunicate(new Runnable() {
            public void run() {
                synchronized (stateLock) {
                    try {
                        executionHook.initializeStep();
                    } catch (DebugException e) {
                        // Tell the UI about our error.
                        exception[0] = e;
                        return;
                    }

                    // The stepping state and interrupt hook are set before doResume, so that the
                    // resumed execution runs with the step request in place.
                    setState(JSDebugTargetState.STEPPING_INTO);
                    debuggerService.setInterruptHook(executionHook);
                    doResume();

                    fireResumeEvent(DebugEvent.STEP_INTO);
                    getThread().fireResumeEvent(DebugEvent.STEP_INTO);
                }
            }
        });

        if (exception[0] != null) {
            throw exception[0];
        }
    }

    /**
     * Same sequence as stepInto, with the STEPPING_OVER state and STEP_OVER events.
     */
    public void stepOver() throws DebugException {
        if (!canStepOver()) {
            return;
        }
        final DebugException[] exception = new DebugException[1];
        syncCommunicate(new Runnable() {
            public void run() {
                synchronized (stateLock) {
                    try {
                        executionHook.initializeStep();
                    } catch (DebugException e) {
                        // Tell the UI about our error.
                        exception[0] = e;
                        return;
                    }

                    setState(JSDebugTargetState.STEPPING_OVER);
                    debuggerService.setInterruptHook(executionHook);
                    doResume();

                    fireResumeEvent(DebugEvent.STEP_OVER);
                    getThread().fireResumeEvent(DebugEvent.STEP_OVER);
                }
            }
        });

        if (exception[0] != null) {
            throw exception[0];
        }
    }

    /**
     * Same sequence as stepInto, with the STEPPING_RETURN state and STEP_RETURN events.
     */
    public void stepReturn() throws DebugException {
        if (!canStepReturn()) {
            return;
        }
        final DebugException[] exception = new DebugException[1];
        syncCommunicate(new Runnable() {
            public void run() {
                synchronized (stateLock) {
                    try {
                        executionHook.initializeStep();
                    } catch (DebugException e) {
                        // Tell the UI about our error.
                        exception[0] = e;
                        return;
                    }

                    setState(JSDebugTargetState.STEPPING_RETURN);
                    debuggerService.setInterruptHook(executionHook);
                    doResume();

                    fireResumeEvent(DebugEvent.STEP_RETURN);
                    getThread().fireResumeEvent(DebugEvent.STEP_RETURN);
                }
            }
        });

        if (exception[0] != null) {
            throw exception[0];
        }
    }

    /**
     * Change the state of this debug target
     * 
     * @param state
     *            the new state for this debug target
     * @see JSDebugTargetState
     */
    public void setState(JSDebugTargetState state) {
        // Serialises writes with the resume and step bodies, which hold the same lock.
        synchronized (stateLock) {
            this.state = state;
        }
    }

    /**
     * Return the current state of this debug target
     * 
     * @see JSDebugTargetState
     */
    public JSDebugTargetState getState() {
        return this.state;
    }


    /**
     * Returns all breakpoints registered with the breakpoint manager for the
     * JavaScript debug model.
     * 
     * @return an array of JavaScript breakpoints.
     */
    private IBreakpoint[] getAllJSBreakpoints() {
        return DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JSDebugPlugin.MODEL_IDENTIFIER);
    }

    /**
     * When a new script is created, attempt to install each JavaScript
     * breakpoint in it.
     */
    public void handleScriptCreated(JSScript newScript) {
        // Casts each breakpoint registered for this model to JSLineBreakpoint and tries to install
        // it in the new script.
        IBreakpoint[] breakpoints = getAllJSBreakpoints();

        for (int i = 0; i < breakpoints.length; i++) {
            installBreakpoint((JSLineBreakpoint) breakpoints[i], newScript);
        }
    }
    
    /**
     * Returns early if the manager is disabled or the breakpoint is disabled; if enablement cannot
     * be read, the error is logged and installation is still attempted. The counter rises only
     * when install reports success.
     */
    public void installBreakpoint(JSLineBreakpoint breakpoint, JSScript script) {
        if (JSDebugPlugin.DEBUG_BREAKPOINTS) {
            try {
                System.out
                        .println(MessageFormat
                                .format(
                                        "Installing breakpoint in {0} on line {1}", //$NON-NLS-1$ 
                                        breakpoint.getURL(),
                                        new Integer(breakpoint.getLineNumber())));
            } catch (CoreException e) {
            }
        }

        if (!DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
            return;
        }

        try {
            if (!breakpoint.isEnabled()) {
                return;
            }
        } catch (CoreException e) {
            JSDebugPlugin.log("Could not read breakpoint enablement.", e); //$NON-NLS-1$
        }

        if (breakpoint.install(script)) {
            installedBreakpointsCount++;
        }
    }

    public void uninstallBreakpoint(JSLineBreakpoint breakpoint,
            JSScript js, IMarkerDelta delta) {
        if (JSDebugPlugin.DEBUG_BREAKPOINTS) {
            System.out.println(MessageFormat
                    .format("Uninstalling breakpoint: {0}", breakpoint)); //$NON-NLS-1$
        }

        // The counter falls only when the breakpoint reports a successful uninstall.
        if (breakpoint.uninstall(js, delta)) {
            installedBreakpointsCount--;
        }
    }

    /**
     * The script clears its own breakpoints; neither the breakpoints' counts nor
     * installedBreakpointsCount are changed here.
     */
    public void handleScriptDestroyed(JSScript js) {
        js.clearAllBreakpoints();
    }

    /**
     * Collects the JavaScript breakpoints that can be installed in the frame's script. If no
     * script is found, a new RuntimeException is logged to record the call stack, and the filter
     * still runs with a null script.
     */
    public JSLineBreakpoint[] getBreakpoints(JSStackFrame frame) {
        IBreakpoint[] breakpoints = getAllJSBreakpoints();
        List breakpointsForScript = new ArrayList();

        JSScript js = scriptManager.getScript(frame);
        if (js == null) {
            JSDebugPlugin.log(
                    "Could not locate script for frame:", new RuntimeException()); //$NON-NLS-1$
        }

        for (int i = 0; i < breakpoints.length; i++) {
            JSLineBreakpoint breakpoint = (JSLineBreakpoint) breakpoints[i];
            if (breakpoint.canInstallIn(js)) {
                breakpointsForScript.add(breakpoint);
            }
        }

        return (JSLineBreakpoint[]) breakpointsForScript
                .toArray(new JSLineBreakpoint[breakpointsForScript.size()]);
    }
    
    public Object getStateLock() {
        return stateLock;
    }

    /**
     * Ignored once terminated; otherwise every JavaScript breakpoint is installed or uninstalled
     * to match the new global enablement, with a null delta for uninstalls.
     */
    public void breakpointManagerEnablementChanged(boolean enabled) {
        if (getState().isTerminated()) {
            return;
        }

        IBreakpoint[] breakpoints = getAllJSBreakpoints();
        for (int i = 0; i < breakpoints.length; i++) {
            JSLineBreakpoint breakpoint = (JSLineBreakpoint) breakpoints[i];
            if (enabled) {
                installBreakpoint(breakpoint);
            } else {
                uninstallBreakpoint(breakpoint, null);
            }
        }
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    /**
     * Returns the first installed breakpoint whose URL and line both match, or null if none match.
     * A CoreException on one breakpoint is logged, and the search moves on to the next one.
     */
    public JSLineBreakpoint getInstalledBreakpoint(String url, int lineNumber) {
        IBreakpoint[] breakpoints = getAllJSBreakpoints();
        for (int i = 0; i < breakpoints.length; i++) {
            JSLineBreakpoint breakpoint = (JSLineBreakpoint) breakpoints[i];
            try {
                if (breakpoint.isInstalled() && url.equals(breakpoint.getURL())
                    && lineNumber == breakpoint.getLineNumber()) {
                    return breakpoint;
                }
            } catch (CoreException e) {
                JSDebugPlugin.log(
                        "Could not read line number.", e);//$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * Returns null once terminated. Otherwise it creates an IO service, opens a channel for the
     * URL's external form, wraps the channel's stream in a scriptable input stream, and returns
     * both wrapped so the caller can read through the standard InputStream API.
     */
    public InputStream getInputStream(URL url) {
        if (isTerminated()) {
            return null;
        }

        if (JSDebugPlugin.DEBUG_CACHE) {
            System.out.println("Reading cache for " + url); //$NON-NLS-1$
        }

        try {
            nsIComponentManager manager = Mozilla.getInstance()
                    .getComponentManager();
            String ioServiceClassID = "@mozilla.org/network/io-service;1"; //$NON-NLS-1$
            String ioServiceIID = "{bddeda3f-9020-4d12-8c70-984ee9f7935e}"; //$NON-NLS-1$
            nsIIOService io = (nsIIOService) manager
                    .createInstanceByContractID(ioServiceClassID, null,
                            ioServiceIID);
            nsIChannel channel = io.newChannel(url.toExternalForm(), null, null);
            channel.setLoadFlags(1024L);
            nsIInputStream is = channel.open();
            nsIScriptableInputStream stream = (nsIScriptableInputStream) manager
                    .createInstanceByContractID(
                            "@mozilla.org/scriptableinputstream;1", null, //$NON-NLS-1$
                            "{a2a32f90-9b90-11d3-a189-0050041caf44}"); //$NON-NLS-1$
            stream.init(is);

            // The channel is passed together with the stream to MozillaInputStreamWrapper.
            return new MozillaInputStreamWrapper(stream, channel);
        } finally {
            // Because this is in the finally block, the debug message prints even when opening the
            // channel or creating a stream throws.
            if (JSDebugPlugin.DEBUG_CACHE) {
                System.out.println("Read cache for " + url); //$NON-NLS-1$
            }
        }
    }
}
