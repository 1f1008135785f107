/*
 * Each getStorage call builds a new read-only storage whose contents are fetched from the debug
 * target on every read. Equality and hash code rest on the URL's external form, so two inputs for
 * the same URL count as the same editor input.
 */
package com.privavik.javascript.debug.sourcelookup;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.model.JSDebugTarget;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Editor input on a script URL outside the workspace; its contents come through the debug
 * target's engine. It stands for the workspace root, on which URL breakpoints are kept.
 */
public class URLStorageEditorInput extends PlatformObject implements IStorageEditorInput {

	private final JSDebugTarget target;
	private final URL url;

	public URLStorageEditorInput(JSDebugTarget target, URL url) {
		this.target = target;
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	public IStorage getStorage() throws CoreException {
		return new IStorage() {
			public InputStream getContents() throws CoreException {
				InputStream in = target.getInputStream(url);
				// A null stream from the target becomes a CoreException with the session-ended
				// message, so the editor reports an error instead of showing empty text.
				if (in == null)
					throw new CoreException(JSDebugPlugin.createErrorStatus("The debug session has ended: " + url, null)); //$NON-NLS-1$
				return in;
			}

			public IPath getFullPath() {
				// Only the URL's path is kept: a URL whose path is /js/app.js gives the path
				// /js/app.js, without scheme or host.
				return new Path(url.getPath());
			}

			public String getName() {
				return URLStorageEditorInput.this.getName();
			}

			public boolean isReadOnly() {
				return true;
			}

			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}

	/**
	 * Always true, even after the session has ended; reading then fails in getContents.
	 */
	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		String path = url.getPath();
		// The text after the last slash: path /js/app.js gives app.js, a path ending in a slash
		// gives an empty name, and a path without a slash is returned whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public IPersistableElement getPersistable() {
		// No persistable element, so the input is not saved with the workbench state and is not
		// restored on restart.
		return null;
	}

	public String getToolTipText() {
		return url.toExternalForm();
	}

	public Object getAdapter(Class adapter) {
		if (adapter == IResource.class)
			return ResourcesPlugin.getWorkspace().getRoot();
		return super.getAdapter(adapter);
	}

	public boolean equals(Object o) {
		// External forms are compared instead of calling URL.equals, which may resolve host names
		// over the network.
		return o instanceof URLStorageEditorInput && ((URLStorageEditorInput) o).url.toExternalForm().equals(url.toExternalForm());
	}

	public int hashCode() {
		return url.toExternalForm().hashCode();
	}
}
