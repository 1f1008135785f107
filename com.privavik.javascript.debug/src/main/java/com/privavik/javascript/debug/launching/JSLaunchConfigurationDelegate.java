/*
 * Launches a JavaScript debug session by opening a debug browser and attaching a JSDebugTarget to
 * the launch, and helps name new launch configurations. launch first runs a chain of guards:
 * vU.AP__111164asdfae2342fa, the platform check, a browser compatibility test on Linux, and a
 * one-session-at-a-time rule, the last two removing the launch from the launch manager before
 * returning. The URL attribute is read on the calling thread, then the browser editor, debug
 * target and page load are set up asynchronously on the workbench UI thread. The static helpers
 * derive a file URL, a project string, and a configuration name that is unique among
 * configurations of type ID.
 */
package com.privavik.javascript.debug.launching;

import com.privavik.eclipse.core.PrivavikCoreRTException;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.util.Util;
import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.model.JSDebugTarget;
import com.privavik.javascript.debug.ui.editor.Web20BrowserEditor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.swt.browser.MozillaBrowser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Launch configuration delegate for JavaScript debugging.
 * <p>
 * The debug framework expects this class to have a no-arg public constructor.
 */
public class JSLaunchConfigurationDelegate implements ILaunchConfigurationDelegate
{
	/**
	 * hasNameCollision looks up the existing configurations registered under this type id.
	 */
	public static final String ID= "com.privavik.javascript.debug.launchConfigurationType"; //$NON-NLS-1$
	
	/**
	 * Attribute keys stored in a launch configuration: the page URL to load and the project name.
	 */
	public static final String ATTRIBUTE_URL = "url"; //$NON-NLS-1$
	public static final String ATTRIBUTE_PROJECT = "project"; //$NON-NLS-1$

	public void launch(final ILaunchConfiguration configuration, String mode,
			final ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		try
		{
			// A false result ends the launch silently; the runtime exception is turned into a
			// CoreException carrying an error status.
			if (vU.AP__111164asdfae2342fa(true) == false)
				return;
		} catch (PrivavikCoreRTException e)
		{
			throw new CoreException(JSDebugPlugin.createErrorStatus(e
					.getMessage(), null));
		}

		if (!JSDebugPlugin.checkPlatform())
		{
			throw new CoreException(JSDebugPlugin.createErrorStatus(
					Messages.JSLaunchConfigurationDelegate_message_windowsAndLinuxOnly, null));
		}

		if (Util.isLinuxPlatform())
		{
			// A non-null message means the browser failed the check, so the launch is withdrawn.
			String errorMessage = JSDebugPlugin.testAndReportBrowserCompatibility(true);
			if (errorMessage != null)
			{
				// failed to launch, remove the launch
				DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
				return;
			}
		}

		// Only one JavaScript debug session may run at a time: a warning is posted on the UI
		// thread when an active shell exists, and the new launch is removed.
		if (JSDebugPlugin.getDefault().isDebuggingJavaScript())
		{
			Shell sh = UIUtil.getActiveShell();
			if (sh != null)
				sh.getDisplay().asyncExec(new Runnable() {
					public void run() {
						JSDebugPlugin.showBrowserWarning(Messages.JSLaunchConfigurationDelegate_title_multipleDebugSessionsDialog,
								Messages.JSLaunchConfigurationDelegate_message_multipleDebugSessionsDialog,
							Messages.JSLaunchConfigurationDelegate_description_multipleDebugSessionsDialog,
							"topic=/com.privavik.myeclipse.doc/html/quickstarts/javascript/index.html"); //$NON-NLS-1$
					}
				});
			// failed to launch, remove the launch
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
			return;
		}

		// read the URL before handing off to the UI thread
		final String url= configuration.getAttribute(ATTRIBUTE_URL, (String)null);
		
		// spawn off the browser in the UI thread and
		// associate it with this launch
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run()
			{
				// Allocate the debug browser for the launch.
				Web20BrowserEditor editor = JSDebugPlugin.getDefault().getDebugBrowserEditor(launch);
				if (editor != null)
				{
					MozillaBrowser browser = editor.getMozillaBrowser();
					// The target is bound to this browser and added to the launch before the page
					// is loaded.
					JSDebugTarget target = new JSDebugTarget(launch, browser);
					launch.addDebugTarget(target);
					if (JSDebugPlugin.DEBUG)
						System.out.println(MessageFormat.format("Loading URL: {0}", url)); //$NON-NLS-1$
					try
					{
						// A configuration without a url attribute passes null here, which raises
						// MalformedURLException and is logged below.
						URL realUrl = new URL(url);
						if(realUrl.getProtocol().equals("file")) { //$NON-NLS-1$
							browser.setUrl(new File(realUrl.getFile()).getAbsolutePath());
						} else {
							URLEncoder.encode(realUrl.toString(), "UTF-8");
							browser.setUrl(realUrl.toString());
						}
					} catch (MalformedURLException e)
					{
						// The debug target stays attached even though no page was loaded.
						JSDebugPlugin.log(MessageFormat.format(
								"Could not parse URL {0}", //$NON-NLS-1$
								new Object[]
								{ url }), e);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns null for files with no local file system location; otherwise returns that location
	 * as a file: URL in external form.
	 */
	public static String getLaunchURL(final IFile file)
			throws MalformedURLException
	{
		IPath lp = file.getLocation();
		return lp != null ? lp.toFile().toURL().toExternalForm() : null;
	}

	public static String getProjectString(final IProject ip)
	{
		return ip.getName();
	}

	/**
	 * Tries counters 0, 1, 2 and so on until no existing configuration has the resulting name. For
	 * example, if names for counters 0 and 1 both exist, the name for counter 2 is returned.
	 */
	public static String getDefaultLaunchConfigurationName(String fileName)
			throws CoreException
	{
		int counter = 0;
		while (hasNameCollision(fileName, counter)) {
	        ++counter;
        }
		return getDefaultLaunchConfigurationNameWithCounter(fileName, counter);
	}
	
	public static String getDefaultLaunchConfigurationName(IFile file)
	throws CoreException
	{
		String fileName = file.getName();
		return getDefaultLaunchConfigurationName(fileName);
	}
	
	
	private static String getDefaultLaunchConfigurationNameWithCounter(
			String fileName, int counter)
	{
		// Counter 0 gives the plain file name, so the first configuration for a file has no
		// suffix.
		if (counter==0) {
			return fileName;
		}
		// Later counters fill the localized name-conflict pattern with the file name as {0} and
		// the counter as {1}.
		return MessageFormat.format(
			Messages.JSLaunchConfigurationDelegate_title_newLaunchConfigurationWithNameConflict,
			fileName, new Integer(counter));
	}
	
	
	private static boolean hasNameCollision(String fileName, int counter)
			throws CoreException
	{
		final String defaultName = getDefaultLaunchConfigurationNameWithCounter(fileName, counter);
		final ILaunchManager manager = getLaunchManager();
		final ILaunchConfigurationType lct = 
					manager.getLaunchConfigurationType(JSLaunchConfigurationDelegate.ID);
		// Collision means an exact, case-sensitive match with the name of an existing
		// configuration of this type.
		ILaunchConfiguration configs[] = manager.getLaunchConfigurations(lct);
		if (configs == null || configs.length == 0)
		{
			return false;
		}
		
		for (int i = 0; i < configs.length; ++i) {
	        if (configs[i].getName().equals(defaultName)) {
	        	return true;
	        }
        }
		return false;
	}

	public static ILaunchManager getLaunchManager()
	{
		return DebugPlugin.getDefault().getLaunchManager();
	}
}
