/*
 * Runs real debug sessions on a browser widget that loads local pages. setUp builds the launch,
 * source locator and JSDebugTarget by hand. Each test body runs in the background through
 * session() and waits with waitForLine until the target suspends at the expected page line. The
 * body then inspects frames and variables, or steps and resumes. Debug events are gathered into a
 * locked list for the terminate test. tearDown removes the break preferences, terminates the
 * target if it is still live, and removes the launch, the breakpoints, the shell and the project.
 */
package com.privavik.javascript.debug.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.JSPreferenceInitializer;
import com.privavik.javascript.debug.breakpoints.JSLineBreakpoint;
import com.privavik.javascript.debug.launching.JSLaunchConfigurationDelegate;
import com.privavik.javascript.debug.model.JSDebugTarget;
import com.privavik.javascript.debug.model.JSDebugTargetState;
import com.privavik.javascript.debug.model.JSStackFrame;
import com.privavik.javascript.debug.model.JSThread;
import com.privavik.javascript.debug.model.JSVariable;
import com.privavik.javascript.debug.mozilla.ImprovedMozillaBrowser;
import com.privavik.javascript.debug.sourcelookup.JSSourceLocator;
import com.privavik.javascript.debug.sourcelookup.URLStorageEditorInput;

/**
 * Job 12 and 13: a debug session on a browser running a page, behind the launch's licence check,
 * built as JSLaunchConfigurationDelegate builds it.
 */
public class DebugSessionTest {

	static final String PAGE = "<html><head><title>Debug page</title>\n" // 1
			+ "<script>\n" // 2
			+ "function add(a, b) {\n" // 3
			+ "  var sum = a + b;\n" // 4
			+ "  var point = {x: sum, y: 2};\n" // 5
			+ "  return sum;\n" // 6
			+ "}\n" // 7
			+ "function main() {\n" // 8
			+ "  var r = add(1, 2);\n" // 9
			+ "  var s = r * 2;\n" // 10
			+ "  return s;\n" // 11
			+ "}\n" // 12
			+ "var result = main();\n" // 13
			+ "</script></head><body>text</body></html>\n";

	static final String HOOKS = "<html><body><script>\n" // 1
			+ "var x = 1;\n" // 2
			+ "debugger;\n" // 3
			+ "try { throw new TypeError('too much: ' + x); } catch (e) { x = 2; }\n" // 4
			+ "undefinedFunction();\n" // 5
			+ "</script></body></html>\n";

	private IProject project;
	private Shell shell;
	private ImprovedMozillaBrowser browser;
	private ILaunch launch;
	private JSDebugTarget target;
	/**
	 * The listener adds to this list and a waitFor lambda reads it, so both lock the list itself.
	 */
	private final List<DebugEvent> events = new ArrayList<DebugEvent>();
	private final IDebugEventSetListener eventListener = set -> {
		synchronized (events) {
			events.addAll(java.util.Arrays.asList(set));
		}
	};

	@Before
	public void setUp() throws Exception {
		project = TestUtil.project("session");
		// no perspective switch question, which would wait for an answer on every suspension
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend",
				MessageDialogWithToggle.NEVER);
		shell = new Shell();
		browser = new ImprovedMozillaBrowser(shell, SWT.NONE);
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(JSLaunchConfigurationDelegate.ID);
		ILaunchConfigurationWorkingCopy config = type.newInstance(null, "session");
		// JSSourceLocator is the launch's locator, so stack frames resolve to workspace files or
		// URL storage.
		launch = new Launch(config, ILaunchManager.DEBUG_MODE, new JSSourceLocator());
		manager.addLaunch(launch);
		DebugPlugin.getDefault().addDebugEventListener(eventListener);
		// The target wraps this test's browser. Adding it to the launch makes the launch manager
		// report it.
		target = new JSDebugTarget(launch, browser);
		launch.addDebugTarget(target);
	}

	@After
	public void tearDown() throws Exception {
		DebugPlugin.getDefault().removeDebugEventListener(eventListener);
		// Tests switch these break preferences on. Removing them gives the next test the defaults
		// again.
		for (String key : new String[] { JSPreferenceInitializer.BREAK_ON_DEBUGGER_KEYWORD,
				JSPreferenceInitializer.BREAK_ON_ERROR, JSPreferenceInitializer.BREAK_ON_EXCEPTION })
			JSDebugPlugin.getPreferences().remove(key);
		// Some tests terminate the target themselves, so terminate is only called here when it is
		// still running.
		if (!target.isTerminated())
			target.terminate();
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
				DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
		shell.dispose();
		project.delete(true, null);
	}

	/** A breakpoint as the breakpoint manager makes it from a persisted marker. */
	static JSLineBreakpoint breakpoint(IResource resource, String url, int line) throws CoreException {
		// Builds the marker directly with its attributes and attaches it through setMarker. This
		// goes around the provider, which the licence refuses. The url attribute is what getURL
		// returns, and the message gives the "name [line: n]" label.
		IMarker marker = resource.createMarker(JSLineBreakpoint.JS_LINE_BREAKPOINT_MARKER_ID);
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IMarker.LINE_NUMBER, Integer.valueOf(line));
		attributes.put(IMarker.MESSAGE, resource.getName() + " [line: " + line + "]");
		attributes.put(IBreakpoint.ID, JSLineBreakpoint.JS_LINE_BREAKPOINT_ID);
		attributes.put(IBreakpoint.ENABLED, Boolean.TRUE);
		attributes.put(IBreakpoint.PERSISTED, Boolean.TRUE);
		attributes.put("com.privavik.javascript.debug.breakpoint.url", url);
		marker.setAttributes(attributes);
		JSLineBreakpoint breakpoint = new JSLineBreakpoint();
		// The marker is set before registering, so the manager sees a breakpoint that already has
		// its marker.
		breakpoint.setMarker(marker);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		return breakpoint;
	}

	/**
	 * Polls until the target is suspended with a top frame on the given line. An exception while
	 * the thread is changing state counts as not there yet.
	 */
	private void waitForLine(final int line) {
		TestUtil.waitFor("suspension at line " + line, () -> {
			try {
				return target.isSuspended() && target.getThread().getTopStackFrame() != null
						&& target.getThread().getTopStackFrame().getLineNumber() == line;
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static Map<String, String> values(IVariable[] variables) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// Maps each variable name to its value string. A repeated name keeps its last value.
		for (IVariable variable : variables)
			values.put(variable.getName(), ((JSVariable) variable).getValueString());
		return values;
	}

	/** Drives the session from another thread; a failure terminates it, so the page's loop ends. */
	private void session(final TestUtil.Body body) throws Throwable {
		TestUtil.inBackground(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				// Terminating before rethrowing frees a page that is waiting on a suspension.
				// Otherwise it would wait for a resume that never comes.
				target.terminate();
				throw t;
			}
		});
	}

	@Test
	public void breakpointSuspendsAndStepsThroughTheFunctions() throws Throwable {
		final IFile page = TestUtil.file(project, "page.html", PAGE);
		final JSLineBreakpoint breakpoint = breakpoint(page, page.getLocationURI().toURL().toExternalForm(), 4);
		browser.setUrl(page.getLocation().toOSString());
		session(() -> {
			waitForLine(4);
			JSThread thread = target.getThread();
			assertSame(JSDebugTargetState.SUSPENDED, target.getState());
			assertTrue(thread.isSuspended());
			// The thread reports exactly the breakpoint that caused this stop.
			assertArrayEquals(new IBreakpoint[] { breakpoint }, thread.getBreakpoints());
			IStackFrame[] frames = thread.getStackFrames();
			assertEquals(3, frames.length);
			assertEquals("add()", frames[0].getName());
			assertEquals("main()", frames[1].getName());
			assertEquals(9, frames[1].getLineNumber());
			assertEquals(13, frames[2].getLineNumber());
			IVariable[] variables = frames[0].getVariables();
			// The receiver is listed before the arguments and locals.
			assertEquals("this", variables[0].getName());
			Map<String, String> locals = values(variables);
			assertEquals("1", locals.get("a"));
			assertEquals("2", locals.get("b"));
			assertEquals("undefined", locals.get("sum"));
			assertEquals(page, new JSSourceLocator().getSourceElement(frames[0]));
			// The installed count is polled because it can reach 1 after the suspension is seen.
			TestUtil.waitFor("installed count", () -> breakpoint.getInstalledCount() == 1);

			target.stepOver();
			waitForLine(5);
			target.stepOver();
			waitForLine(6);
			IVariable point = null;
			for (IVariable variable : target.getThread().getTopStackFrame().getVariables())
				if (variable.getName().equals("point"))
					point = variable;
			Map<String, String> properties = values(point.getValue().getVariables());
			assertEquals("3", properties.get("x"));
			assertEquals("2", properties.get("y"));

			target.stepReturn();
			waitForLine(10);
			assertEquals(2, target.getThread().getStackFrames().length);
			target.stepInto();
			waitForLine(11);
			assertEquals("6", values(target.getThread().getTopStackFrame().getVariables()).get("s"));

			// The frame is kept so the script manager can be asked about it later. Its script
			// stays known after resuming and is only dropped after navigating away.
			JSStackFrame frame = (JSStackFrame) target.getThread().getTopStackFrame();
			target.resume();
			TestUtil.waitFor("the page's end", () -> !target.isSuspended());
			assertTrue(target.getScriptManager().getScript(frame) != null);
			// The body runs off the UI thread, so the browser is driven through syncExec.
			browser.getDisplay().syncExec(() -> browser.setUrl("about:blank"));
			TestUtil.waitFor("navigation", () -> target.getScriptManager().getScript(frame) == null);

			target.terminate();
		});
		assertTrue(target.isTerminated());
		// After terminating, the breakpoint counts as installed nowhere.
		assertEquals(0, breakpoint.getInstalledCount());
	}

	@Test
	public void suspendAndBreakPreferencesStopOnlyWhileSet() throws Throwable {
		// The page is written outside the workspace, so its source comes back as
		// URLStorageEditorInput and not as an IFile.
		File dir = Files.createTempDirectory("hooks").toFile();
		final File page = new File(dir, "hooks.html");
		Files.write(page.toPath(), HOOKS.getBytes(StandardCharsets.UTF_8));
		session(() -> {
			target.suspend();
			browser.getDisplay().syncExec(() -> browser.setUrl(page.getAbsolutePath()));
			waitForLine(2);
			Object source = new JSSourceLocator().getSourceElement(target.getThread().getTopStackFrame());
			InputStream in = ((URLStorageEditorInput) source).getStorage().getContents();
			// The storage holds the whole page, not only the script.
			assertEquals(HOOKS, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();

			JSDebugPlugin.getPreferences().putBoolean(JSPreferenceInitializer.BREAK_ON_DEBUGGER_KEYWORD, true);
			target.resume();
			waitForLine(3);
			JSDebugPlugin.getPreferences().putBoolean(JSPreferenceInitializer.BREAK_ON_EXCEPTION, true);
			target.resume();
			waitForLine(4);
			assertEquals("TypeError: too much: 1", target.getThread().getException());
			JSDebugPlugin.getPreferences().putBoolean(JSPreferenceInitializer.BREAK_ON_EXCEPTION, false);
			JSDebugPlugin.getPreferences().putBoolean(JSPreferenceInitializer.BREAK_ON_ERROR, true);
			target.resume();
			waitForLine(5);
			assertTrue(target.getThread().getException(), target.getThread().getException().contains("undefinedFunction"));
			target.resume();

			// Break on exception was already off, so with these two off as well the reload runs
			// with no stop. The location listener signals the load.
			JSDebugPlugin.getPreferences().putBoolean(JSPreferenceInitializer.BREAK_ON_DEBUGGER_KEYWORD, false);
			JSDebugPlugin.getPreferences().putBoolean(JSPreferenceInitializer.BREAK_ON_ERROR, false);
			final String[] loaded = new String[1];
			browser.getDisplay().syncExec(() -> {
				browser.addLocationListener(new org.eclipse.swt.browser.LocationAdapter() {
					public void changed(org.eclipse.swt.browser.LocationEvent event) {
						loaded[0] = event.location;
					}
				});
				browser.setUrl(page.getAbsolutePath());
			});
			TestUtil.waitFor("the page without stops", () -> loaded[0] != null);
			assertFalse(target.isSuspended());
			target.terminate();
		});
	}

	@Test
	public void terminateFreesThePluginForTheNextSession() throws Throwable {
		// A second startDebugging has to fail while this session holds the plugin.
		try {
			JSDebugPlugin.getDefault().startDebugging(null);
			fail("a second session started");
		} catch (IllegalStateException e) {
			assertTrue(JSDebugPlugin.getDefault().isDebuggingJavaScript());
		}
		IFile page = TestUtil.file(project, "page.html", PAGE);
		breakpoint(page, page.getLocationURI().toURL().toExternalForm(), 4);
		// a suspension without frames records no breakpoint
		target.getThread().setFrames(null);
		target.getThread().initializeBreakpointData(null);
		assertEquals(0, target.getThread().getBreakpoints().length);
		// Terminating releases the plugin for a new session and leaves nothing more to terminate.
		target.terminate();
		assertTrue(target.isTerminated());
		assertFalse(target.canTerminate());
		assertFalse(JSDebugPlugin.getDefault().isDebuggingJavaScript());
		// The TERMINATE event for this target arrives separately, so it is polled under the list's
		// lock.
		TestUtil.waitFor("the terminate event", () -> {
			synchronized (events) {
				for (DebugEvent event : events)
					if (event.getKind() == DebugEvent.TERMINATE && event.getSource() == target)
						return true;
				return false;
			}
		});
		// the hooks are gone: the page runs through its breakpoint
		final boolean[] loaded = new boolean[1];
		browser.addLocationListener(new org.eclipse.swt.browser.LocationAdapter() {
			public void changed(org.eclipse.swt.browser.LocationEvent event) {
				loaded[0] = true;
			}
		});
		browser.setUrl(page.getLocation().toOSString());
		TestUtil.waitFor("the page", () -> loaded[0]);
		assertFalse(target.isSuspended());
		assertNull(JSDebugPlugin.getDefault().getCurrentJavaScriptLaunch());
	}
}
