package com.privavik.javascript.debug.ui.editor;

import org.eclipse.atf.mozilla.ide.ui.browser.MozBrowserEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Browser editor input implementation. This class is used by the workbench infrastructure
 * to maintain an identity of the editors.
 */
public class Web20BrowserEditorInput extends MozBrowserEditorInput {
    
    /**
     * One static factory is shared by all inputs, so it holds the URL set most recently on any of
     * them.
     */
    protected static Web20BrowserEditorInputElementFactory elementFactory= new Web20BrowserEditorInputElementFactory();

    /**
	 * Creates a BrowserEditorInput using the given URL
	 */
	public Web20BrowserEditorInput(String url) {
	    super(url);
	}

	/**
	 * Keeps the factory in step so the saved state holds this URL.
	 */
	public void setURL(String url) {
        this.url = url;
		elementFactory.setURL(url);
	}
	
	 /**
     * @see IEditorInput#getPersistable
     */
    public IPersistableElement getPersistable() {
        return elementFactory;
    }
}
