/*
 * STAND-IN for the Ajax Toolkit browser framework: the JavaScript console view, showing the
 * console page of the active editor that adapts to IJavaScriptConsoleViewAdapter.
 */
package org.eclipse.atf.mozilla.ide.ui.console;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

public class JavaScriptConsoleView extends PageBookView {

	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage("No JavaScript console is available for the active editor."); //$NON-NLS-1$
		return page;
	}

	protected PageRec doCreatePage(IWorkbenchPart part) {
		IJavaScriptConsoleViewAdapter adapter = part.getAdapter(IJavaScriptConsoleViewAdapter.class);
		if (adapter == null)
			return null;
		IJavaScriptConsole console = adapter.getJavaScriptConsole();
		initPage(console);
		console.createControl(getPageBook());
		return new PageRec(part, console);
	}

	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		return page == null ? null : page.getActiveEditor();
	}

	protected boolean isImportant(IWorkbenchPart part) {
		return part instanceof IEditorPart;
	}
}
