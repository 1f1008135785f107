/*
 * Checks that a line breakpoint is only tried on a JavaScript line, and that a breakpoint saved as
 * a marker comes back as a JSLineBreakpoint. Each test works in its own project made by TestUtil.
 * tearDown removes every registered breakpoint and deletes the project, so no marker carries over
 * into the next test. On a JavaScript line the provider must fail with the licence message.
 * Anywhere else it must return an OK status. In both cases the file must end up with no marker,
 * which the two assert helpers check.
 */
package com.privavik.javascript.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.privavik.javascript.debug.breakpoints.JSLineBreakpoint;
import com.privavik.javascript.debug.breakpoints.JavaScriptBreakpointProvider;

/** Job 11: line breakpoints from the editors' rulers and from persisted markers. */
public class BreakpointTest {

	static final String HTML = "<html>\n<script>\nvar a = 1;\n</script>\n</html>\n";

	private IProject project;
	private final JavaScriptBreakpointProvider provider = new JavaScriptBreakpointProvider();

	@Before
	public void setUp() throws CoreException {
		project = TestUtil.project("breakpoints");
	}

	@After
	public void tearDown() throws CoreException {
		// Passing true deletes each breakpoint's marker along with the breakpoint. This runs
		// before the project goes.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
				DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
		project.delete(true, null);
	}

	/**
	 * A refusal has to surface as a CoreException that carries the licence text. The file must
	 * also be left with no marker of any type.
	 */
	private void assertRefused(IDocument document, IFile file, int line) throws CoreException {
		try {
			provider.addBreakpoint(document, new FileEditorInput(file), line, 0);
			fail("a breakpoint without a licence");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(LaunchTest.LICENCE));
		}
		assertEquals(0, file.findMarkers(null, true, IResource.DEPTH_ZERO).length);
	}

	private void assertIgnored(IDocument document, IFile file, int line) throws CoreException {
		// An OK status with no marker means the provider declined the line without error.
		assertTrue(provider.addBreakpoint(document, new FileEditorInput(file), line, 0).isOK());
		assertEquals(0, file.findMarkers(null, true, IResource.DEPTH_ZERO).length);
	}

	@Test
	public void providerTriesJavaScriptLinesOnly() throws CoreException {
		IFile script = TestUtil.file(project, "a.js", "var a = 1;\n");
		assertRefused(new Document("var a = 1;\n"), script, 1);
		// Text files and unknown extensions are not scripts, so the request is dropped.
		assertIgnored(new Document("var a = 1;\n"), TestUtil.file(project, "a.txt", "var a = 1;\n"), 1);
		assertIgnored(new Document("var a = 1;\n"), TestUtil.file(project, "a.unknown", "var a = 1;\n"), 1);

		// the Web Tools editor partitions an HTML page; here a test partitioner does its part
		IFile page = TestUtil.file(project, "a.html", HTML);
		Document structured = new Document(HTML);
		// The scanner turns everything from <script> to </script> into one script partition, under
		// the partitioning id the HTML editor uses.
		RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
		scanner.setPredicateRules(new IPredicateRule[] {
				new MultiLineRule("<script>", "</script>", new Token("org.eclipse.wst.html.SCRIPT")) });
		FastPartitioner partitioner = new FastPartitioner(scanner, new String[] { "org.eclipse.wst.html.SCRIPT" });
		structured.setDocumentPartitioner("org.eclipse.wst.sse.core.default_structured_text_partitioning", partitioner);
		// The partitioner only partitions the document once it is connected.
		partitioner.connect(structured);
		assertRefused(structured, page, 3);
		assertIgnored(structured, page, 5);
		// Without a partitioner, the same page line has no script partition and is ignored.
		assertIgnored(new Document(HTML), page, 3);
	}

	@Test
	public void persistedMarkerBecomesABreakpoint() throws Exception {
		IFile script = TestUtil.file(project, "a.js", "var a = 1;\nvar b = 2;\n");
		String url = script.getLocationURI().toURL().toExternalForm();
		IMarker marker = DebugSessionTest.breakpoint(script, url, 2).getMarker();
		// the breakpoint manager makes the breakpoint again when the project opens
		project.close(null);
		project.open(null);
		JSLineBreakpoint breakpoint = (JSLineBreakpoint) DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(marker);
		assertEquals(url, breakpoint.getURL());
		assertEquals(2, breakpoint.getLineNumber());
		IWorkbenchAdapter adapter = (IWorkbenchAdapter) breakpoint.getAdapter(IWorkbenchAdapter.class);
		// The label is the message attribute set by the helper: the file name followed by "[line:
		// 2]".
		assertEquals("a.js [line: 2]", adapter.getLabel(breakpoint));
		assertEquals(0, adapter.getChildren(breakpoint).length);

		// The count never goes below zero. From 0, adding -1 stays 0; adding 2 gives 2 and marks
		// it installed; adding -5 clamps to 0 instead of -3.
		breakpoint.modifyInstalledCount(-1);
		assertEquals(0, breakpoint.getInstalledCount());
		assertFalse(breakpoint.isInstalled());
		breakpoint.modifyInstalledCount(2);
		assertTrue(breakpoint.isInstalled());
		breakpoint.modifyInstalledCount(-5);
		assertEquals(0, breakpoint.getInstalledCount());
	}
}
