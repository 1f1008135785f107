package com.privavik.eclipse.web20.action;

import com.privavik.eclipse.core.PrivavikCoreRTException;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.util.Util;
import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Launches web 2.0 browser
 * 
 */
public class OpenWeb20BrowserAction implements IWorkbenchWindowActionDelegate {

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void run(IAction action) {
		try {
			// Returns silently, with no dialog, when this check returns false or throws
			// PrivavikCoreRTException; the browser is not opened in either case.
			if (!vU.A__111164asdfae2342fa(true))
				return;
		} catch (PrivavikCoreRTException ex) {
			return;
		}
		
		
		//first check we are on a supported platform
		if(!JSDebugPlugin.isSupportedPlatform()){
			MessageDialog.openInformation(UIUtil.getActiveShell(), Messages.OpenWeb20BrowserAction_platformCheckDialog_title, Messages.OpenWeb20BrowserAction_platformCheckDialog_message);
			return;
		}		
		
		// Only Linux gets the extra browser test; a non-null result means a problem was reported
		// and the browser is not opened.
		if(Util.isLinuxPlatform()){
			//check the browser compatibility on linux.
			if(JSDebugPlugin.testAndReportBrowserCompatibility(true) != null)
				return;
		}
		
		//launch the browser
		JSDebugPlugin.getDefault().createBrowserEditor(""); //$NON-NLS-1$
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

}
