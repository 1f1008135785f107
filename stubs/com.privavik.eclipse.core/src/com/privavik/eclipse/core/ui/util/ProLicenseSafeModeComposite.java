/*
 * STAND-IN for the suite's core plug-in (com.privavik.eclipse.core): the composite shown in
 * place of a page when no licence is installed.
 */
package com.privavik.eclipse.core.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ProLicenseSafeModeComposite extends Composite {

	public static final String MESSAGE = "This page is not available without a licence.";

	public ProLicenseSafeModeComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		new Label(this, SWT.WRAP).setText(MESSAGE);
	}
}
