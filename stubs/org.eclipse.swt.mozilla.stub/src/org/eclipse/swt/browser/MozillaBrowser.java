/*
 * STAND-IN for the SWT Mozilla browser widget, which cannot be had. It does not render: it
 * reads a page, shows its text plainly (the source text for view-source:), fires the location
 * and title events, and runs the page's <script>s in document order in one Rhino global per page
 * (see org.mozilla.xpcom.RhinoEngine), asynchronously on the display thread as Mozilla does.
 */
package org.eclipse.swt.browser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.mozilla.xpcom.RhinoEngine;
import org.mozilla.xpcom.nsISupports;
import org.mozilla.xpcom.nsIWebBrowser;

public class MozillaBrowser extends Composite {

	private static final String VIEW_SOURCE = "view-source:"; //$NON-NLS-1$
	private static final String BLANK = "about:blank"; //$NON-NLS-1$
	private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script\\s*>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Text text;
	private final List<LocationListener> locationListeners = new ArrayList<LocationListener>();
	private final List<TitleListener> titleListeners = new ArrayList<TitleListener>();
	private final List<MozillaOpenWindowListener> openWindowListeners = new ArrayList<MozillaOpenWindowListener>();
	/**
	 * queryInterface returns this same object for any interface id in this stub; a real XPCOM
	 * object fails the call for an interface it does not implement.
	 */
	private final nsIWebBrowser webBrowser = new nsIWebBrowser() {
		public nsISupports queryInterface(String iid) {
			return this;
		}
	};
	private String url = ""; //$NON-NLS-1$
	private RhinoEngine.Page page;

	public MozillaBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		addListener(SWT.Dispose, e -> leavePage());
	}

	/** Takes a URL, an absolute local path, about:blank or view-source:URL; loads it later. */
	public boolean setUrl(String location) {
		final String address = normalize(location);
		getDisplay().asyncExec(() -> {
			if (!isDisposed())
				load(address);
		});
		// Returns true as soon as the load is queued, without any check of the address; SWT's
		// Browser.setUrl returns false when the operation fails and rejects a null URL, which here
		// fails inside normalize instead.
		return true;
	}

	private static String normalize(String location) {
		if (location.startsWith(VIEW_SOURCE))
			return VIEW_SOURCE + normalize(location.substring(VIEW_SOURCE.length()));
		File file = new File(location);
		return file.isAbsolute() ? file.toURI().toString() : location;
	}

	public String getUrl() {
		return url;
	}

	public nsIWebBrowser getWebBrowser() {
		return webBrowser;
	}

	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public void removeLocationListener(LocationListener listener) {
		locationListeners.remove(listener);
	}

	public void addTitleListener(TitleListener listener) {
		titleListeners.add(listener);
	}

	public void addOpenWindowListener(MozillaOpenWindowListener listener) {
		openWindowListeners.add(listener);
	}

	private void leavePage() {
		if (page != null)
			page.destroy();
		page = null;
	}

	private void load(String location) {
		LocationEvent changing = new LocationEvent(this);
		changing.location = location;
		changing.top = true;
		changing.doit = true;
		for (LocationListener listener : new ArrayList<LocationListener>(locationListeners))
			listener.changing(changing);
		if (!changing.doit)
			return;
		leavePage();
		boolean source = location.startsWith(VIEW_SOURCE);
		final String address = source ? location.substring(VIEW_SOURCE.length()) : location;
		String content = ""; //$NON-NLS-1$
		try {
			if (!BLANK.equals(address))
				content = RhinoEngine.read(address);
		} catch (IOException e) {
			content = e.toString();
		}
		url = location;
		text.setText(source ? content
				: content.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1\\s*>|<[^>]*>", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher title = TITLE.matcher(content);
		TitleEvent titleEvent = new TitleEvent(this);
		titleEvent.title = !source && title.find() ? title.group(1).trim() : location;
		for (TitleListener listener : new ArrayList<TitleListener>(titleListeners))
			listener.changed(titleEvent);
		if (!source)
			runScripts(address, content);
		LocationEvent changed = new LocationEvent(this);
		changed.location = location;
		changed.top = true;
		for (LocationListener listener : new ArrayList<LocationListener>(locationListeners))
			listener.changed(changed);
	}

	private void runScripts(final String address, String content) {
		page = RhinoEngine.getDefault().createPage(target -> openWindow(resolve(address, target)));
		RhinoEngine.Page current = page;
		Matcher script = SCRIPT.matcher(content);
		while (script.find() && current == page && !isDisposed()) {
			Matcher src = SRC.matcher(script.group(1));
			if (src.find()) {
				String scriptUrl = resolve(address, src.group(1));
				try {
					current.evaluate(RhinoEngine.read(scriptUrl), scriptUrl, 1);
				} catch (IOException e) {
					// a script that cannot be read is skipped, as a browser does
				}
			} else {
				int line = 1;
				for (int i = 0; i < script.start(2); i++)
					if (content.charAt(i) == '\n')
						line++;
				current.evaluate(script.group(2), address, line);
			}
		}
	}

	private static String resolve(String base, String relative) {
		try {
			return new URL(new URL(base), relative).toExternalForm();
		} catch (IOException e) {
			return relative;
		}
	}

	private void openWindow(String address) {
		MozillaWindowEvent event = new MozillaWindowEvent(this);
		for (MozillaOpenWindowListener listener : new ArrayList<MozillaOpenWindowListener>(openWindowListeners))
			listener.open(event);
		if (event.browser != null)
			event.browser.setUrl(address);
	}
}
