package com.privavik.javascript.debug.ui.editor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Browser editor input factory implementation. This class is used by the workbench infrastructure
 * to maintain an identity of the editors.
 */
public class Web20BrowserEditorInputElementFactory implements IPersistableElement, IElementFactory {
    
    /**
     * The workbench uses this id to pick this factory when restoring a saved input.
     */
    protected static final String FACTORY_ID = "com.privavik.javascript.debug.ui.editor.web20memento"; //$NON-NLS-1$

    /**
     * Tag for storing the URL
     */
    protected static final String KEY_URL= "url"; //$NON-NLS-1$
    protected String url= null;
    
    public void setURL(String url) {
    	this.url= url;
    }

    public String getFactoryId() {
        return FACTORY_ID;
    }
    
    public void saveState(IMemento memento) {
        // A null url is written if setURL was never called.
        memento.putString(KEY_URL, url);
    }

	public IAdaptable createElement(IMemento memento) {
	    String url = memento.getString(KEY_URL);
		// A memento without a URL yields no input, so nothing is recreated.
		if (url != null)
		    return new Web20BrowserEditorInput(url);
		return null;
	}
}
