/*
 * Colors each zone row by the pending action in its ZonesListDataModel row, after the default
 * renderer has set the text and background. A focused selected row always uses the selection
 * color. Otherwise a row with no action or ADD uses the normal color, REMOVE uses the error color
 * and NO_ACTION uses gray.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

public class EmpADEditorCellRenderer extends DefaultListCellRenderer {
	/**
	 * Both colors are read once, when the class loads, so a later look-and-feel change does not
	 * reach them.
	 */
	private final static Color	foreground				= UIManager.getLookAndFeelDefaults().getColor("List.foreground");
	private final static Color	selectionForeground		= UIManager.getLookAndFeelDefaults().getColor("List.selectionForeground");

	@Override
	public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
		JLabel label = (JLabel)super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
		// The list's model must be a ZonesListDataModel, or this cast throws ClassCastException.
		ZonesListDataModel dm = (ZonesListDataModel)list.getModel();
		ZonesListDataModel.MultipleAction multAction = dm.getRow(index).multipleAction;
		// A null action is what setSingle stores, so single mode only switches between the two
		// plain colors.
		if (multAction == null)
			label.setForeground(isSelected && cellHasFocus ? selectionForeground : foreground);
		else
			if (isSelected && cellHasFocus)
				label.setForeground(selectionForeground);
			else
				if (multAction == ZonesListDataModel.MultipleAction.ADD)
					label.setForeground(foreground);
				else
					if (multAction == ZonesListDataModel.MultipleAction.REMOVE)
						label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
					else
						if (multAction == ZonesListDataModel.MultipleAction.NO_ACTION)
							label.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
		return label;
	}
}
