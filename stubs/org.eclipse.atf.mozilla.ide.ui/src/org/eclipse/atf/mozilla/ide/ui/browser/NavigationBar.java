/*
 * STAND-IN for the Ajax Toolkit browser framework: the address bar above a browser. Subclasses
 * build its controls in createUI().
 */
package org.eclipse.atf.mozilla.ide.ui.browser;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class NavigationBar extends Composite {

	protected ToolBarManager navigationTBManager;
	protected ToolBarManager extensibleTBManager;
	private String location = ""; //$NON-NLS-1$

	public NavigationBar(Composite parent, int style) {
		super(parent, style);
		createUI();
	}

	protected void createUI() {
		navigationTBManager = new ToolBarManager(SWT.FLAT);
		navigationTBManager.createControl(this);
		extensibleTBManager = new ToolBarManager(SWT.FLAT);
		extensibleTBManager.add(new GroupMarker("GO")); //$NON-NLS-1$
		extensibleTBManager.createControl(this);
	}

	public void setLocationURL(String url) {
		location = url;
	}

	public String getLocationURL() {
		return location;
	}
}
