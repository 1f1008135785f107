/*
 * Defines a JavaScript line breakpoint backed by a workspace marker. The constructors create the
 * marker and its attributes inside one workspace operation, then register the breakpoint with the
 * debug plugin's breakpoint manager. During a debug session, install and uninstall use
 * canInstallIn to decide whether a JSScript matches. A breakpoint on the workspace root matches by
 * URL; any other breakpoint matches by mapping the script to a file through the current launch's
 * JSSourceLocator. A successful install or uninstall sets or clears the line in the script and
 * adjusts an installed count stored as a marker attribute, through a job scheduled on the
 * resource; isInstalled reads that count back.
 */
package com.privavik.javascript.debug.breakpoints;

import com.privavik.eclipse.core.PrivavikCoreRTException;
import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.model.JSScript;
import com.privavik.javascript.debug.sourcelookup.JSSourceLocator;
import com.privavik.javascript.debug.ui.JSLineBreakpointWorkbenchAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LineBreakpoint;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class JSLineBreakpoint extends LineBreakpoint {
	
	/**
	 * Marker attribute keys. The installed count starts at 0 in createAttributes and
	 * modifyInstalledCount keeps it from going below 0. The URL key holds the external form of the
	 * URL given to the constructor.
	 */
	protected static final String JS_BREAKPOINT_INSTALLED_COUNT = "com.privavik.javascript.debug.breakpoint.installedCount"; //$NON-NLS-1$
	protected static final String JS_BREAKPOINT_URL = "com.privavik.javascript.debug.breakpoint.url"; //$NON-NLS-1$
	
	/**
	 * Copied from Messages when this class is initialized. getURL falls back to it when no URL can
	 * be read, so a caller may receive this text instead of a URL.
	 */
	protected static final String AN_ERROR_OCCURRED = Messages.JSLineBreakpoint_message_url_error;

	public static final String JS_LINE_BREAKPOINT_ID = "com.privavik.javascript.debug.lineBreakpoint"; //$NON-NLS-1$
	public static final String JS_LINE_BREAKPOINT_MARKER_ID = "com.privavik.javascript.debug.lineBreakpointMarker"; //$NON-NLS-1$
	
	/**
	 * Does no checks and leaves the marker unset, so setMarker has to run before any method that
	 * reads the marker.
	 */
	public JSLineBreakpoint() {
	}
	
	public JSLineBreakpoint(IResource resource, int lineNumber) throws CoreException, MalformedURLException
	{
		// Converts the resource's location URI to a URL; if the URI cannot become a URL,
		// MalformedURLException is thrown before any marker exists.
		this(resource, resource.getLocationURI().toURL(), lineNumber);
	}
	
	public JSLineBreakpoint(final IResource resource, final URL url, final int lineNumber) throws CoreException {
		// Runs before the workspace operation, so a failed check throws CoreException and no
		// marker is created.
		doChecks();
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IMarker marker = resource.createMarker(JS_LINE_BREAKPOINT_MARKER_ID);
				setMarker(marker);
				String breakpointName = resource.getName();
				// A breakpoint on the workspace root has no file name of its own, so it is named
				// by its URL with the query and anything after a semicolon removed. For example, a
				// URL ending in page.html;s=1?x=2 is first cut at '?' to page.html;s=1, then at
				// ';' to page.html.
				if(resource instanceof IWorkspaceRoot) 
				{
					breakpointName = url.toExternalForm();
					int index = breakpointName.indexOf('?');
					if (index>0)
						breakpointName = breakpointName.substring(0, index);
					index = breakpointName.indexOf(';');
					if (index>-1)
						breakpointName = breakpointName.substring(0,index);
				}
				
				
				String message = MessageFormat.format(Messages.JSLineBreakpoint_label_breakpointNameAndLineNumber, breakpointName, new Integer(lineNumber));
				// The marker message is the localized label with the breakpoint name as {0} and
				// the line number as {1}.
				Map attributes = createAttributes(JS_LINE_BREAKPOINT_ID, message, lineNumber, url.toExternalForm());
				
				// Non-file URLs also get the path attribute shown in the breakpoints view
				if ( !url.getProtocol().equals( "file" )) { //$NON-NLS-1$
					attributes.put( "org.eclipse.wst.sse.ui.extensions.breakpoint.path", url.toExternalForm() ); //$NON-NLS-1$
				}
				
				// Marker creation, the attribute write and the registration all run inside one
				// workspace operation, which batches resource change notifications until it ends.
				// Registration comes last, so the manager finds the id, line and URL already set.
				ensureMarker().setAttributes(attributes);
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(JSLineBreakpoint.this);
			}
		};
		// Scheduled on the marker rule for the resource that getSchedulingRule returns.
		ResourcesPlugin.getWorkspace().run(wr, getSchedulingRule(resource), 0, null);
	}
	
	/**
	 * A root-level breakpoint matches only when its stored URL string equals the script's URL
	 * exactly. Any other breakpoint expects the current launch's source locator to be a
	 * JSSourceLocator. It matches when the script's source element adapts to the same IFile as the
	 * marker's resource; a source element that is not IAdaptable gives false.
	 */
	public boolean canInstallIn(JSScript script) {
		IResource resource = getMarker().getResource();
		if (resource instanceof IWorkspaceRoot)
		{
			if (getURL().equals(script.getURL()))
				return true;
		}
		else
		{
			ISourceLocator sourceLocator = getLaunch().getSourceLocator();
			JSSourceLocator jsSourceLocator = (JSSourceLocator) sourceLocator;
			Object object = jsSourceLocator.getSourceElement(script);
			if (object instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) object;
				IFile file = (IFile) adaptable.getAdapter(IFile.class);
				if (JSDebugPlugin.DEBUG_BREAKPOINTS) {
					System.out.println(MessageFormat.format("Can install breakpoint: {0}", new Object[] { new Boolean(resource.equals(file)) })); //$NON-NLS-1$
				}
				return resource.equals(file);
			}
		}
		return false;
	}
	
	/**
	 * With a delta, the line is read from the delta, which carries the marker's attributes as they
	 * were before the change; with a null delta, the current line is used. If that line is not
	 * executable in the script, the method returns false and the count is left unchanged.
	 */
	public boolean uninstall(JSScript script, IMarkerDelta delta) {
		if (canInstallIn(script)) {
			int lineNumber = readLineNumber(delta);
			if (script.isLineExecutable(lineNumber))
			{
				script.clearBreakpointOnLine(lineNumber);
				modifyInstalledCounter(-1);
				return true;
			}
		}
		return false;
	}

	protected int getInstallLineNumber() throws CoreException {
		return getLineNumber();
	}

	public String getModelIdentifier() {
		return JSDebugPlugin.MODEL_IDENTIFIER;
	}

	/**
	 * Returns -1 when the marker cannot be obtained, and 0 when the count attribute is absent.
	 */
	public int getInstalledCount() {
		try {
			return ensureMarker().getAttribute(JS_BREAKPOINT_INSTALLED_COUNT, 0);
		} catch (DebugException e) {
			return -1;
		}
	}

	/**
	 * Adds value to the stored count, with a floor of 0. For example, 1 plus -1 gives 0, and 0
	 * plus -1 also stays 0. If the marker was unreadable, getInstalledCount returns -1, so adding
	 * +1 stores 0.
	 */
	public void modifyInstalledCount(int value) {
		int newVal = getInstalledCount() + value;
		if (newVal < 0)
			newVal = 0;
		try {
			setAttribute(JS_BREAKPOINT_INSTALLED_COUNT, newVal);
		} catch (CoreException e) {
		}
	}

	/**
	 * True only when the marker exists and the stored count is above zero; a missing marker is
	 * logged and reported as not installed.
	 */
	public boolean isInstalled() {
		boolean installed = false;
		try {
			installed = (ensureMarker() != null) ? getInstalledCount() > 0 : false;
		} catch (DebugException e) {
			JSDebugPlugin.log("Marker does not exist", e); //$NON-NLS-1$
		}
		return installed;
	}
	
	/**
	 * If the first check call returns false, the method returns at once and the platform is not
	 * checked. A PrivavikCoreRTException from that call is rethrown as a CoreException carrying
	 * the same message.
	 */
	protected void doChecks() throws CoreException {
		try {
			if (!vU.AP__111164asdfae2342fa(true)) {
				return;
			}
		} catch (PrivavikCoreRTException e) {
			throw new CoreException(JSDebugPlugin.createErrorStatus(e.getMessage(), null));
		}
		if (!JSDebugPlugin.checkPlatform()) {
			throw new CoreException(JSDebugPlugin.createErrorStatus(Messages.JSLineBreakpoint_message_windowsAndLinuxOnly, null));
		}
	}
	
	/**
	 * Builds the initial attributes: line, message, id, enabled, persisted and an installed count
	 * of 0. The URL is stored under JS_BREAKPOINT_URL, which getURL and canInstallIn read, and
	 * also under the breakpoint path key.
	 */
	protected Map createAttributes(String id, String message, int lineNumber, String url) {
		Map attributes = new HashMap();
		attributes.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
		attributes.put(IMarker.MESSAGE, message);
		attributes.put(IBreakpoint.ID, id);
		attributes.put(IBreakpoint.ENABLED, Boolean.TRUE);
		attributes.put(IBreakpoint.PERSISTED, Boolean.TRUE);
		attributes.put(JS_BREAKPOINT_INSTALLED_COUNT, new Integer(0));
		attributes.put(JS_BREAKPOINT_URL, url);
        attributes.put( "org.eclipse.wst.sse.ui.extensions.breakpoint.path", url ); //$NON-NLS-1$
		return attributes;
	}
	
	/**
	 * A new JSLineBreakpointWorkbenchAdapter is made for each request; any other adapter type goes
	 * to the superclass.
	 */
	public Object getAdapter(Class adapter) {
		if (IWorkbenchAdapter.class.equals(adapter)) {
			return new JSLineBreakpointWorkbenchAdapter();
		}
		return super.getAdapter(adapter);
	}

	/**
	 * The count changes later, in a job that uses the marker's resource as its scheduling rule, so
	 * getInstalledCount can still return the old value right after install or uninstall returns.
	 * After the change, the job fires breakpointChanged to breakpoint listeners.
	 */
	protected void modifyInstalledCounter(final int result) {
		Job job = new Job(Messages.JSLineBreakpoint_taskname_modifyJavaScriptBreakpoint) {
			protected IStatus run(IProgressMonitor monitor) {
				modifyInstalledCount(result);
				DebugPlugin manager = DebugPlugin.getDefault();
				manager.getBreakpointManager().fireBreakpointChanged(JSLineBreakpoint.this);
				return Status.OK_STATUS;
			}
		};
		job.setRule(getMarker().getResource());
		job.schedule();
	}

	/**
	 * The plugin's current launch is read on each call, so canInstallIn always uses whichever
	 * session is current at that moment.
	 */
	protected ILaunch getLaunch() {
		return JSDebugPlugin.getDefault().getCurrentJavaScriptLaunch();
	}

	/**
	 * Returns -1 when no line can be read, either because getLineNumber failed or because the
	 * delta has no line attribute.
	 */
	protected int readLineNumber(IMarkerDelta delta) {
		if (delta == null) {
			try {
				return getInstallLineNumber();
			} catch (CoreException e) {
				JSDebugPlugin.log("Could not read installed line number.", e); //$NON-NLS-1$
			}
			return -1;
		} else {
			return delta.getAttribute(IMarker.LINE_NUMBER, -1);
		}
	}
	
	/**
	 * Uses the current marker line. If that line is outside the script's executable lines, the
	 * method returns false; with DEBUG_BREAKPOINTS on, it also prints the range from base to base
	 * plus extent, so a base of 10 and an extent of 5 prints [10, 15].
	 */
	public boolean install(JSScript script) {
		if (canInstallIn(script)) {
			int lineNumber = -1;
			try {
				lineNumber = getInstallLineNumber();
			}
			catch(CoreException ce) {
				JSDebugPlugin.log("Could not read line number of breakpoint: "+ this, ce); //$NON-NLS-1$
				return false;
			}
			if (script.isLineExecutable(lineNumber)) {
				if (JSDebugPlugin.DEBUG_BREAKPOINTS) {
					System.out.println(MessageFormat.format("Installed breakpoint on line {0} of {1}", new Object[] { new Integer(lineNumber), script })); //$NON-NLS-1$
				}
				script.setBreakpointOnLine(lineNumber);				
				modifyInstalledCounter(1);
				return true;
			} else if (JSDebugPlugin.DEBUG_BREAKPOINTS) {
					System.out.println(MessageFormat.format("Line {0} is not executable", new Object[] { new Integer(lineNumber) })); //$NON-NLS-1$
					int baseLineNumber = script.getBaseLineNumber();
					System.out.println(MessageFormat.format("Executable lines are [{0}, {1}]", new Object[] { new Integer(baseLineNumber), new Integer(baseLineNumber + script.getLineExtent()) })); //$NON-NLS-1$
			}
		}
		return false;
	}
	
	/**
	 * Returns the stored URL attribute, or the localized error text when the marker is missing or
	 * has no URL. In that case the exact comparison in canInstallIn finds no match for a normal
	 * script URL.
	 */
	public String getURL()
	{
		String url = AN_ERROR_OCCURRED;
		try {
			url = (String) ensureMarker().getAttribute(JS_BREAKPOINT_URL, url);
		} catch (DebugException e) {
			JSDebugPlugin.log("Could not retrieve marker", e); //$NON-NLS-1$
		}	
		return url;
	}
	
	/**
	 * Get the rule to use to modify markers of the given resource.
	 * 
	 * @param resource
	 * @return the marker rule for the resource, or null if the resource is null
	 */
	protected static ISchedulingRule getSchedulingRule(IResource resource) {
		ISchedulingRule rule = null;
		if (resource != null) {
			rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(resource);
		}
		return rule;
	}
}
