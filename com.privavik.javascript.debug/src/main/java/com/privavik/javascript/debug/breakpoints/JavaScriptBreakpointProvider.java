/*
 * Decides whether a ruler or context-menu breakpoint request targets JavaScript and, if it does,
 * creates a JSLineBreakpoint. A request is accepted when the editor input is a
 * URLStorageEditorInput, when it adapts to a workspace file whose content type is a kind of the
 * JavaScript content type, or when the requested document line contains an
 * org.eclipse.wst.html.SCRIPT partition. The IResource Class object used as the adapter key is
 * cached in the static resourceClass field, which isJavaScript and getResource share.
 */
package com.privavik.javascript.debug.breakpoints;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.sourcelookup.URLStorageEditorInput;

import java.net.MalformedURLException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ui.IEditorInput;
import org.eclipse.wst.javascript.core.internal.contenttype.ContentTypeIdForJavaScript;
import org.eclipse.wst.sse.ui.internal.provisional.extensions.ISourceEditingTextTools;
import org.eclipse.wst.sse.ui.internal.provisional.extensions.breakpoint.IBreakpointProvider;

/**
 * Provides behavior for each editor's context menu AND its handling of the
 * shortcut from the left ruler
 */
public final class JavaScriptBreakpointProvider implements IBreakpointProvider {
	/**
	 * Filled lazily on first use by isJavaScript or getResource, and read by both afterwards.
	 */
	static Class resourceClass;

	/**
	 * Always returns OK_STATUS, even when no breakpoint was created or a URL was malformed;
	 * failures are only logged. line is 1-based, since hasJavaScript subtracts one before asking
	 * the document.
	 */
	public IStatus addBreakpoint(IDocument document, IEditorInput input, int line, int offset) throws CoreException {
		// only add breakpoints for files that can contain
		// JavaScript
		if (isJavaScript(input) || hasJavaScript(document, line)) {
			// create a breakpoint on the resource
			IResource resource = getResource(input);
			// A workspace root stands for an input with no file of its own, so the breakpoint is
			// placed on the root and keyed by the input's URL.
			if (resource instanceof IWorkspaceRoot) { // not a resource
				if (input instanceof URLStorageEditorInput) {
					URLStorageEditorInput urlInput = (URLStorageEditorInput) input;
					new JSLineBreakpoint(resource, urlInput.getURL(), line);
				}
			} else if (resource != null) {
				try {
					// This constructor can throw MalformedURLException; the error is logged and
					// the request still reports OK.
					new JSLineBreakpoint(resource, line);
				} catch (MalformedURLException ex) {
					JSDebugPlugin.log("Resource location to URL was malformed.", ex);
				}
			}
		}
		return Status.OK_STATUS;
	}

	private boolean isJavaScript(IEditorInput input) {
		// URL-backed inputs count as JavaScript without any content-type check.
		if (input instanceof URLStorageEditorInput)
			return true;
		Class rc = resourceClass;
		if (rc == null) {
			try {
				rc = Class.forName("org.eclipse.core.resources.IResource");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			resourceClass = rc;
		}
		IResource r = (IResource) input.getAdapter(rc);
		if (r instanceof IFile) {
			IFile f = (IFile) r;
			try {
				IContentDescription description = f.getContentDescription();
				// A file with no content description has an unknown type, so it is not treated as
				// JavaScript.
				if (description == null)
					return false;
				IContentType contentType = description.getContentType();
				IContentTypeManager contentTypeManager = Platform.getContentTypeManager();

				IContentType jsContentType = contentTypeManager.getContentType(ContentTypeIdForJavaScript.ContentTypeID_JAVASCRIPT);

				// isKindOf also accepts content types that derive from the JavaScript type.
				return contentType.isKindOf(jsContentType);
			} catch (CoreException e) {
				// After logging, control falls through to return false.
				JSDebugPlugin.log(e.getLocalizedMessage(), e);
			}
		}
		return false;
	}

	private boolean hasJavaScript(IDocument doc, int line) {
		if (doc instanceof IDocumentExtension3) {
			try {
				IDocumentExtension3 doc3 = (IDocumentExtension3) doc;
				IDocumentPartitioner partitioner = doc3.getDocumentPartitioner("org.eclipse.wst.sse.core.default_structured_text_partitioning");
				if (partitioner == null)
					return false;
				// Converts the 1-based line to the 0-based line index that IDocument uses.
				int lineOffset = doc.getLineOffset(line - 1);
				int lineLength = doc.getLineLength(line - 1);
				ITypedRegion[] partitions = partitioner.computePartitioning(lineOffset, lineLength - 1); // -1
				// for
				// carriage
				// return
				for (int n = 0; n < partitions.length; n++) {
					// One SCRIPT partition anywhere on the line is enough, as with script embedded
					// in an HTML page.
					if (partitions[n].getType().equals("org.eclipse.wst.html.SCRIPT"))
						return true;
				}
			} catch (BadLocationException ex) {
				JSDebugPlugin.log(ex.getLocalizedMessage(), ex);
			}
		}
		return false;
	}

	/**
	 * Intentionally empty; the text tools are not used when placing breakpoints.
	 */
	public void setSourceEditingTextTools(ISourceEditingTextTools ti) {
	}

	/**
	 * Returns null when the input has no IResource adapter; addBreakpoint gives a workspace root
	 * result special handling.
	 */
	public IResource getResource(IEditorInput input) {
		Class rc = resourceClass;
		if (rc == null) {
			try {
				rc = Class.forName("org.eclipse.core.resources.IResource");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			resourceClass = rc;
		}
		return (IResource) input.getAdapter(rc);
	}
}
