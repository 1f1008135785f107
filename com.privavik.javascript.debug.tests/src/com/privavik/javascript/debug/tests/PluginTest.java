/*
 * Checks, inside a running workbench, that the debug plug-in starts and loads its object icons,
 * and that the Web 2.0 perspective opens with the debug launch action set.
 */
package com.privavik.javascript.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.junit.Test;

import com.privavik.eclipse.web20.perspective.Web20Perspective;
import com.privavik.javascript.debug.JSDebugPlugin;

/** Jobs 1 and 2: the plug-in's start-up and the Web 2.0 perspective. */
public class PluginTest {

	@Test
	public void workbenchStartsThePlugin() {
		JSDebugPlugin plugin = JSDebugPlugin.getDefault();
		assertNotNull(plugin);
		String[] images = { "javascript", "varPermanent", "varVariable", "varException", "varArgument" };
		// Each icon name doubles as the assertion message, so a failure names the icon that did
		// not load.
		for (int i = 0; i < images.length; i++)
			assertNotNull(images[i], JSDebugPlugin.getImage("icons/full/obj/" + images[i] + ".gif"));
	}

	@Test
	public void web20PerspectiveOpens() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(Web20Perspective.ID));
		assertEquals(Web20Perspective.ID, page.getPerspective().getId());
		// The action sets are compared through the list's printed text, so the check holds when
		// any entry's string form contains the launch set's id.
		assertTrue(Arrays.asList(((WorkbenchPage) page).getActionSets()).toString()
				.contains("org.eclipse.debug.ui.launchActionSet"));
	}
}
