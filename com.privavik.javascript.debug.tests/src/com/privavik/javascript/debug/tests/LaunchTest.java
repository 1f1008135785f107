/*
 * Covers launching without a licence and the helpers around it. Launching a configuration or using
 * the shortcut must leave no launch, debug target or configuration. The main tab shows only the
 * safe-mode composite and writes nothing. Further tests cover default configuration names and
 * launch URLs, the snippet annotation model's response to markers, and URL decoding. tearDown
 * deletes every configuration of the launch type, then the project.
 */
package com.privavik.javascript.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.privavik.eclipse.core.ui.util.ProLicenseSafeModeComposite;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.launching.JSLaunchConfigurationDelegate;
import com.privavik.javascript.debug.ui.editor.SnippetAnnotationModel;
import com.privavik.javascript.debug.ui.launching.JSLaunchShortcut;
import com.privavik.javascript.debug.ui.launching.JSMainTab;

/** Jobs 8, 9, 10 and 14: launching, its tab and shortcut, the snippet model, decoding URLs. */
public class LaunchTest {

	/**
	 * Every refusal message must contain this text. BreakpointTest and EditorTest check against it
	 * too.
	 */
	static final String LICENCE = "No licence is installed";

	private IProject project;
	private final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
	private final ILaunchConfigurationType type = manager.getLaunchConfigurationType(JSLaunchConfigurationDelegate.ID);

	@Before
	public void setUp() throws CoreException {
		project = TestUtil.project("launch");
	}

	@After
	public void tearDown() throws CoreException {
		for (ILaunchConfiguration config : manager.getLaunchConfigurations(type))
			config.delete();
		project.delete(true, null);
	}

	@Test
	public void launchIsRefusedByTheLicence() throws Exception {
		IFile page = TestUtil.file(project, "index.html", "<html></html>");
		ILaunchConfigurationWorkingCopy config = type.newInstance(null, "index.html");
		config.setAttribute(JSLaunchConfigurationDelegate.ATTRIBUTE_URL, JSLaunchConfigurationDelegate.getLaunchURL(page));
		try {
			config.launch(ILaunchManager.DEBUG_MODE, null);
			fail("launched without a licence");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(LICENCE));
		}
		// After the refusal there is no debug target, and the plugin reports no session.
		assertEquals(0, manager.getDebugTargets().length);
		assertFalse(JSDebugPlugin.getDefault().isDebuggingJavaScript());
	}

	@Test
	public void mainTabShowsTheSafeModeAndWritesNothing() throws CoreException {
		Shell shell = new Shell();
		try {
			JSMainTab tab = new JSMainTab();
			tab.createControl(shell);
			// The first child of the tab's control has to be the safe-mode composite.
			assertTrue(((org.eclipse.swt.widgets.Composite) tab.getControl()).getChildren()[0] instanceof ProLicenseSafeModeComposite);
			ILaunchConfigurationWorkingCopy config = type.newInstance(null, "tab");
			tab.performApply(config);
			// performApply writes no attributes, and the configuration still counts as invalid.
			assertTrue(config.getAttributes().isEmpty());
			assertFalse(tab.isValid(config));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void shortcutIsRefusedByTheLicence() throws CoreException {
		IFile page = TestUtil.file(project, "index.html", "<html></html>");
		JSLaunchShortcut shortcut = new JSLaunchShortcut();
		shortcut.launch(new StructuredSelection(page), ILaunchManager.DEBUG_MODE);
		// An empty selection must not create a configuration either.
		shortcut.launch(StructuredSelection.EMPTY, ILaunchManager.DEBUG_MODE);
		assertEquals(0, manager.getLaunchConfigurations(type).length);
		assertEquals(0, manager.getLaunches().length);
	}

	@Test
	public void defaultNamesAvoidSavedConfigurations() throws Exception {
		IFile page = TestUtil.file(project, "index.html", "<html></html>");
		assertEquals("index.html", JSLaunchConfigurationDelegate.getDefaultLaunchConfigurationName(page));
		type.newInstance(null, "index.html").doSave();
		// Each saved name pushes the default to the next free suffix: "index.html", then "(1)",
		// then "(2)".
		assertEquals("index.html (1)", JSLaunchConfigurationDelegate.getDefaultLaunchConfigurationName(page));
		type.newInstance(null, "index.html (1)").doSave();
		assertEquals("index.html (2)", JSLaunchConfigurationDelegate.getDefaultLaunchConfigurationName(page));
		// The launch URL is the file URL of the page's location on disk.
		assertEquals(page.getLocation().toFile().toURI().toURL().toExternalForm(),
				JSLaunchConfigurationDelegate.getLaunchURL(page));
	}

	@Test
	public void snippetModelShowsRootMarkersAndFiresOncePerMarkerBatch() throws CoreException {
		ResourcesPlugin.getWorkspace().getRoot().createMarker("com.privavik.javascript.debug.scriptBreakpointMarker")
				.setAttribute(IMarker.LINE_NUMBER, 1);
		final int[] changes = new int[1];
		SnippetAnnotationModel model = new SnippetAnnotationModel() {
			protected void fireModelChanged() {
				changes[0]++;
				super.fireModelChanged();
			}
		};
		Document document = new Document("var a = 1;");
		model.connect(document);
		try {
			assertEquals(0, model.getPosition((Annotation) model.getAnnotationIterator().next()).getOffset());
			// The count is reset so that only changes after connecting are counted.
			changes[0] = 0;
			// Creating a file adds no marker, so the model must not fire.
			TestUtil.file(project, "other.js", "var b;");
			assertEquals(0, changes[0]);
			// One marker change has to fire exactly once.
			project.createMarker("com.privavik.javascript.debug.scriptBreakpointMarker");
			assertEquals(1, changes[0]);
		} finally {
			model.disconnect(document);
			// A null type with depth zero removes every marker on the root.
			ResourcesPlugin.getWorkspace().getRoot().deleteMarkers(null, true, 0);
		}
	}

	@Test
	public void decodeURLKeepsThePath() {
		// Only the decoded path is kept: scheme, host and query are dropped, and %20 becomes a
		// space. Empty input stays empty, null stays null, and a raw space makes the URL
		// unparsable, which gives null.
		assertEquals("/js/a b.js", JSDebugPlugin.decodeURL("http://host/js/a%20b.js?v=2"));
		assertEquals("", JSDebugPlugin.decodeURL(""));
		assertNull(JSDebugPlugin.decodeURL(null));
		assertNull(JSDebugPlugin.decodeURL("http://host/a b"));
	}
}
