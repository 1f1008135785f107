/*
 * Shows a JFace message dialog with one OK button and an underlined blue hyperlink under the
 * message, whose text comes from the first constructor or from setLinkText. Activating the link
 * runs the stored Runnable, logs anything it throws, and then closes the dialog; when no Runnable
 * is stored, the click does nothing. The static open methods each build the dialog with a chosen
 * kind, set the link text and open it, and only the five-argument openWarning also stores a
 * Runnable.
 */
package com.privavik.javascript.debug;

import com.privavik.eclipse.core.PrivavikPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class MessageAndLinkDialog extends MessageDialog {
    
    private String linkText;
    private Hyperlink link;
    private Runnable linkRunnable = null;

    /**
     * Builds an information dialog whose link runs linkRunnable; a null linkText is allowed and is
     * shown as an empty link in createCustomArea.
     */
    public MessageAndLinkDialog(Shell shell, String title, String message,
            String linkText, Runnable linkRunnable) {
        super(shell, title, null, message, MessageDialog.INFORMATION,
                new String[] { IDialogConstants.OK_LABEL }, 0);
        this.linkText = linkText;
        this.linkRunnable = linkRunnable;
    }
    
    /**
     * General constructor that passes every argument to MessageDialog; the link starts with empty
     * text and no Runnable, so the static helpers set the text afterwards.
     */
    public MessageAndLinkDialog(Shell parentShell, String title, Image image,
            String message, int kind, String[] buttonLabels, int defaultIndex) {
        super(parentShell, title, image, message, kind, buttonLabels,
                defaultIndex);
        this.linkText = "";
    }
    
    /**
     * Called by MessageDialog while it builds its contents; the link is placed straight in the
     * parent so it lays out with the message, spanning two grid columns and aligned to the start.
     */
    protected Control createCustomArea(Composite parent) {
        link = new Hyperlink(parent, SWT.NULL);
        GridData gd = new GridData(SWT.NULL);
        gd.horizontalSpan = 2;
        gd.horizontalAlignment = SWT.BEGINNING;
        link.setLayoutData(gd);
        link.setText(linkText != null ? linkText : "");
        link.setUnderlined(true);
        link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        link.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                // Without a Runnable both the run and the close are skipped, so the dialog stays
                // open after the click.
                if ( linkRunnable != null ) {
                    try {
                        linkRunnable.run();
                    } catch ( Exception ex ) {
                        // The exception is logged and not rethrown, so the close below still runs
                        // when the Runnable fails.
                        PrivavikPlugin.getLocalDefault().log(ex);
                    }
                    close(); //close the active dialog after visiting link.
                }
            }
        });
        return parent;
    }

    /**
     * openError, openInformation and the four-argument openWarning store no Runnable, so their
     * link is shown but clicking it has no effect.
     */
    public static void openError(Shell parent, String title,
            String message, String linkText) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(parent, 
                title, null, message, MessageDialog.ERROR, new String[] {
                        IDialogConstants.OK_LABEL }, 0);
        dialog.setLinkText(linkText);
        dialog.open();
    }

    public static void openInformation(Shell parent, String title,
            String message, String linkText) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(parent, 
                title, null, message, MessageDialog.INFORMATION, new String[] {
                        IDialogConstants.OK_LABEL }, 0);
        dialog.setLinkText(linkText);
        dialog.open();
    }
    
    public static void openWarning(Shell parent, String title,
            String message, String linkText) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(parent, 
                title, null, message, MessageDialog.WARNING, new String[] {
                        IDialogConstants.OK_LABEL }, 0);
        dialog.setLinkText(linkText);
        dialog.open();        
    }
    
    public static void openWarning(Shell shell, String title,
            String message, String linkText, Runnable runnable) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(shell, title, null,
                message, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);
        dialog.setLinkText(linkText);
        dialog.setLinkRunnable( runnable );
        dialog.open();
    }

    /**
     * Private, so the only ways to supply a Runnable are the first constructor and the
     * five-argument openWarning.
     */
    private void setLinkRunnable(Runnable linkRunnable) {
        this.linkRunnable = linkRunnable;
    }

    public void setLinkText( String linkText ) {
    	this.linkText = linkText;
    }
    
    public String getLinkText() {
        return linkText;
    }

}
