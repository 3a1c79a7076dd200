/*
 * Hosts a single KeySetEditor in an 800x600 window with a null layout, built around a root modal
 * audit point named by the "DevelFrame.Title" key and placed at (50, 50).
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.personaltab.KeySetEditor;

import javax.swing.JDialog;

public class KeySetEditorDialog extends JDialog {
	KeySetEditor e;
	
	public KeySetEditorDialog(JDialog owner) {
		super(owner, "KeySetEditorDialog");
		
		setSize(800, 600);
		setLayout(null);
		e = new KeySetEditor(AuditPoint.createRoot(AuditPointType.MODAL, "DevelFrame.Title"));
		add(e);
		e.setLocation(50, 50);
	}
}
