/*
 * Resolves a frame to its script and the script to an openable element, which getEditorInput then
 * wraps and getEditorId always sends to the default text editor. A workspace file is returned as
 * an IFile; any other source is already an editor input and passes through.
 */
package com.privavik.javascript.debug.sourcelookup;

import com.privavik.javascript.debug.model.JSScript;
import com.privavik.javascript.debug.model.JSStackFrame;

import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Finds the source of a frame or script: the workspace file at the script's file URL, else the
 * script's URL read through the engine.
 */
public class JSSourceLocator implements ISourceLocator, ISourcePresentation {

	public Object getSourceElement(IStackFrame stackFrame) {
		if (stackFrame instanceof JSStackFrame)
			return getSourceElement(((JSStackFrame) stackFrame).getScript());
		// Frames of other debug models get no source.
		return null;
	}

	public Object getSourceElement(JSScript script) {
		// A frame whose script the script manager does not track arrives here as null.
		if (script == null)
			return null;
		try {
			URL url = new URL(script.getURL());
			if ("file".equals(url.getProtocol())) { //$NON-NLS-1$
				// One location can map to several workspace resources, for example through linked
				// folders; the first that exists is used.
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(url.toURI());
				for (int i = 0; i < files.length; i++) {
					if (files[i].exists())
						return files[i];
				}
			}
			return new URLStorageEditorInput(script.getJSDebugTarget(), url);
		} catch (java.net.MalformedURLException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IFile)
			return new FileEditorInput((IFile) element);
		if (element instanceof IEditorInput)
			return (IEditorInput) element;
		return null;
	}

	public String getEditorId(IEditorInput input, Object element) {
		return EditorsUI.DEFAULT_TEXT_EDITOR_ID;
	}

}
