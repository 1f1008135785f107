package com.privavik.javascript.debug;

import com.privavik.eclipse.core.ui.util.SWTUtil;
import com.privavik.eclipse.core.util.UIUtil;
import com.privavik.eclipse.core.util.Util;
import com.privavik.javascript.debug.launching.JSLaunchConfigurationDelegate;
import com.privavik.javascript.debug.model.JSDebugTarget;
import com.privavik.javascript.debug.sourcelookup.JSSourceLocator;
import com.privavik.javascript.debug.ui.editor.Web20BrowserEditor;
import com.privavik.javascript.debug.ui.editor.Web20BrowserEditorInput;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.help.internal.browser.BrowserManager;
import org.eclipse.jdt.internal.debug.ui.ImageDescriptorRegistry;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.browser.WebBrowserUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to represent the JavaScript Debug Plugin described by
 * the plugin.xml file.
 */
public class JSDebugPlugin extends AbstractUIPlugin {

	/** Our internal message */
	private static final String ERROR_MESSAGE_COULD_NOT_OPEN_BROWSER = "Could not open new web browser.";

	/**
	 * Shown when a browser editor is created with a null or empty URL.
	 */
	private static final String BLANK_URL = "about:blank";

	/** The unique plugin identifier */
	public static final String PLUGIN_IDENTIFIER = "com.privavik.javascript.debug";

	/** The unique perspective identifier */
	private static final String WEB20_PERSPECTIVE_ID = "com.privavik.eclipse.web20.perspective";

	/** Error in UI */
	public static final int ERROR_IN_UI = 101;

	public static final int BROWSER_FRAMES = 17;

	/** JS Debug ModelIdentifier */
	public static final String MODEL_IDENTIFIER = "com.privavik.javascript.debug";

	/** Internal error code */
	public static final int INTERNAL_ERROR = 42;

	/** The shared plugin instance */
	private static JSDebugPlugin plugin;

	/**
	 * Flag indicating whether tracing is enabled. The value of this flag is read
	 * in readTracingOptions() from the Platform's tracing infrastructure
	 */
	public static boolean DEBUG = false;

	/**
	 * Flag indicating whether hook tracing is enabled. The value of this flag
	 * is read in readTracingOptions() from the Platform's tracing
	 * infrastructure
	 */
	public static boolean DEBUG_HOOKS = false;

	/**
	 * Flag indicating whether thread tracing is enabled. The value of this flag
	 * is read in readTracingOptions() from the Platform's tracing
	 * infrastructure
	 */
	public static boolean DEBUG_THREADS = false;

	/**
	 * Flag indicating whether script cacheing tracing is enabled. The value of
	 * this flag is read in readTracingOptions() from the Platform's tracing
	 * infrastructure
	 */
	public static boolean DEBUG_CACHE = false;

	/**
	 * Flag indicating whether script lifecycle tracing is enabled. The value of
	 * this flag is read in readTracingOptions() from the Platform's tracing
	 * infrastructure
	 */
	public static boolean DEBUG_SCRIPT_LIFECYCLE = false;

	/**
	 * Flag indicating whether breakpoint resolution tracing is enabled. The
	 * value of this flag is read in readTracingOptions() from the Platform's
	 * tracing infrastructure
	 */
	public static boolean DEBUG_BREAKPOINTS = false;

	/**
	 * Flag indicating whether profiling is enabled. The value of this flag is
	 * read in readTracingOptions() from the Platform's tracing infrastructure
	 */
	public static boolean PROFILE = false;

	/**
	 * Flag indicating whether browser tracing is enabled. The value of this
	 * flag is read in readTracingOptions() from the Platform's tracing
	 * infrastructure
	 */
	public static boolean BROWSER = false;

	/**
	 * Manages image resources.
	 */
	private ImageDescriptorRegistry imageDescriptorRegistry;

	/** The debug browser Eclipse window object */
	private IWorkbenchWindow web20window;

	/** Our launch listener */
	private ILaunchesListener2 launchListener;

	/** Our launch object */
	private ILaunch launch;

	/** Our listener on workbench windows */
	private IWindowListener windowListener;

	/** Our listener on the workbench perspectives */
	private IPerspectiveListener perspectiveListener;

	/** Our web 2.0 browser editor object */
	private Web20BrowserEditor browserEditor;

	private ILaunch currentJavaScriptLaunch;

	/**
	 * Default constructor intended only to be called by the platform.
	 */
	public JSDebugPlugin() {
		super();
		// getDefault() returns null until the platform has called this constructor.
		plugin = this;
	}

	/**
	 * getter.
	 * 
	 * @return the Plugin singleton that is represented by this class.
	 */
	public static JSDebugPlugin getDefault() {
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		startup();
	}

	public void stop(BundleContext context) throws Exception {
		shutdown();
		super.stop(context);
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void startup() {
		registerImages();
		// Tracing flags are read before the listeners are registered, so the flags are already set
		// when callbacks arrive.
		readTracingOptions();
		registerLaunchListener();
		registerWindowListener();
	}

	/**
	 * Registers the window listener to meaningfully respond to window closings,
	 * etc.
	 */
	private void registerWindowListener() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		windowListener = new IWindowListener() {

			public void windowOpened(IWorkbenchWindow window) {
				// no-op
			}

			public void windowClosed(IWorkbenchWindow window) {
				// Only the tracked Web 2.0 window resets state; closing any other window changes
				// nothing.
				if (window == web20window) {
					perspectiveListener = null;
					web20window = null;
				}
			}

			public void windowDeactivated(IWorkbenchWindow window) {
				// no-op
			}

			public void windowActivated(IWorkbenchWindow window) {
				// no-op
			}
		};
		workbench.addWindowListener(windowListener);
	}

	/**
	 * Registers a launch listener with the DebugPlugin.
	 */
	private void registerLaunchListener() {

		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();
		launchListener = new ILaunchesListener2() {

			public void launchesChanged(ILaunch[] launchs) {
				// no-op
			}

			public void launchesAdded(ILaunch[] launchs) {
				// no-op
			}

			public void launchesRemoved(ILaunch[] launchs) {
				// no-op
			}

			public void launchesTerminated(ILaunch[] launchs) {
				for (int i = 0; i < launchs.length; ++i) {
					ILaunch launch = launchs[i];
					IDebugTarget debugTarget = launch.getDebugTarget();
					// Only launches whose target is a JSDebugTarget are handled; others, and
					// launches without a target, are ignored.
					if (debugTarget instanceof JSDebugTarget)
						handleJSTerminate(launch);
				}
			}

		};
		launchManager.addLaunchListener(launchListener);
	}

	/**
	 * Handles termination of the JavaScript debugging session.
	 * 
	 * @param launch
	 *            the debug session launch object
	 */
	private void handleJSTerminate(ILaunch launch) {
		/**
		 * Handling a JavaScript termination involves the following: - Closing
		 * the web 2.0 browser editor
		 */

		/** ensure we have a valid Eclipse window */
		if (web20window != null) {

			/** find the active Eclipse page */
			IWorkbenchPage activePage = web20window.getActivePage();
			if (activePage != null) {

				/**
				 * Notice that we need to close the editor in async mode. Since
				 * we're already in the middle of a dispose() of our editor, and
				 * also the calling thread context might be coming inside a
				 * JavaScript execution, we have to schedule our work at a later
				 * time. Alternatively, if we do it inline, we fully reproduce
				 * the stack from getDebugBrowserEditor() to recreate the
				 * browser before the terminate continues, and that is very
				 * unstable.
				 */
				final IWorkbenchPage finalActivePage = activePage;
				final IWorkbench workbench = getWorkbench();
				workbench.getDisplay().asyncExec(new Runnable() {
					public void run() {
						// browserEditor is read when the runnable runs, not when it is scheduled,
						// so a value cleared in between is what gets used; the field is always
						// nulled afterwards.
						finalActivePage
								.closeEditor(
										browserEditor,
										false /*
												 * determining that this is
												 * really not needed since we
												 * already know we've been
												 * disposed
												 */);
						// clear our editor refernece
						browserEditor = null;
					}
				});

			}
		}
	}

	/**
	 * Retrieves the web 2.0 browser editor or creates it if necessary. Also, if
	 * the browser editor is not visible, opens the debug perspective.
	 * 
	 * @return the web 2.0 browser editor object
	 */
	public Web20BrowserEditor getDebugBrowserEditor(ILaunch launch) {
		// A new editor is created only when none exists and a launch is given; with a null launch
		// the current editor, possibly null, is returned unchanged.
		if (this.browserEditor == null && launch != null) {
			/** Opening the debug browser editor needs an associated perspective */
			openDebugPerspective();
			/** create our web browser editor */
			browserEditor = createBrowserEditor("");
			/** track the life cycle of our web browser editor */
			registerEditorListener();
			// Kept so shutdown() and handleDebugEditorClosed() can terminate this launch's debug
			// target.
			this.launch = launch;
		}
		return browserEditor;
	}

	/**
	 * Opens the debug perspective so it is the active perspective.
	 */
	private void openDebugPerspective() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWorkbenchWindow = workbench
				.getActiveWorkbenchWindow();
		IPerspectiveDescriptor debugPerspective = workbench
				.getPerspectiveRegistry().findPerspectiveWithId(
						IDebugUIConstants.ID_DEBUG_PERSPECTIVE);
		IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
		activePage.setPerspective(debugPerspective);
	}

	/**
	 * Creates an instance of the web 2.0 browser editor.
	 * 
	 * @param url
	 *            URL to display on creation.
	 * @return the created web 2.0 browser editor object
	 */
	public Web20BrowserEditor createBrowserEditor(String url) {
		final IWorkbenchWindow window = getWeb20PerspectiveWindow();
		final IWorkbenchPage page = window.getActivePage();
		try {
			/**
			 * This variant of the openEditor API allows us to pass a URL
			 * identifier that will in turn be passed as an initialization
			 * parameter for the editor Collab: Creating and injecting a
			 * Web20BrowserEditorInput only has the end effect of:
			 * "give away my id to the plugin" While at the end it is not
			 * important that a new input object is created since the id is what
			 * becomes live Also note that now that the id is passed to the
			 * editor as an initialization property, the notion of an editor
			 * input is mostly gone from the editor but it is held onto for the
			 * sake of those Eclipse components that read it
			 */
			final IEditorPart editorPart = IDE
					.openEditor(
							page,
							new Web20BrowserEditorInput(
									url == null || url.length() == 0 ? BLANK_URL
											: url),
							Web20BrowserEditor.ID);

			/**
			 * ensure that the editor is an instance of a
			 * Web20BrowserEditor.class
			 */
			if (editorPart instanceof Web20BrowserEditor)
				return (Web20BrowserEditor) editorPart;
			else
				log(ERROR_MESSAGE_COULD_NOT_OPEN_BROWSER, null);
		} catch (CoreException e) {
			log(ERROR_MESSAGE_COULD_NOT_OPEN_BROWSER, e);
		}
		// null when the editor could not be opened or was of another type; callers must check.
		return null;
	}

	/**
	 * Checks our tracing options return value.
	 */
	private void readTracingOptions() {
		String basePluginID = JSDebugPlugin.PLUGIN_IDENTIFIER;
		if (basePluginID != null) {
			String value = Platform.getDebugOption(basePluginID + "/debug");
			// Only the text "true", in any letter case, turns the option on; a missing option
			// means false.
			DEBUG = value == null ? false : value.equalsIgnoreCase(Boolean.TRUE
					.toString());
		}

		if (basePluginID != null) {
			String value = Platform.getDebugOption(basePluginID + "/profile");
			PROFILE = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
		}

		if (basePluginID != null) {
			String value = Platform.getDebugOption(basePluginID + "/browser");
			BROWSER = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
		}

		/**
		 * Test other specific options only when debugging is set
		 */
		if (DEBUG) {
			System.out.println("Printing JS Debug traces");
			String value = Platform.getDebugOption(basePluginID
					+ "/debug.hooks");
			DEBUG_HOOKS = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
			value = Platform.getDebugOption(basePluginID + "/debug.threads");
			DEBUG_THREADS = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
			value = Platform.getDebugOption(basePluginID + "/debug.cache");
			DEBUG_CACHE = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
			value = Platform.getDebugOption(basePluginID
					+ "/debug.script.lifecycle");
			DEBUG_SCRIPT_LIFECYCLE = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
			value = Platform.getDebugOption(basePluginID
					+ "/debug.breakpoints");
			DEBUG_BREAKPOINTS = value == null ? false : value
					.equalsIgnoreCase(Boolean.TRUE.toString());
		}
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void shutdown() {

		/** ensure we unregister our objects */
		if (imageDescriptorRegistry != null) {
			imageDescriptorRegistry.dispose();
			imageDescriptorRegistry = null;
		}
		if (windowListener != null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench != null) {
				workbench.removeWindowListener(windowListener);
				windowListener = null;
			}
		}
		if (launchListener != null) {
			DebugPlugin debugPlugin = DebugPlugin.getDefault();
			if (debugPlugin != null) {
				ILaunchManager launchManager = debugPlugin.getLaunchManager();
				if (launchManager != null) {
					launchManager.removeLaunchListener(launchListener);
					launchListener = null;
				}
			}
		}
		if (launch != null) {
			IDebugTarget debugTarget = launch.getDebugTarget();
			// The target is terminated only if it allows it; the launch reference is dropped in
			// both cases.
			if (debugTarget != null && debugTarget.canTerminate()) {
				try {
					debugTarget.terminate();
				} catch (DebugException e) {
					JSDebugPlugin.log(
							"Could not terminate JavaScript debug session during shutdown.",
							e);
				}
			}
			launch = null;
		}
		// The editor is not closed here; only the reference is dropped.
		if (browserEditor != null) {
			browserEditor = null;
		}
		if (this.web20window != null) {
			web20window.close();
			web20window = null;
		}
	}

	/**
	 * @return the image descriptor registry, created on first use
	 */
	public ImageDescriptorRegistry getImageDescriptorRegistry() {
		if (imageDescriptorRegistry == null)
			imageDescriptorRegistry = new ImageDescriptorRegistry();
		return imageDescriptorRegistry;
	}

	/**
	 * Logs an error message to the plugin log, and to System.err when
	 * debugging or when the plugin is not available.
	 * 
	 * @param message
	 * @param t
	 */
	public static void log(String message, Throwable t) {
		// Before the constructor has run there is no plugin log, so messages go to System.err
		// only.
		if (plugin == null) {
			System.err.println(message);
			if (t != null)
				t.printStackTrace();
		} else {
			if (JSDebugPlugin.DEBUG) {
				System.err.println(message);
				if (t != null)
					t.printStackTrace();
			}
			// save error status in log
			plugin.getLog().log(createErrorStatus(message, t));
		}
	}

	/**
	 * Every status created here carries the INTERNAL_ERROR code.
	 */
	public static IStatus createErrorStatus(String message, Throwable t) {
		return new Status(IStatus.ERROR, PLUGIN_IDENTIFIER, INTERNAL_ERROR,
				message, t);
	}

	/**
	 * Preloads the registry with the images we need.
	 */
	private void registerImages() {
		ImageRegistry registry = getImageRegistry();
		registry
				.put(
						"icons/full/obj/javascript.gif",
						getImageDescriptor("icons/full/obj/javascript.gif"));
		registry
				.put(
						"icons/full/obj/varPermanent.gif",
						getImageDescriptor("icons/full/obj/varPermanent.gif"));
		registry
				.put(
						"icons/full/obj/varVariable.gif",
						getImageDescriptor("icons/full/obj/varVariable.gif"));
		registry
				.put(
						"icons/full/obj/varException.gif",
						getImageDescriptor("icons/full/obj/varException.gif"));
		registry
				.put(
						"icons/full/obj/varArgument.gif",
						getImageDescriptor("icons/full/obj/varArgument.gif"));
	}

	/**
	 * Returns an image descriptor from the specified relative file path.
	 * 
	 * @param path
	 *            /img/image_name.gif for example
	 * @return
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromURL(getDefault().getBundle()
				.getEntry(path));
	}

	/**
	 * Grants support for the OS platform that we currently run on
	 * 
	 * @return if the platform we are running on is supported or not
	 */
	public static boolean checkPlatform() {
		return checkPlatform(false);
	}

	public static boolean checkPlatform(boolean displayErrorDialog) {
		if (!isSupportedPlatform()) {
			// The dialog is posted to the display queue, so this may be called off the UI thread;
			// false is returned without waiting for the dialog.
			if (displayErrorDialog)
				SWTUtil.postOnDisplayQueue(new Runnable() {
					public void run() {
						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										Messages.JSDebugPlugin_dialog_platformCheck_title,
										Messages.JSDebugPlugin_dialog_platformCheck_message);
					}
				});
			return false;
		}
		return true;
	}

	/**
	 * Utility method. It prints the thread information to help identify which
	 * threads are currently inside different methods in the debugger.
	 * 
	 * @param prefix
	 * @param method
	 */
	public static void printThreadDebugMessage(Object prefix, String method) {
		System.out
				.println("Thread Info: " + prefix + "." + method + " "
						+ Thread.currentThread());
	}

	/**
	 * Creates, as needed, a window associated with the web 2.0 perspective and
	 * returns the associated window object.
	 * 
	 * @return IWorkbenchWindow web 2.0 perspective window
	 */
	public IWorkbenchWindow getWeb20PerspectiveWindow() {
		// if we do not already have a browser window, let's open one
		if (web20window == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow[] workbenchWindows = workbench
					.getWorkbenchWindows();
			// do we have more than one workbench window?
			if (workbenchWindows.length > 1) {
				/**
				 * first, find whether there is a Web 2.0 browser window. A Web
				 * 2.0 browser window is: 1. being a Web 2.0 browser perspective
				 * 2. having only one perspective open
				 */
				for (int i = 0; i < workbenchWindows.length; i++) {
					IWorkbenchWindow window = workbenchWindows[i];
					IWorkbenchPage page = window.getActivePage();
					if (page.getPerspective().getId().equals(
							WEB20_PERSPECTIVE_ID)
							&& page.getOpenPerspectives().length == 1) {
						web20window = window;
						break;
					}
				}
			}
			// do we still not have a web 2.0 browser window?
			if (web20window == null) {
				// if there is no web browser window, then open a new Web 2.0
				// perspective
				try {
					web20window = workbench.openWorkbenchWindow(
							WEB20_PERSPECTIVE_ID, null);
					// The warning is shown only for a freshly opened window, never for a reused
					// one.
					warnUsersAboutMultipleWindows(web20window);
				} catch (WorkbenchException e) {
					JSDebugPlugin.log("Could not open Web 2.0 Perspective window.", e);
					return null;
				}
			}
		}
		return web20window;
	}

	/**
	 * Warn users that JS debugging is shown in a separate browser window
	 * 
	 * @param web20window
	 */
	private void warnUsersAboutMultipleWindows(IWorkbenchWindow web20window) {
		final IWorkbenchWindow window = web20window;
		final IWorkbench workbench = window.getWorkbench();
		Display display = workbench.getDisplay();
		// Deferred so the dialog is shown after the new window has finished opening.
		display.asyncExec(new Runnable() {

			public void run() {
				IPreferenceStore store = getPreferenceStore();
				String pref = store.getString(JSPreferenceInitializer.PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING);
				// The dialog appears only while the preference is exactly "always"; leaving the
				// toggle unchecked stores "false", which stops every later dialog.
				if ("always".equals(pref)) {
					MessageDialogWithToggle dialog = MessageDialogWithToggle
							.openInformation(window.getShell(),
									Messages.JSDebugPlugin_dialog_title_multipleWindows,
									Messages.JSDebugPlugin_dialog_message_multipleWindows,
									Messages.JSDebugPlugin_dialog_prompt_multipleWindows,
									true, store,
									JSPreferenceInitializer.PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING);
					if (!dialog.getToggleState())
						store.setValue(JSPreferenceInitializer.PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING, Boolean.FALSE.toString());
				}
			}
		});
	}

	/**
	 * Registers a perspective listener to detect when the browser editor is
	 * closed. When the editor is closed, we can clean up and reduce our
	 * resource consumption.
	 */
	private void registerEditorListener() {
		// Both must be set: getDebugBrowserEditor calls this after createBrowserEditor, which
		// fills web20window through getWeb20PerspectiveWindow.
		if (this.web20window == null || browserEditor == null)
			return;
		IWorkbenchPartSite site = browserEditor.getSite();
		final IWorkbenchWindow window = site.getWorkbenchWindow();
		if (perspectiveListener != null)
			window.removePerspectiveListener(perspectiveListener);
		perspectiveListener = new IPerspectiveListener2() {

			public void perspectiveChanged(IWorkbenchPage page,
					IPerspectiveDescriptor perspective, String changeId) {
				// no-op
			}

			public void perspectiveActivated(IWorkbenchPage page,
					IPerspectiveDescriptor perspective) {
				// no-op
			}

			public void perspectiveChanged(IWorkbenchPage page,
					IPerspectiveDescriptor perspective,
					IWorkbenchPartReference partRef, String changeId) {
				// All three tests must hold: an editor-close change, the browser editor's id, and
				// the very instance we track. getPart(false) does not restore a part that was
				// never created, so a closed, never-shown editor of the same id is ignored.
				if (changeId == IWorkbenchPage.CHANGE_EDITOR_CLOSE
						&& Web20BrowserEditor.ID.equals(partRef.getId())
						&& partRef.getPart(false) == browserEditor) {
					handleDebugEditorClosed();
				}
			}

		};
		window.addPerspectiveListener(perspectiveListener);
	}

	/**
	 * This method takes care of handling the situations when the debugging
	 * session might have been terminated already.
	 */
	protected void handleDebugEditorClosed() {
		if (launch == null)
			return;
		IDebugTarget debugTarget = launch.getDebugTarget();
		if (debugTarget == null)
			return;
		// launch and browserEditor are cleared before terminate() because terminating fires
		// launchesTerminated, whose deferred close reads browserEditor only when it runs; with the
		// field already null, no second close is attempted on the editor that is closing now. When
		// the target cannot terminate, both fields stay set.
		if (debugTarget.canTerminate()) {
			launch = null;
			browserEditor = null;
			try {
				debugTarget.terminate();
			} catch (DebugException e) {
				JSDebugPlugin.log("Could not terminate debug session", e);
			}
		}
	}

	/**
	 * @param imageKey
	 * @return the Image associated with this key
	 */
	public static Image getImage(String imageKey) {
		return getDefault().getImageRegistry().get(imageKey);
	}

	/**
	 * Linux browser compatibility test.
	 */
	public static String testAndReportBrowserCompatibility(
			boolean reportThemIfAny) {

		if (!Util.isLinuxPlatform()) {
			return null;
		}

		// One-element arrays let the anonymous runnables write results back into these final
		// locals.
		final String[] error = new String[1];
		error[0] = null;

		final boolean[] canUseInternalBrowser = new boolean[1];
		// we test this via WebBrowserUtil.canUseInternalWebBrowser() on the
		// display thread
		Display display = Display.getDefault();
		if (display != null) {
			// syncExec blocks until the check has run on the UI thread; with no display the flag
			// stays false.
			display.syncExec(new Runnable() {
				public void run() {
					canUseInternalBrowser[0] = WebBrowserUtil
							.canUseInternalWebBrowser();
				}
			});
		}

		if (!canUseInternalBrowser[0]) {
			error[0] = Messages.JSDebugPlugin_dialog_browserCheck_message;
		}

		// The dialog is shown only when a message was set and reporting was asked for; the message
		// is returned either way, and null on other platforms.
		if (error[0] != null && reportThemIfAny) {
			UIUtil.getActiveShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					showBrowserWarning(
							Messages.JSDebugPlugin_dialog_browserCheck_title,
							error[0],
							Messages.JSDebugPlugin_dialog_browserCheck_description,
							"topic=/com.privavik.myeclipse.doc/html/overview/technical/webbrowser.html");
				}
			});
		}

		return error[0];
	}

	/**
	 * Wraps the html help code for invoking the help system from behind.
	 * 
	 * @param theHelpTopic
	 */
	public static void showBrowserWarning(String title, String description,
			String detail, final String theHelpTopic) {
		MessageAndLinkDialog.openWarning(UIUtil.getActiveShell(), title,
				description, detail, new Runnable() {
					public void run() {

						// temporarily force the external browser while
						// displaying the help topic, then restore the
						// previous setting
						boolean previousFlag = BrowserManager.getInstance()
								.isAlwaysUseExternal();
						// The help topic is shown with the external browser forced, and the user's
						// earlier setting is put back afterwards.
						BrowserManager.getInstance().setAlwaysUseExternal(true);
						PlatformUI.getWorkbench().getHelpSystem()
								.displayHelpResource(theHelpTopic);
						BrowserManager.getInstance().setAlwaysUseExternal(
								previousFlag);
					}
				});
	}

	/**
	 * Checks for supported platforms for running the debugger.
	 * 
	 * @see com.privavik.eclipse.core.util.Util#isWindowsPlatform()
	 * @see com.privavik.eclipse.core.util.Util#isLinuxPlatform()
	 */
	public static boolean isSupportedPlatform() {
		return Util.isWindowsPlatform()
				|| Util.isLinuxPlatform();
	}

	/**
	 * Starts debugging JavaScript hosted inside the specified
	 * Web20BrowserEditor object.
	 * 
	 * @param browserEditor
	 *            web 2.0 browser editor object
	 */
	public void startDebugging(Web20BrowserEditor browserEditor) {
		// Only one JavaScript session may run at a time. The guard reads currentJavaScriptLaunch,
		// which this method never sets; only setCurrentJavaScriptLaunch changes it.
		if (isDebuggingJavaScript())
			throw new IllegalStateException(
					Messages.JSDebugPlugin_message_onlyOneJavaScriptDebugSession);
		// The editor must be stored before registerEditorListener(), which returns without doing
		// anything while browserEditor is null.
		this.browserEditor = browserEditor;
		registerEditorListener();
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		ILaunchManager launchManager = debugPlugin.getLaunchManager();

		/**
		 * a launch configuration is needed for the launch that has only
		 * information on: type = "com.privavik.javascript.debug.launchConfigurationType"
		 * Such a configuration is needed just for the ability to have a
		 * launch configuration.
		 */
		ILaunchConfiguration configuration = createTempLaunchConfig();

		launch = new Launch(configuration, ILaunchManager.DEBUG_MODE,
				new JSSourceLocator());
		launchManager.addLaunch(launch);

		/**
		 * We need to now hook the DebugTarget to the Launch so that the IDE
		 * knows it is debuggin on objects.
		 */
		JSDebugTarget jsDebugTarget = new JSDebugTarget(launch, browserEditor
				.getMozillaBrowser());
		launch.addDebugTarget(jsDebugTarget);
	}

	/**
	 * @return a default temporary launch configuration
	 */
	private ILaunchConfiguration createTempLaunchConfig() {
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		ILaunchManager launchManager = debugPlugin.getLaunchManager();
		ILaunchConfigurationType launchConfigurationType = launchManager
				.getLaunchConfigurationType(JSLaunchConfigurationDelegate.ID);
		try {
			// no location
			return launchConfigurationType.newInstance(null,
					Messages.JSDebugPlugin_title_newLaunchConfiguration);
		} catch (CoreException e) {
			JSDebugPlugin.log("Could not create temporary launch configuration", e);
		}
		return null;
	}

	/**
	 * @return if the debugger is currently debugging JavaScript objects
	 */
	public boolean isDebuggingJavaScript() {
		if (currentJavaScriptLaunch != null)
			return true;
		return false;
	}

	/**
	 * Sets which launch is currently debugging JavaScript. Only one JavaScript
	 * launch is allowed at a time.
	 * 
	 * @param launch
	 *            current JavaScript debug launch
	 */
	public void setCurrentJavaScriptLaunch(ILaunch launch) {
		// Passing null ends the session as far as isDebuggingJavaScript() is concerned and allows
		// startDebugging again.
		this.currentJavaScriptLaunch = launch;
	}

	/**
	 * @return the current JavaScript debug launch
	 */
	public ILaunch getCurrentJavaScriptLaunch() {
		return this.currentJavaScriptLaunch;
	}

	protected void initializeDefaultPluginPreferences() {
		super.initializeDefaultPluginPreferences();
	}

	/**
	 * Decodes the specified url into its path component.
	 * 
	 * @param url
	 * @return
	 */
	public static String decodeURL(String url) {
		if (url == null)
			return null;
		// An empty string comes back unchanged. Otherwise only the decoded path is kept, e.g.
		// "js/a%20b.js?v=2" gives "js/a b.js". A malformed URL is logged and yields null.
		if (url.length() == 0)
			return url;
		try {
			return new URI(url).getPath();
		} catch (URISyntaxException e) {
			JSDebugPlugin.log(MessageFormat.format(
					"Could not decode url {0}", new Object[] { url }), e);
			return null;
		}
	}

	/**
	 * @return the default IEclipsePreferences instance for this plugin
	 */
	public static IEclipsePreferences getPreferences() {
		// The instance scope holds user-set values; the defaults written by
		// JSPreferenceInitializer live in the default scope.
		return new InstanceScope().getNode(PLUGIN_IDENTIFIER);
	}

}
