/*
 * Abstract base for application dialogs that passes an owning frame or dialog and a title straight
 * to TCDialog.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.TCDialog;

import javax.swing.JDialog;
import javax.swing.JFrame;

/** Base dialog for application.
 */
public abstract class SpnxDialog extends TCDialog
{
	public SpnxDialog(JFrame xOwnerFrame, String sTitle)
	{
		super(xOwnerFrame, sTitle);
	}

	public SpnxDialog(JDialog xOwnerDialog, String sTitle)
	{
		super(xOwnerDialog, sTitle);
	}
}
