package com.privavik.eclipse.web20.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective class
 * 
 */
public class Web20Perspective implements IPerspectiveFactory {
	/** perspective ID */
	public static final String ID =
		"com.privavik.eclipse.web20.perspective"; //$NON-NLS-1$

	//keys for folders
	private static final String DOM_FOLDER = "dom"; //$NON-NLS-1$
	/**
	 * Folder keys must be distinct within one layout, because later folders are positioned by
	 * these keys.
	 */
	private static final String CONSOLE_FOLDER = "console"; //$NON-NLS-1$
	private static final String EXTRAS_FOLDER = "extras"; //$NON-NLS-1$
	
	public Web20Perspective() {
	}

	/**
	 * Creates the initial layout for a page: the console, extras and
	 * inspector folders, action sets and shortcuts.
	 */
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
		//create a stack for the console area
		IFolderLayout consoleFolder = layout.createFolder( CONSOLE_FOLDER, IPageLayout.BOTTOM, 0.75f, editorArea);
		
		//add the script view and the console.
		consoleFolder.addView("com.privavik.javascript.debug.ui.scriptView"); //$NON-NLS-1$
		consoleFolder.addView("org.eclipse.atf.mozilla.ide.ui.views.console"); //$NON-NLS-1$
		
		
		//add folder for dom source and xhr monitor (next to the console)
		IFolderLayout extrasFolder = layout.createFolder( EXTRAS_FOLDER, IPageLayout.RIGHT, 0.5f, CONSOLE_FOLDER);
		extrasFolder.addView("org.eclipse.atf.mozilla.ide.ui.views.domsource"); //$NON-NLS-1$
		extrasFolder.addView("org.eclipse.atf.mozilla.ide.ui.views.xhrmon"); //$NON-NLS-1$
		
		//folder for inspector (next to the editor)
		IFolderLayout domFolder = layout.createFolder( DOM_FOLDER, IPageLayout.RIGHT, 0.78f, editorArea);
		domFolder.addView("org.eclipse.atf.mozilla.ide.ui.views.inspector"); //$NON-NLS-1$

		// add the toolbar
		layout.addActionSet("com.privavik.eclipse.web20.actionset"); //$NON-NLS-1$
		layout.addActionSet("org.eclipse.debug.ui.launchActionSet"); //$NON-NLS-1$

		// add the shortcut for the new web 2.0 browser wizard.
		layout.addNewWizardShortcut("com.privavik.eclipse.web20.newWebBrowser"); //$NON-NLS-1$

		// add the shortcuts that appear in Window -> Show view
		layout.addShowViewShortcut("org.eclipse.atf.mozilla.ide.ui.views.xhrmon"); //$NON-NLS-1$
		layout.addShowViewShortcut("org.eclipse.atf.mozilla.ide.ui.views.inspector"); //$NON-NLS-1$
		layout.addShowViewShortcut("org.eclipse.atf.mozilla.ide.ui.views.domsource"); //$NON-NLS-1$
		layout.addShowViewShortcut("org.eclipse.atf.mozilla.ide.ui.views.console"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.privavik.javascript.debug.ui.scriptView"); //$NON-NLS-1$

		// add the shortcuts that appear in Window -> Open Perspective
		layout.addPerspectiveShortcut("com.privavik.myeclipse.perspective.myeclipseperspective"); //$NON-NLS-1$
		layout.addPerspectiveShortcut("com.privavik.eclipse.uml.umlPerspective"); //$NON-NLS-1$
		layout.addPerspectiveShortcut("com.privavik.eclipse.sqlexplorer.perspectives.SQLExplorerPluginPerspective"); //$NON-NLS-1$
		layout.addPerspectiveShortcut("com.privavik.eclipse.imageeditor.perspective");
	}
}
