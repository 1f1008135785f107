package com.privavik.javascript.debug.ui.editor;

import org.eclipse.atf.mozilla.ide.ui.browser.MozBrowserEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Browser editor input implementation. This class is used by the workbench infrastructure
 * to maintain an identity of the editors.
 */
public class Web20BrowserEditorInput extends MozBrowserEditorInput {
    
    /**
     * Each input has its own factory, holding this input's URL.
     */
    protected Web20BrowserEditorInputElementFactory elementFactory= new Web20BrowserEditorInputElementFactory();

    /**
	 * Creates a BrowserEditorInput using the given URL
	 */
	public Web20BrowserEditorInput(String url) {
	    super(url);
	    elementFactory.setURL(url);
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
