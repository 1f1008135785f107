package com.privavik.javascript.debug.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

/** Shared helpers: workspace files, and waiting while the display keeps running. */
public class TestUtil {

	public static IProject project(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists())
			project.create(null);
		project.open(null);
		return project;
	}

	public static IFile file(IProject project, String name, String content) throws CoreException {
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	/** Runs the display's events (on the UI thread) or sleeps until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		Display display = Display.getCurrent();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			if (display != null) {
				if (!display.readAndDispatch())
					sleep(5);
			} else
				sleep(5);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Body {
		void run() throws Exception;
	}

	/**
	 * Runs the body on another thread while this UI thread runs the display, as the debug views
	 * drive a session whose script waits in a nested event loop; rethrows what the body threw.
	 */
	public static void inBackground(final Body body) throws Throwable {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		thread.start();
		waitFor("the test thread", () -> !thread.isAlive());
		if (failure[0] != null)
			throw failure[0];
	}
}
