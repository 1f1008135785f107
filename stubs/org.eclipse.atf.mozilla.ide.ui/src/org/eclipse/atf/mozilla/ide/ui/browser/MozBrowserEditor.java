/*
 * STAND-IN for the Ajax Toolkit browser framework: an editor holding an address bar and a
 * Mozilla browser, with a GO action that loads the address.
 */
package org.eclipse.atf.mozilla.ide.ui.browser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.MozillaBrowser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

public abstract class MozBrowserEditor extends EditorPart {

	protected MozillaBrowser browser;

	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
	}

	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		final NavigationBar bar = createNavigationBar(composite);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		browser = createMozillaBrowser(composite);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));

		Action go = new Action("Go") { //$NON-NLS-1$
			public void run() {
				goToURL(bar.getLocationURL());
			}
		};
		go.setId("GOACTION"); //$NON-NLS-1$
		bar.extensibleTBManager.appendToGroup("GO", go); //$NON-NLS-1$
		bar.extensibleTBManager.update(true);

		browser.addLocationListener(new LocationListener() {
			public void changing(LocationEvent event) {
			}

			public void changed(LocationEvent event) {
				bar.setLocationURL(event.location);
				if (getEditorInput() instanceof MozBrowserEditorInput)
					((MozBrowserEditorInput) getEditorInput()).setURL(event.location);
			}
		});
		if (getEditorInput() instanceof MozBrowserEditorInput)
			goToURL(((MozBrowserEditorInput) getEditorInput()).getURL());
	}

	protected abstract MozillaBrowser createMozillaBrowser(Composite parent);

	protected abstract NavigationBar createNavigationBar(Composite parent);

	public MozillaBrowser getMozillaBrowser() {
		return browser;
	}

	public void goToURL(String url) {
		browser.setUrl(url);
	}

	public void setFocus() {
		browser.setFocus();
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}
