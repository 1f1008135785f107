/*
 * STAND-IN for the suite's core plug-in (com.privavik.eclipse.core): its activator, which logs
 * to the Eclipse error log.
 */
package com.privavik.eclipse.core;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class PrivavikPlugin extends Plugin {

	private static PrivavikPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public static PrivavikPlugin getLocalDefault() {
		return plugin;
	}

	public void log(Throwable t) {
		getLog().log(Status.error(String.valueOf(t.getMessage()), t));
	}
}
