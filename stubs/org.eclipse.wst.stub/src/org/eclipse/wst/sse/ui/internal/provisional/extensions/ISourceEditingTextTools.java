/*
 * STAND-IN for Web Tools: the text tools a structured editor hands to breakpoint providers.
 */
package org.eclipse.wst.sse.ui.internal.provisional.extensions;

public interface ISourceEditingTextTools {
}
