/*
 * Edits a pass condition in a Swing panel that holds a direction-set editor and two check boxes,
 * placed below the base editor's area. setData loads the condition's packed flags and online-only
 * setting into these controls. Any change in a control rebuilds both values into the condition
 * given to setData, then notifies listeners.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.DirSetEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CondPassEditor extends CondEditor<CondPass> {
    private DirSetEditor m_xDirSetEditor = new DirSetEditor();
    private JCheckBox m_xPanelPassCheck;
    private JCheckBox m_xOnlineOnlyCheck;

    public CondPassEditor() {
	m_xDirSetEditor.setAllowX(true);
	add(m_xDirSetEditor);
	m_xDirSetEditor.setLocation(0, 50);
	m_xDirSetEditor.addListener(new EditorListener() {
	    public void onDataChanged() {
		CondPassEditor.this.onDataChanged();
	    }
	}); 
	m_xPanelPassCheck=new JCheckBox(Common.getStr("CondEditor.OnPass.OnPanel"));
	add(m_xPanelPassCheck);
	m_xPanelPassCheck.setBounds(0,80,500,20);
	m_xPanelPassCheck.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent xEvent) {
		onDataChanged();
	    }
	});

	m_xOnlineOnlyCheck=new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
	add(m_xOnlineOnlyCheck);
	m_xOnlineOnlyCheck.setBounds(0,100,500,20);
	m_xOnlineOnlyCheck.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent xEvent) {
		onDataChanged();
	    }
	});
		
	setSize(530, 130);
    }

    public void setData(CondPass xData) {
        super.setData(xData);
        // The low four bits hold the direction value and bit 4 holds the panel-pass box, so flags
        // 0x13 shows direction 3 with the box checked.
        int flags=xData.getFlags();
        m_xDirSetEditor.setValue(flags&0xf);
        m_xPanelPassCheck.setSelected((flags&(1<<4))!=0);
	m_xOnlineOnlyCheck.setSelected(xData.getOnlineOnly());  
    }

    private void onDataChanged() {
        int flags = 0;
        // Masking to the low four bits keeps the direction value from reaching bit 4; direction 5
        // with the panel box checked gives 5|16 = 21.
        flags |= (m_xDirSetEditor.getValue()&0xf);
        if (m_xPanelPassCheck.isSelected()) {
            flags |= (1<<4);
        }
		// Flags start from zero on each change, so any stored bits above bit 4 are cleared.
		m_xData.setFlags(flags);
		m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());
        notifyListeners();
    }
}
