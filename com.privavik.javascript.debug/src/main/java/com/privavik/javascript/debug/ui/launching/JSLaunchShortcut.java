package com.privavik.javascript.debug.ui.launching;

import com.privavik.eclipse.core.PrivavikCoreRTException;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.launching.JSLaunchConfigurationDelegate;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * This class is used to launch JavaScript configurations from the workspace.
 * 
 */
public class JSLaunchShortcut implements ILaunchShortcut {

	/**
	 * {@inheritDoc}
	 */
	public void launch(final ISelection selection, final String mode) {
		// The platform check runs before the selection is looked at, so an unsupported platform
		// stops the launch even for an empty selection. The private launch repeats the check
		// because the editor entry point reaches it directly.
		if (!JSDebugPlugin.checkPlatform(true)) {
			return;
		}

		if (selection.isEmpty()) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			// getFile returns null when the first element does not adapt to IFile; the private
			// launch then returns without launching.
			launch(getFile((IStructuredSelection) selection), mode);
		}
	}

	/**
	 * Launches the specified file.
	 * 
	 * @param file
	 *            The file to launch.
	 * @param mode
	 *            The mode in which the file will be launched.
	 */
	private void launch(IFile file, String mode) {
		
		// license check; a failure silently cancels the launch
		try {
			if( !vU.AP__111164asdfae2342fa(true) )
				return;
		} catch( PrivavikCoreRTException e ) { 
			return;
		}
		
		if (!JSDebugPlugin.checkPlatform(true)) {
			return;
		}

		// Only one JavaScript debug session may run at a time; a second launch shows a warning
		// instead of starting.
		if ( true == JSDebugPlugin.getDefault().isDebuggingJavaScript() ) {
			
			final Shell shell = UIUtil.getActiveShell();
			if( null != shell )
			{
				// asyncExec queues the warning on the UI thread, so this method returns before it
				// appears. Without an active shell the launch is cancelled with no warning.
				shell.getDisplay().asyncExec( new Runnable() {
	
					public void run() {

						JSDebugPlugin.showBrowserWarning(	Messages.JSLaunchShortcut_onlyOneDebugSessionDialog_title, 
															Messages.JSLaunchShortcut_onlyOneDebugSessionDialog_message, 
															Messages.JSLaunchShortcut_onlyOneDebugSessionDialog_description, 
															"topic=/com.privavik.myeclipse.doc/html/quickstarts/javascript/index.html" );
					}
				});
				
			}
			
			return;
		}
		
		// This comes after the session check, so a null file still produces the single-session
		// warning while debugging.
		if (file == null) {
			// can not launch without a file
			return;
		}
		ILaunchConfiguration config = null;
		try {
			// Returns an unsaved new working copy, an existing stored configuration, or null when
			// the user cancels the chooser.
			config = getLaunchConfiguration(file);
		} catch (CoreException e) {
			JSDebugPlugin.log(
					"Could not use launch shortcut for " + file.getLocation(),
					e);
			return;
		}
		if (config == null) {
			return;
		}

		// Anything not .htm or .html opens the launch dialog with a warning status instead of
		// launching here. The configuration is saved only when the dialog returns OK, and this
		// path never calls DebugUITools.launch itself.
		if (shouldWarnAboutExtension(file)) {
			// we have something not HTML, we should open a configuration dialog
			Status initialSelection = new Status(IStatus.WARNING, JSDebugPlugin
					.getDefault().getBundle().getSymbolicName(), 0,
					Messages.JSLaunchShortcut_nonHTMLFile_message, null);

			if (DebugUITools.openLaunchConfigurationDialog(UIUtil
					.getActiveShell(), config,
					IDebugUIConstants.ID_DEBUG_LAUNCH_GROUP, initialSelection) == IDialogConstants.OK_ID) {
				saveConfigIfNeeded(config);
			}
		} else {
			// we have an HTML file, go ahead and launch it using the specified
			// config
			saveConfigIfNeeded(config);
			// The working copy was just saved, so looking it up again by its URL yields the stored
			// configuration to launch.
			if (config.isWorkingCopy()) {
				// now find (not create) associated launch configuration
				try {
					config = getLaunchConfiguration(file);
				} catch (CoreException e) {
					JSDebugPlugin.log("Could not use launch shortcut for "
							+ file.getLocation(), e);
					return;
				}
			}
			DebugUITools.launch(config, mode);
		}
	}

	/**
	 * Saves the given launch configuration if it is a working copy.
	 * 
	 * @param config
	 *            The launch configuration to save.
	 */
	private void saveConfigIfNeeded(ILaunchConfiguration config) {
		// Stored configurations are left untouched. Save failures are logged and not rethrown, so
		// the caller carries on.
		if (config.isWorkingCopy()) {
			ILaunchConfigurationWorkingCopy configWC = (ILaunchConfigurationWorkingCopy) config;
			try {
				configWC.doSave();
			} catch (CoreException e) {
				JSDebugPlugin.log("Could not save launch configuration.", e);
			}
		}
	}

	/**
	 * Returns whether we should warn if when trying to launch a file type other
	 * than HTML.
	 * 
	 * @param file
	 *            The file to be launched.
	 * @return true if we should warn about the file's extension
	 */
	private boolean shouldWarnAboutExtension(IFile file) {
		// A null file counts as non-HTML and gets the warning.
		if (file == null) {
			return true;
		}
		String ext = file.getFileExtension();
		// The extension match ignores case: "index.HTML" launches directly, while "app.js" or a
		// file with no extension gets the warning.
		if (ext != null && (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html"))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns a launch configuration for the given file, or <code>null</code>
	 * if none was chosen.
	 * 
	 * @param file
	 *            The file to launch.
	 * @return a launch configuration for the given file, or <code>null</code>
	 *         if none was chosen
	 * @throws CoreException
	 */
	private ILaunchConfiguration getLaunchConfiguration(IFile file)
			throws CoreException {
		String url;

		try {
			// This URL is the key used to match existing configurations of the type.
			url = JSLaunchConfigurationDelegate.getLaunchURL(file);
		} catch (MalformedURLException e) {
			throw new CoreException(JSDebugPlugin.createErrorStatus(
					"The launch URL is malformed.", e));
		}

		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager
				.getLaunchConfigurationType(JSLaunchConfigurationDelegate.ID);

		ILaunchConfiguration[] configs = manager
				.getLaunchConfigurations(type);

		List<ILaunchConfiguration> matches = new ArrayList<ILaunchConfiguration>();

		for (int i = 0; i < configs.length; i++) {
			ILaunchConfiguration config = configs[i];
			String existingUrl = config.getAttribute(
					JSLaunchConfigurationDelegate.ATTRIBUTE_URL, (String) null);
			// A configuration without a "url" attribute yields null here and never matches.
			if (url.equals(existingUrl)) {
				matches.add(config);
			}
		}

		// With no match, a new working copy is returned unsaved and the caller decides when to
		// save it. One match is reused silently, and two or more are offered to the user.
		if (matches.isEmpty()) {
			ILaunchConfigurationWorkingCopy workingConfig = type.newInstance(null, 
																JSLaunchConfigurationDelegate.getDefaultLaunchConfigurationName(file));
			workingConfig.setAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_PROJECT, JSLaunchConfigurationDelegate
							.getProjectString(file.getProject()));
			workingConfig.setAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_URL, url);
			return workingConfig;
		} else if (matches.size() == 1) {
			return matches.get(0);
		} else {
			return chooseConfig(matches);
		}
	}

	/**
	 * Displays a configuration chooser for the given configurations.
	 * 
	 * @param configList
	 *            A list of <code>ILaunchConfiguration</code>s.
	 * @return the configuration to use.
	 */
	private ILaunchConfiguration chooseConfig(List<ILaunchConfiguration> configList) {
		if (configList.isEmpty()) {
			return null;
		}
		ILabelProvider labelProvider = DebugUITools
				.newDebugModelPresentation();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				Display.getDefault().getActiveShell(), labelProvider);

		dialog
				.setElements(configList
						.toArray(new ILaunchConfiguration[configList.size()]));
		dialog
				.setTitle(Messages.JSLaunchShortcut_launchConfigurationSelectionDialog_title);
		dialog
				.setMessage(Messages.JSLaunchShortcut_launchConfigurationSelectionDialog_message);
		// With single selection, getFirstResult is the one configuration chosen.
		dialog.setMultipleSelection(false);

		int result = dialog.open();
		// The label provider is disposed once the modal dialog has closed; the result is read from
		// the dialog afterwards.
		labelProvider.dispose();

		if (result == Window.OK) {
			return (ILaunchConfiguration) dialog.getFirstResult();
		} else {
			return null;
		}
	}

	/**
	 * Returns the <code>IFile</code> first found in the given structured
	 * selection.
	 * 
	 * @param selection
	 * @return The selected file.
	 */
	private IFile getFile(IStructuredSelection selection) {
		IFile file = null;

		Object firstElement = selection.getFirstElement();
		// Only the first selected element is used, and it must adapt to IFile; otherwise null is
		// returned.
		if (file == null && firstElement instanceof IAdaptable) {
			file = (IFile) ((IAdaptable) firstElement)
					.getAdapter(IFile.class);
		}

		return file;
	}

	/**
	 * {@inheritDoc}
	 */
	public void launch(IEditorPart editor, String mode) {
		IEditorInput input = editor.getEditorInput();
		// Editor input that does not adapt to IFile gives null, and the private launch then
		// returns.
		IFile file = (IFile) input
				.getAdapter(IFile.class);
		launch(file, mode);
	}
}
