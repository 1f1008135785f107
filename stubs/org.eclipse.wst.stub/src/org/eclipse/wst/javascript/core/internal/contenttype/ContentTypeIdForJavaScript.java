/*
 * STAND-IN for Web Tools: the id of the JavaScript content type, registered in this bundle's
 * plugin.xml for *.js files.
 */
package org.eclipse.wst.javascript.core.internal.contenttype;

public class ContentTypeIdForJavaScript {

	public static final String ContentTypeID_JAVASCRIPT = "org.eclipse.wst.javascript.core.javascriptsource"; //$NON-NLS-1$

	private ContentTypeIdForJavaScript() {
	}
}
