/*
 * Annotation model for the snippet breakpoint marker type, restricted to markers attached directly
 * to the workspace root rather than to files. The base class calls retrieveMarkers for the initial
 * set and listenToMarkerChanges to attach or detach one lazily created resource listener. That
 * listener turns workspace change events into update calls, which add, remove or re-place
 * annotations and then fire a single model change. deleteMarkers removes the accepted markers in
 * one workspace operation.
 */
package com.privavik.javascript.debug.ui.editor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;

/**
 * A specialized <code>AbstractMarkerAnnotationModel</code> model.
 * 
 */
public class SnippetAnnotationModel extends AbstractMarkerAnnotationModel {
	
    /**
     * The marker type id that both isAcceptable and retrieveMarkers filter on.
     */
    private static final String SNIPPET_BREAKPOINT_MARKER_TYPE = "com.privavik.javascript.debug.scriptBreakpointMarker";
    
    /** Listener on resource changes. */
    private IResourceChangeListener resourceChangeListener;

	/**
	 * Markers of other types in the array are skipped and left in place. The deletions run in one
	 * workspace runnable under a rule on the root, so listeners receive one batched change instead
	 * of one per marker.
	 */
	protected void deleteMarkers(IMarker[] markers) throws CoreException {
		final List toDelete = new ArrayList();
		for (int i = 0; i < markers.length; i++) {
			IMarker marker = markers[i];
			if (isAcceptable(marker)) {
				toDelete.add(marker);
			}
		}
		
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root= workspace.getRoot();
		ISchedulingRule rule= workspace.getRuleFactory().createRule(root);
		IWorkspaceRunnable runnable= new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				for (Iterator iter= toDelete.iterator(); iter.hasNext();) {
					IMarker element= (IMarker) iter.next();
					element.delete();
				}
			}
		};

		workspace.run(runnable, rule, 0, null);
	}

	/**
	 * getType throws CoreException when the marker no longer exists, and such markers are treated
	 * as not acceptable.
	 */
	protected boolean isAcceptable(IMarker marker) {
		try {
			if (SNIPPET_BREAKPOINT_MARKER_TYPE.equals(marker.getType()))
				return true;
			return false;
		} catch (CoreException e) {
			return false;
		}
	}

	protected void listenToMarkerChanges(boolean listen) {
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		if (listen)
			workspace.addResourceChangeListener(getResourceChangeListener());
		else
			workspace.removeResourceChangeListener(getResourceChangeListener());
	}

	protected IMarker[] retrieveMarkers() throws CoreException {
		IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();
		// false limits the search to the exact type without subtypes, and DEPTH_ZERO limits it to
		// markers on the root itself, not on projects or files beneath it.
		IMarker[] markers= root.findMarkers(SNIPPET_BREAKPOINT_MARKER_TYPE, false, IResource.DEPTH_ZERO);
		if (markers == null || markers.length == 0)
			return new IMarker[0];
		
		List filteredList= new ArrayList(markers.length);
		for (int i= 0; i < markers.length; i++) {
			IMarker marker= markers[i];		
			if (isAcceptable(marker))
				filteredList.add(marker);
		}

		// The type check is repeated through isAcceptable. If nothing passes, a new empty array is
		// returned instead of a zero-length copy.
		int size= filteredList.size();
		if (size == 0)
			return new IMarker[0];

		markers= new IMarker[size];
		filteredList.toArray(markers);
		return markers;
	}

	private IResourceChangeListener getResourceChangeListener() {
		if (resourceChangeListener == null) {
			resourceChangeListener= new IResourceChangeListener() {
				public void resourceChanged(IResourceChangeEvent event) {
					// events such as pre-close carry no delta
					IResourceDelta rootDelta= event.getDelta();
					// Only the marker deltas of the first affected child are passed on. With no
					// delta or no children, nothing is updated.
					IResourceDelta[] children= rootDelta != null ? rootDelta.getAffectedChildren() : new IResourceDelta[0];
					IResourceDelta delta= children.length > 0 ? children[0] : null;
					if (delta != null)
						update(delta.getMarkerDeltas());

				}
			};
		}
		return resourceChangeListener;
	}

	/**
	 * Each delta is mapped to an add, remove or modify call, and listeners are notified once after
	 * the whole batch. An empty array returns before firing anything.
	 */
	protected void update(IMarkerDelta[] markerDeltas) {
		if (markerDeltas.length == 0)
			return;

		for (int i = 0; i < markerDeltas.length; i++) {
			IMarkerDelta delta= markerDeltas[i];
			switch (delta.getKind()) {
				case IResourceDelta.ADDED :
					addMarkerAnnotation(delta.getMarker());
					break;
				case IResourceDelta.REMOVED :
					removeMarkerAnnotation(delta.getMarker());
					break;
				case IResourceDelta.CHANGED :
					// Annotations do not track line/char offsets, so changed notifications are sent.
					if (hasLocationChanged(delta))
						modifyMarkerAnnotation(delta.getMarker());
					break;
			}
		}
	
		fireModelChanged();
	}
	/**
	 * @param delta
	 * @return boolean
	 */
	private boolean hasLocationChanged(IMarkerDelta delta) {
		// Compares the marker's current start, end and line with the old values kept in the delta.
		// For example, a start of 10 before and 14 now means it moved. The default of -1 makes an
		// attribute missing on both sides compare equal.
		IMarker marker = delta.getMarker();
		return marker.getAttribute(IMarker.CHAR_START, -1) != delta.getAttribute(IMarker.CHAR_START, -1)
				|| marker.getAttribute(IMarker.CHAR_END, -1) != delta.getAttribute(IMarker.CHAR_END, -1)
				|| marker.getAttribute(IMarker.LINE_NUMBER, -1) != delta.getAttribute(IMarker.LINE_NUMBER, -1);
	}
}
