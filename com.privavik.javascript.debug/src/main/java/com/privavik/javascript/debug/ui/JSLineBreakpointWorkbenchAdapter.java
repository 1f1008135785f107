/*
 * Supplies the Breakpoints view's entry for a JavaScript line breakpoint: one shared icon, the
 * marker's message as the label, and no parent or children.
 */
package com.privavik.javascript.debug.ui;

import com.privavik.javascript.debug.JSDebugPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Label and image of a JavaScript line breakpoint in the Breakpoints view.
 */
public class JSLineBreakpointWorkbenchAdapter implements IWorkbenchAdapter {

	public Object[] getChildren(Object o) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return JSDebugPlugin.getImageDescriptor("icons/full/obj/javascript.gif"); //$NON-NLS-1$
	}

	public String getLabel(Object o) {
		IMarker marker = ((IBreakpoint) o).getMarker();
		// A breakpoint without a marker, or a marker without a message, gets an empty label.
		return marker == null ? "" : marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Object getParent(Object o) {
		return null;
	}
}
