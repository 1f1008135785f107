/*
 * STAND-IN for the Ajax Toolkit browser framework: the input of a browser editor, its URL.
 */
package org.eclipse.atf.mozilla.ide.ui.browser;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class MozBrowserEditorInput implements IEditorInput {

	protected String url;

	public MozBrowserEditorInput(String url) {
		this.url = url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return url;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return url;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
