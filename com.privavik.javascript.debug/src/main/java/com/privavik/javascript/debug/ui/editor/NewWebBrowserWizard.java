/*
 * Opens a new, empty browser editor when the wizard finishes, but only after a chain of checks.
 * Each failed check returns false, so finishing is refused. The order is: the vU call, then
 * platform support (with an information dialog), then, on Linux only, browser compatibility. init
 * keeps nothing from the workbench or selection.
 */
package com.privavik.javascript.debug.ui.editor;

import com.privavik.eclipse.core.PrivavikCoreRTException;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.util.Util;
import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewWebBrowserWizard extends Wizard implements INewWizard {

	/* (non-Javadoc)
	 * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection currSelection) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
        // A false result or a PrivavikCoreRTException from this call refuses the finish without
        // showing any dialog from this method.
        try {
            if (!vU.A__111164asdfae2342fa(true))
                return false;
        } catch (PrivavikCoreRTException e) {
            return false;
        }
        
        if (!JSDebugPlugin.isSupportedPlatform()) {
        	MessageDialog.openInformation(UIUtil.getActiveShell(), 
        			Messages.NewWebBrowserWizard_supportedPlatformDialog_title, 
        			Messages.NewWebBrowserWizard_supportedPlatformDialog_message);
        	return false;
        }
        
        // This runs only on Linux, and any non-null result refuses the finish.
        if (Util.isLinuxPlatform() && JSDebugPlugin.testAndReportBrowserCompatibility(true) != null)
        	return false;
        
        // The editor is created with an empty URL string.
        JSDebugPlugin.getDefault().createBrowserEditor(""); //$NON-NLS-1$
		return true;
	}
}
