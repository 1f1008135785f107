/*
 * Gives the browser a navigation bar whose address box is an editable drop-down that remembers the
 * ten most recent locations. createUI places four columns in creation order: the navigation
 * toolbar, a label, the location combo and an extensible toolbar. Picking or entering a location
 * records it in the history and runs the extensible toolbar's GOACTION item, if there is one. The
 * history list is static, so it is shared by every bar in the JVM, and a new bar's combo is filled
 * from what earlier bars recorded.
 */
package com.privavik.javascript.debug.ui.editor;

import com.privavik.javascript.debug.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.atf.mozilla.ide.ui.browser.NavigationBar;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

public class ImprovedNavigationBar extends NavigationBar {

	/**
	 * One limit caps both the shared history list and each combo's item count.
	 */
	private static final int MAX_HISTORY = 10;
	
    private Combo locationCombo;
    /**
     * A raw list of location strings, newest first, with no duplicates. Because it is static,
     * every instance reads and writes the same list.
     */
    private static List history = new ArrayList();

    public ImprovedNavigationBar(Composite parent, int style) {
        super(parent, style);
    }

    protected void createUI() {
        GridLayout layout = new GridLayout();
        // GridLayout places children in the order they are created. Moving any construction step
        // below would reorder the bar.
        layout.numColumns = 4;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        this.setLayout(layout);

        navigationTBManager = new ToolBarManager(SWT.FLAT);
        // Group markers are empty, named slots. Contribution items can later be inserted at them
        // by group name, and the markers draw nothing themselves.
        navigationTBManager.add(new GroupMarker("BACK")); //$NON-NLS-1$
        navigationTBManager.add(new GroupMarker("FORWARD")); //$NON-NLS-1$
        navigationTBManager.add(new GroupMarker("REFRESH")); //$NON-NLS-1$
        navigationTBManager.add(new GroupMarker("STOP")); //$NON-NLS-1$
        navigationTBManager.createControl(this);
        
        Label addressLabel = new Label(this, SWT.SINGLE);
        addressLabel.setText(Messages.ImprovedNavigationBar_address_label);
        locationCombo = new Combo(this, SWT.DROP_DOWN|SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        locationCombo.setLayoutData(gd);
        // widgetSelected runs when an entry is picked from the list and widgetDefaultSelected runs
        // when Enter is pressed in the text. Only the pick path passes the text back through
        // setLocationURL.
        locationCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				String location = locationCombo.getText();
				addLocationToHistory(location);
				setLocationURL(location);
				openURL();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				addLocationToHistory(locationCombo.getText());
				openURL();
			}
			private void openURL() {
				// The lookup happens when the event fires, not here, because extensibleTBManager
				// is only assigned further down in createUI. If no GOACTION item is present,
				// nothing is loaded.
				IContributionItem item = extensibleTBManager.find("GOACTION"); //$NON-NLS-1$
				if (item != null) {
					((ActionContributionItem)item).getAction().run();
				}				
			}
        });
        
        // When the number of items changes, the whole bar is laid out again, not just the toolbar,
        // so the combo's width adjusts to the toolbar's new size. Other changes fall back to the
        // default relayout.
        extensibleTBManager = new ToolBarManager(SWT.FLAT) {
        	protected void relayout(ToolBar toolBar, int oldCount, int newCount) {
        		if (oldCount != newCount) {
        			toolBar.getParent().layout();   
        		} else {
        			super.relayout(toolBar, oldCount, newCount);
        		}
        	};
        };
        extensibleTBManager.add(new GroupMarker("GO")); //$NON-NLS-1$
        extensibleTBManager.add(new Separator("EXTENSION")); //$NON-NLS-1$
        extensibleTBManager.createControl(this);
        
        // This must run after locationCombo exists, because it adds entries to it.
        populateHistory();
    }
    
    private void populateHistory() {
        for (Iterator it = history.iterator(); it.hasNext();) {
			String location = (String) it.next();
			locationCombo.add(location);
		}
    }

	/**
	 * The location moves to the front and the tail is trimmed. For example, with history [a, b,
	 * c], adding b gives [a, c] and then [b, a, c]. With ten entries, an eleventh pushes the
	 * oldest out. The combo is updated separately because other bars may have changed the shared
	 * list since this combo was filled.
	 */
	protected void addLocationToHistory(String location) {
    	history.remove(location);
    	history.add(0, location);
    	while(history.size() > MAX_HISTORY)
    		history.remove(history.size()-1);
    	// Combo.remove(String) throws IllegalArgumentException for text that is not an item, so
    	// presence is checked first. List.remove, by contrast, just returns false.
    	if (locationCombo.indexOf(location) > -1)
    		locationCombo.remove(location);
    	locationCombo.add(location, 0);
    	while(locationCombo.getItemCount() > MAX_HISTORY)
    		locationCombo.remove(locationCombo.getItemCount()-1);
	}

	/**
	 * This only changes the displayed text. It neither records history nor loads the page.
	 */
	public void setLocationURL(String url) {
        locationCombo.setText(url);
    }

    public String getLocationURL() {
        return locationCombo.getText();
    }
}
