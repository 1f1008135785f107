/*
 * Exercises the Web 2.0 browser editor and its parts without a licence. The open action, the New
 * wizard and the editor itself have to refuse. The browser check, the separate perspective window,
 * the address bar history, navigation, the JavaScript console page and restoring an input from a
 * memento still work. Each test gets a new shell. tearDown disposes the shell and closes every
 * workbench window except the first, so windows a test opens do not pile up.
 */
package com.privavik.javascript.debug.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.atf.mozilla.ide.ui.console.IJavaScriptConsoleViewAdapter;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.browser.WebBrowserUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.privavik.eclipse.web20.action.OpenWeb20BrowserAction;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.JSPreferenceInitializer;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.mozilla.ImprovedMozillaBrowser;
import com.privavik.javascript.debug.ui.editor.ImprovedNavigationBar;
import com.privavik.javascript.debug.ui.editor.NewWebBrowserWizard;
import com.privavik.javascript.debug.ui.editor.Web20BrowserEditor;
import com.privavik.javascript.debug.ui.editor.Web20BrowserEditorInput;

/** Jobs 3 to 7: the Web 2.0 browser editor, its action, wizard, window, address bar, restore and console. */
public class EditorTest {

	private Shell shell;

	@Before
	public void setUp() {
		shell = new Shell();
	}

	@After
	public void tearDown() {
		shell.dispose();
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		// Starting at 1 keeps the first window open.
		for (int i = 1; i < windows.length; i++)
			windows[i].close();
	}

	/**
	 * Counts browser editors across the active page of every open window.
	 */
	private static int openBrowserEditors() {
		int count = 0;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			for (IEditorReference reference : window.getActivePage().getEditorReferences())
				if (reference.getId().equals(Web20BrowserEditor.ID))
					count++;
		return count;
	}

	@Test
	public void actionAndWizardAreRefusedByTheLicence() throws Exception {
		// The action has to return without opening an editor, which the count below confirms.
		new OpenWeb20BrowserAction().run(null);
		// File > New > Web Browser: Finish is enabled on the selection page, and finishing is refused
		IWizardDescriptor wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.privavik.eclipse.web20.newWebBrowser");
		// The wizard has no pages and may finish at once, but its finish returns false.
		assertTrue(wizard.canFinishEarly());
		assertFalse(wizard.hasPages());
		assertFalse(wizard.createWizard().performFinish());
		assertEquals(0, openBrowserEditors());
	}

	@Test
	public void browserCheckReportsAnUnusableBrowser() {
		// The check returns null when the internal browser is usable, and the message otherwise.
		assertEquals(WebBrowserUtil.canUseInternalWebBrowser() ? null : Messages.JSDebugPlugin_dialog_browserCheck_message,
				JSDebugPlugin.testAndReportBrowserCompatibility(false));
	}

	@Test
	public void editorFailsWithTheLicenceMessage() throws Exception {
		final List<IStatus> logged = new ArrayList<IStatus>();
		// The refusal reaches the platform log and not the caller, so log entries are collected
		// while the editor opens.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			Object part = IDE.openEditor(page, new Web20BrowserEditorInput("about:blank"), Web20BrowserEditor.ID);
			page.closeAllEditors(false);
			// The page returns an error part in place of the browser editor.
			assertFalse(part instanceof Web20BrowserEditor);
		} finally {
			Platform.removeLogListener(listener);
		}
		String text = "";
		for (IStatus status : logged)
			text += status.getMessage() + (status.getException() == null ? "" : status.getException().getMessage());
		assertTrue(text, text.contains(LaunchTest.LICENCE));
	}

	/**
	 * Depth-first search for the first check box under parent. Returns null if there is none.
	 */
	private static Button toggle(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0)
				return (Button) child;
			Button found = child instanceof Composite ? toggle((Composite) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void web20WindowIsOpenedOnceWithItsNotice() {
		IWorkbenchWindow first = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IPreferenceStore store = JSDebugPlugin.getDefault().getPreferenceStore();
		// "always" makes the notice come up when the window is opened.
		store.setValue(JSPreferenceInitializer.PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING, "always");
		final Display display = shell.getDisplay();
		final boolean[] shown = new boolean[1];
		// the notice is modal: untick its toggle and close it from within its event loop
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell open : display.getShells())
					if (open.getData() instanceof MessageDialogWithToggle) {
						MessageDialogWithToggle dialog = (MessageDialogWithToggle) open.getData();
						Button toggle = toggle(open);
						toggle.setSelection(false);
						// Sending the selection event makes the dialog register the unticked
						// toggle, which stores "false" in the preference.
						toggle.notifyListeners(SWT.Selection, null);
						dialog.close();
						shown[0] = true;
					}
				if (!shown[0])
					display.timerExec(50, this);
			}
		});
		IWorkbenchWindow window = JSDebugPlugin.getDefault().getWeb20PerspectiveWindow();
		TestUtil.waitFor("the notice", () -> shown[0]);
		assertEquals("com.privavik.eclipse.web20.perspective", window.getActivePage().getPerspective().getId());
		assertNotSame(first, window);
		// A second call reuses the same window and does not show the notice again.
		assertSame(window, JSDebugPlugin.getDefault().getWeb20PerspectiveWindow());
		assertEquals("false", store.getString(JSPreferenceInitializer.PREFERENCE_SHOW_MULTIPLE_WINDOWS_WARNING));
	}

	/** The address bar with the GO action a browser editor adds. */
	static class Bar extends ImprovedNavigationBar {
		/**
		 * Counts how many times the GO action has run.
		 */
		int went;

		Bar(Composite parent) {
			super(parent, SWT.NONE);
			Action go = new Action() {
				public void run() {
					went++;
				}
			};
			go.setId("GOACTION");
			// The action goes into the bar's GO group, where a browser editor puts its own.
			extensibleTBManager.appendToGroup("GO", go);
		}

		Combo combo() {
			for (Control child : getChildren())
				if (child instanceof Combo)
					return (Combo) child;
			return null;
		}

		void enter(String location) {
			combo().setText(location);
			// DefaultSelection is the event a combo sends on Enter.
			combo().notifyListeners(SWT.DefaultSelection, null);
		}
	}

	@Test
	public void addressBarKeepsASharedHistory() {
		Bar bar = new Bar(shell);
		// Entering 0 to 11 and then 5 keeps ten entries, newest first, and moves 5 to the top
		// without a duplicate. The result is 5, 11, 10, 9, 8, 7, 6, 4, 3, 2. Thirteen entries mean
		// 13 GO runs.
		for (int i = 0; i < 12; i++)
			bar.enter("http://host/" + i);
		bar.enter("http://host/5");
		String[] items = bar.combo().getItems();
		assertEquals(10, items.length);
		assertEquals("http://host/5", items[0]);
		assertEquals("http://host/11", items[1]);
		assertFalse(items[9].equals("http://host/5"));
		assertEquals(13, bar.went);
		// A new bar starts with the same items, so the history is shared between bars.
		assertArrayEquals(items, new Bar(shell).combo().getItems());
	}

	@Test
	public void goToURLLeavesThePageOnInvalidText() throws Exception {
		File page = File.createTempFile("page", ".html");
		Files.write(page.toPath(), "<html><script>undefinedCall();</script></html>".getBytes(StandardCharsets.UTF_8));
		final ImprovedMozillaBrowser mozilla = new ImprovedMozillaBrowser(shell, SWT.NONE);
		Web20BrowserEditor editor = new Web20BrowserEditor() {
			{
				// The instance initializer sets the protected browser field directly, so goToURL
				// works without creating the part's controls.
				this.browser = mozilla;
			}
		};
		editor.goToURL(page.toURI().toURL().toExternalForm());
		TestUtil.waitFor("the page", () -> mozilla.getUrl().endsWith(page.getName()));
		String loaded = mozilla.getUrl();
		// Invalid text must leave the current page. Events are dispatched until the queue is empty
		// before the URL is compared.
		editor.goToURL("not a url");
		TestUtil.waitFor("events", () -> !Display.getCurrent().readAndDispatch());
		assertEquals(loaded, mozilla.getUrl());

		// the console page shows the error reported before it was made, and those after
		Page console = (Page) ((IJavaScriptConsoleViewAdapter) editor.getAdapter(IJavaScriptConsoleViewAdapter.class))
				.getJavaScriptConsole();
		console.createControl(shell);
		final Text text = (Text) console.getControl();
		assertTrue(text.getText(), text.getText().contains("undefinedCall"));
		// Rewriting and reloading the page makes a second error that has to be appended.
		Files.write(page.toPath(), "<html><script>secondCall();</script></html>".getBytes(StandardCharsets.UTF_8));
		editor.goToURL(page.toURI().toURL().toExternalForm());
		TestUtil.waitFor("the second error", () -> text.getText().contains("secondCall"));
	}

	@Test
	public void inputIsRestoredFromItsMemento() {
		XMLMemento memento = XMLMemento.createWriteRoot("editor");
		Web20BrowserEditorInput input = new Web20BrowserEditorInput("http://host/page.html");
		// Changing a different input's URL leaves this input's saved state as it was.
		new Web20BrowserEditorInput("http://host/other.html").setURL("http://host/next.html");
		input.getPersistable().saveState(memento);
		Web20BrowserEditorInput restored = (Web20BrowserEditorInput) PlatformUI.getWorkbench()
				.getElementFactory(input.getPersistable().getFactoryId()).createElement(memento);
		assertEquals("http://host/page.html", restored.getURL());
		// A memento with no saved URL gives null.
		assertNull(PlatformUI.getWorkbench().getElementFactory(input.getPersistable().getFactoryId())
				.createElement(XMLMemento.createWriteRoot("editor")));
	}
}
