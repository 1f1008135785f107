/*
 * Browser editor with two tabs along the bottom. The first holds the live browser built by the
 * superclass, and the second holds a separate MozillaBrowser that loads a view-source of the first
 * browser's URL each time its tab is selected. Page title changes rename the editor part. Requests
 * from a page to open a new window create another editor of this kind and hand its browser back.
 * getAdapter supplies a console adapter whose console is fed from the Mozilla console service,
 * including messages logged before it existed.
 */
package com.privavik.javascript.debug.ui.editor;

import com.privavik.eclipse.core.vU;
import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;
import com.privavik.javascript.debug.mozilla.ImprovedMozillaBrowser;
import com.privavik.javascript.debug.ui.views.ImprovedJavaScriptConsolePage;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.eclipse.atf.mozilla.ide.ui.browser.MozBrowserEditor;
import org.eclipse.atf.mozilla.ide.ui.browser.NavigationBar;
import org.eclipse.atf.mozilla.ide.ui.console.IJavaScriptConsole;
import org.eclipse.atf.mozilla.ide.ui.console.IJavaScriptConsoleViewAdapter;
import org.eclipse.atf.mozilla.ide.ui.console.JavaScriptConsoleListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.MozillaBrowser;
import org.eclipse.swt.browser.MozillaOpenWindowListener;
import org.eclipse.swt.browser.MozillaWindowEvent;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.XPCOMException;
import org.mozilla.xpcom.nsIConsoleMessage;
import org.mozilla.xpcom.nsIConsoleService;

/**
 * Web 2.0 editor for the JavaScript development. In addition to the browser tab,
 * a second tab shows the HTML source of the current page. 
 */
public class Web20BrowserEditor extends MozBrowserEditor {

    public static final String ID = "com.privavik.javascript.debug.ui.editor.Web20BrowserEditor"; //$NON-NLS-1$

    /**
     * Loaded only when the source tab is selected, so it is not kept in step while the browser tab
     * is showing.
     */
    private MozillaBrowser sourceDelegate;

	public void createPartControl(Composite parent) {
        vU.A__111164asdfae2342fa(true);
        
		CTabFolder folder = new CTabFolder(parent, SWT.BOTTOM | SWT.FLAT);
        folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(Messages.Web20BrowserEditor_browser_tab_title);
		// The tab title is also stored as the tab's data. The selection listener identifies the
		// source tab by comparing this data.
		item.setData(Messages.Web20BrowserEditor_browser_tab_title);
        // The superclass builds the browser, which is read on the next line. Its parent composite,
        // not the browser alone, becomes the tab's control.
        super.createPartControl(folder);
        item.setControl(browser.getParent());
        
        item = new CTabItem(folder, SWT.NONE);
		item.setText(Messages.Web20BrowserEditor_source_tab_title);
        item.setData(Messages.Web20BrowserEditor_source_tab_title);            
        // Built through the same factory method, so the source browser also gets the open-window
        // listener.
        sourceDelegate = createMozillaBrowser(folder);
        sourceDelegate.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        item.setControl(sourceDelegate);
        folder.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                Widget w = (Widget) e.item;
                if (Messages.Web20BrowserEditor_source_tab_title.equals(w.getData())) {
                    // request source view
                    sourceDelegate.setUrl("view-source:"+browser.getUrl()); //$NON-NLS-1$
                }
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // The editor starts on the browser tab. A programmatic setSelection sends no selection
        // event, so the source view is not loaded yet.
        folder.setSelection(0);
        
        browser.addTitleListener(new TitleListener () {
            public void changed (final TitleEvent event) {
                // The part name is set inside an asyncExec runnable. A null or empty title falls
                // back to the plain editor title. Otherwise the format gets the editor title as
                // argument 0 and the page title as argument 1.
                browser.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        String title = event.title;
                        if (title == null || title.length() == 0)
                            setPartName(Messages.Web20BrowserEditor_title);
                        else
                            setPartName(MessageFormat.format(
                                    Messages.Web20BrowserEditor_atURL_title, 
                                    new Object[] {Messages.Web20BrowserEditor_title, title}));
                    }
                });
            }
        });        
    }
    
    protected MozillaBrowser createMozillaBrowser(Composite parent) {
        ImprovedMozillaBrowser browser = new ImprovedMozillaBrowser(parent, SWT.NONE);

        // handle open window events: open new Web20 browser editors
        browser.addOpenWindowListener(new MozillaOpenWindowListener() {
            public void open(MozillaWindowEvent e) {
                // The new editor starts with an empty URL. Assigning its browser to e.browser
                // makes the opened window load into that editor.
                final Web20BrowserEditor editor = JSDebugPlugin.getDefault().createBrowserEditor(""); //$NON-NLS-1$
                e.browser = editor.getMozillaBrowser();
            }
        });
        return browser;
    }

    protected NavigationBar createNavigationBar(Composite parent) {
        return new ImprovedNavigationBar(parent, SWT.NONE);
    }
    
    /**
     * Only strings that java.net.URL can parse are loaded, and text with no scheme is dropped
     * without any message. If the browser throws XPCOMException, it shows about:blank instead, and
     * the error is logged only when DEBUG is set.
     */
    public void goToURL(String url) {
		try {
            try {
                URL urlObj = new URL(url);
                URLEncoder.encode(urlObj.toString(), "UTF-8"); //$NON-NLS-1$
                browser.setUrl (urlObj.toString());
            } catch (MalformedURLException mue) {
                // not the URL
            }
		} catch (XPCOMException e) {
			if (JSDebugPlugin.DEBUG)
				JSDebugPlugin.log("Could not load url", e); //$NON-NLS-1$
			browser.setUrl("about:blank"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	}

    /**
     * Shared by all editors, so Class.forName runs at most once per class loader until it
     * succeeds.
     */
    private static Class adapterClassCache;

	public Object getAdapter(Class adapter) {
        Class cls = adapterClassCache;
        if (cls == null) {
            try {
                cls = Class.forName("org.eclipse.atf.mozilla.ide.ui.console.IJavaScriptConsoleViewAdapter"); //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // A missing console adapter class is rethrown as NoClassDefFoundError rather than
                // returning null.
                throw new NoClassDefFoundError(e.getMessage());
            }
            adapterClassCache = cls;
        }
		// The requested class is matched by identity. Each request builds a new adapter, and each
		// getJavaScriptConsole call creates a new console and registers another listener.
		if (adapter == cls)
          return new IJavaScriptConsoleViewAdapter() {
            public IJavaScriptConsole getJavaScriptConsole() {
              return createJavaScriptConsole();
            }
          };
		return super.getAdapter(adapter);
	}

    /**
     * The listener is registered before the existing messages are copied, so messages logged
     * afterwards also reach the console. getMessageArray returns its result through the
     * one-element outer array, and slot 0 holds the replayed messages.
     */
    protected IJavaScriptConsole createJavaScriptConsole() {
        IJavaScriptConsole console = new ImprovedJavaScriptConsolePage();
        JavaScriptConsoleListener listener = new JavaScriptConsoleListener(console);
        nsIConsoleService consoleService = (nsIConsoleService)
                Mozilla.getInstance().getServiceManager().getServiceByContractID(
                        "@mozilla.org/consoleservice;1", "{a647f184-1dd1-11b2-a9d1-8537b201161b}"); //$NON-NLS-1$ //$NON-NLS-2$
        consoleService.registerListener(listener);
        
        nsIConsoleMessage[][] aMessages = new nsIConsoleMessage[1][];
        consoleService.getMessageArray(aMessages, null);
        for (int i = 0; i< aMessages[0].length; i++) {
            console.logConsoleMessage(aMessages[0][i]);
        }
        
        return console;
    }
}
