/*
 * Builds a popup menu with one entry per BadgeItemType, labelled by the type's string, and reports
 * the picked type to the listener. Outside the employee editor, the PHOTO and POS types are left
 * out. A click is mapped back to its enum value by comparing the entry's label with each type's
 * toString.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.badges.base.BadgeItemType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AddItemPopupMenu extends JPopupMenu implements ActionListener {
	
	public static interface AddItemListener {
		public void onItemAddClicked(BadgeItemType src);
	}
	
	AddItemListener l;

	public AddItemPopupMenu(boolean isEmployeeEditor, AddItemListener l) {
		this.l=l;
		for (BadgeItemType t:BadgeItemType.values()) {
			if (!isEmployeeEditor) {
				if (t.equals(BadgeItemType.PHOTO) || t.equals(BadgeItemType.POS)) {
					continue;
				}
			}
			JMenuItem x=new JMenuItem(t.toString());
			x.addActionListener(this);
			add(x);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object obj=e.getSource();
		if (obj==null) return;
		if (!(obj instanceof JMenuItem)) return;
		JMenuItem item = (JMenuItem) obj;
		// The label is the only link back to the type, so the first type whose toString equals it
		// is reported.
		String name=item.getLabel();
		for (BadgeItemType t:BadgeItemType.values()) {
			if (t.toString().equals(name)) {
				l.onItemAddClicked(t);
				return;
			}
		}
	}

}
