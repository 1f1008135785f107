package com.privavik.javascript.debug.ui.launching;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * This class is used to construct the JavaScript launch configuration tab.
 * 
 */
public class JSTabGroup extends AbstractLaunchConfigurationTabGroup {

	/**
	 * {@inheritDoc}
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// Every mode gets the same single Main tab; the mode argument is not used.
		setTabs(new ILaunchConfigurationTab[] { new JSMainTab() });
	}
}
