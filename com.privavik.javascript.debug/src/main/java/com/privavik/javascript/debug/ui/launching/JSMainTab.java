/*
 * Builds the Main tab of the JavaScript launch configuration dialog, which edits two string
 * attributes of a configuration: the project and the launch URL. createControl decides once
 * whether the editing widgets exist, and the isCorrectPlatform and isInSafeMode flags record that
 * decision so initializeFrom, performApply and isValid can check them before touching the text
 * fields. Values flow from the configuration into the fields in initializeFrom and back in
 * performApply. isValid then checks the project from its field but the URL from the configuration
 * attribute. setDefaults seeds a new configuration from the file found by getContext, and edits in
 * either field reach updateDialog through modifyListener.
 */
package com.privavik.javascript.debug.ui.launching;

import com.privavik.eclipse.core.PrivavikCoreRTException;
import com.privavik.eclipse.core.ui.util.ProLicenseSafeModeComposite;
import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.launching.JSLaunchConfigurationDelegate;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * This class is responsible for the JavaScript Main launch configuration tab.
 * 
 */
public class JSMainTab extends AbstractLaunchConfigurationTab {

	/**
	 * A text field widget for storing the URL to be launched.
	 */
	private Text urlText;

	/**
	 * A {@link ModifyListener} that updates the dialog when the text boxes are
	 * modified.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		// Fires on every change to either text field, so the dialog re-evaluates its buttons and
		// message after each keystroke.
		public void modifyText(ModifyEvent e) {
			updateDialog();
		}
	};

	/**
	 * A text field widget for storing the project to be launched.
	 */
	private Text projectText;
	
	// false when the current platform is not supported for debugging
	private boolean isCorrectPlatform = true;
	// true when the license check failed and the safe mode composite is shown
	private boolean isInSafeMode = false;
	
	/**
	 * {@inheritDoc}
	 */
	public void createControl(Composite parent) {
		// The composite is created and set as the tab's control in every branch below, including
		// those that build no fields.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout());

        // The else binds to the inner platform test. When the call returns true, the fields are
        // built on a supported platform, and on an unsupported one only isCorrectPlatform is
        // cleared. When the call returns false, no fields are built and neither flag changes.
        try {
            if( vU.AP__111164asdfae2342fa(true) )
            	if ( JSDebugPlugin.isSupportedPlatform() ) {
            		createProgramGroup(composite);
            	} else 
            		isCorrectPlatform = false;

        } catch( PrivavikCoreRTException e ) {
        	// Replaces the program group inside the same composite; isInSafeMode then makes the
        	// other callbacks skip the fields.
        	new ProLicenseSafeModeComposite( composite, SWT.NONE );
        	isInSafeMode = true;
        }
		
		setControl(composite);
	}

	/**
	 * Creates and adds the program group to the dialog controls.
	 * 
	 * @param composite
	 *            The parent composite.
	 */
	private void createProgramGroup(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		group.setText(Messages.JSMainTab_programGroup_label);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three columns: label, field, and Browse button for the project row.
		group.setLayout(new GridLayout(3, false));

		// Program parameters
		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.JSMainTab_project_label);
		label.setLayoutData(new GridData(GridData.BEGINNING,
				GridData.CENTER, false, false));
		
		projectText = new Text(group, SWT.BORDER);
		projectText.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));
		projectText.addModifyListener(modifyListener);

		Button button = new Button(group, SWT.PUSH);
		button.setText(Messages.JSMainTab_browseButton_label);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseForProject();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText(Messages.JSMainTab_launchURL_label);
		label.setLayoutData(new GridData(GridData.BEGINNING,
				GridData.CENTER, false, false));

		urlText = new Text(group, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true,
				false);
		// Spanning two columns lets the URL field take the place of the project row's field and
		// button.
		gd.horizontalSpan = 2;
		urlText.setLayoutData(gd);
		urlText.addModifyListener(modifyListener);
	}

	/**
	 * Creates a dialog for browsing for a project in the workspace.
	 */
	protected void browseForProject() {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				getShell(), new WorkbenchLabelProvider(),
				new WorkbenchContentProvider());
		// Only open projects pass, so closed projects, files and folders never appear in the tree.
		dialog.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof IProject && ((IProject) element).isOpen()) {
					return true;
				}
				return false;
			}
		});
		dialog.setDoubleClickSelects(true);
		dialog.setAllowMultiple(false);
		dialog.setBlockOnOpen(true);
		dialog.setEmptyListMessage(Messages.JSMainTab_projectSelectionDialog_emptyList_message);
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setMessage(Messages.JSMainTab_projectSelectionDialog_message);
		dialog.setTitle(Messages.JSMainTab_projectSelectionDialog_title);
		// Multiple selection is off and the filter admits only projects, so the first result is
		// the chosen IProject.
		if (dialog.open() == Window.OK) {
			projectText.setText(JSLaunchConfigurationDelegate.getProjectString(
					((IProject) dialog.getResult()[0])));
		}
	}

	/**
	 * Forces the dialog to update its state given a change in the text fields.
	 */
	protected void updateDialog() {
		ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
		// The tab may not be attached to a dialog yet, in which case there is nothing to refresh.
		if(dialog != null) {
			dialog.updateButtons();
			dialog.updateMessage();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		
		// In these cases the fields were never created, so touching them would fail.
		if( !isCorrectPlatform || isInSafeMode )
			return;
		
		try {
			String projectString = configuration.getAttribute(
					JSLaunchConfigurationDelegate.ATTRIBUTE_PROJECT, (String) null);
			// A missing attribute leaves the field's current text unchanged instead of clearing
			// it.
			if (projectString != null) {
				projectText.setText(projectString);
			}
		} catch (CoreException e) {
			JSDebugPlugin.log("Could not read project attribute.", e);
		}
		try {
			String urlString = 
				configuration.getAttribute( JSLaunchConfigurationDelegate.ATTRIBUTE_URL, (String) null);

			if (urlString != null) {
				urlText.setText(urlString);
				urlText.pack( true );
			}
		} catch (CoreException ce) {
			JSDebugPlugin.log("Could not read launch configuration attribute.",
					ce);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Without fields, the configuration's attributes are left exactly as they were.
		if( !isCorrectPlatform || isInSafeMode )
			return;
		
		configuration.setAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_PROJECT, projectText
				.getText());
		configuration.setAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_URL,
				urlText.getText());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValid(ILaunchConfiguration configuration) {
		
		// Safe mode fails without setting any error message, while an unsupported platform reports
		// one.
		if( isInSafeMode )
			return false;
		
		if( !isCorrectPlatform ) {
			setErrorMessage( Messages.JSMainTab_platformCheck_error_message );
			return false;
		}
		
		// Clears any earlier message first so a problem the user has fixed stops showing.
		setErrorMessage(null);
		
		// The project comes from the field, but the URL below comes from the configuration, which
		// performApply fills from urlText. For example, an empty field gives the no-project error,
		// and a name with no matching workspace project gives the does-not-exist error.
		String projectStr = projectText.getText();
		if (projectStr != null && projectStr.length() > 0) {
			IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(
					projectStr);
			if (!proj.exists()) {
				setErrorMessage(Messages.JSMainTab_projectDoesNotExist_error_message );
				return false;
			}
		} else {
			setErrorMessage(Messages.JSMainTab_noProject_error_message );
			return false;
		}
		String url = null;
		try {
			url = configuration.getAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_URL, 
														(String) null);
		} catch (CoreException ce) {
			setErrorMessage(Messages.JSMainTab_couldNotReadURL_error_message );
			return false;
		}
		if (url == null || url.length() == 0) {
			setErrorMessage(Messages.JSMainTab_noURL_error_message );
			return false;
		} else {
			try {
				new URL(url);
			} catch (MalformedURLException e) {
				setErrorMessage(Messages.JSMainTab_malformedURL_error_message );
				return false;
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return Messages.JSMainTab_title;
	}

	/**
	 * {@inheritDoc}
	 */
	public Image getImage() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// With no file in context the configuration is left untouched.
		IFile file = getContext();
		if (file != null) {

			// If a lookup below fails, the error is only logged and the configuration is still
			// renamed and given a URL attribute with the initial value.
			String name = "";
			try {
				name = JSLaunchConfigurationDelegate.getDefaultLaunchConfigurationName(file);
			} catch (CoreException e) {
				JSDebugPlugin
						.log(
								"Could not set default name for "
										+ file.getLocation(), e);
			}
			
			config.rename(name);
			config
					.setAttribute(
							JSLaunchConfigurationDelegate.ATTRIBUTE_PROJECT,
							JSLaunchConfigurationDelegate.getProjectString(file.getProject()));
			String url = "";
			try {
				url = JSLaunchConfigurationDelegate.getLaunchURL(file);
			} catch (MalformedURLException e) {
				JSDebugPlugin.log("Could not set default URL for "
						+ file.getLocation(), e);
			}
			config.setAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_URL, url);
		}
	}

	/**
	 * Returns an {@link IFile} based on the workbench context.
	 * 
	 * @return An IFile based on the workbench context or <code>null</code>
	 *         if none.
	 */
	protected IFile getContext() {
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();

		if (page != null) {
			ISelection selection = page.getSelection();
			// A structured selection takes priority over the editor. If its first element is
			// adaptable, that adapter result is returned even when it is null, and the editor is
			// not consulted.
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection)selection;
				if (!ss.isEmpty()) {
					Object selectedObject = ss.getFirstElement();
					if (selectedObject instanceof IAdaptable) {
						return (IFile) ((IAdaptable) selectedObject)
								.getAdapter(IFile.class);
					}
				}
			}

			// Reached only when the selection is not structured, is empty, or its first element is
			// not adaptable.
			IEditorPart editor = page.getActiveEditor();
			if (editor != null) {
				IEditorInput input = editor.getEditorInput();
				return (IFile) input
						.getAdapter(IFile.class);
			}
		}

		return null;
	}
}
