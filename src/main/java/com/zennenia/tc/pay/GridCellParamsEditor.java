/*
 * A titled panel whose single large button shows and edits a grid cell colour. Clicking the button
 * opens a colour chooser seeded with the current colour. A new choice repaints the button, resets
 * its text colour and sends an ActionEvent to each registered listener. The button's font size
 * follows the global PAY_GRID_CELL_FONT_SIZE and is reapplied whenever that global changes.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.GlobalsListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class GridCellParamsEditor extends JPanel {	
	private JButton m_xColorChooserButton;
	private Vector<ActionListener> m_xListeners = new Vector<ActionListener>();
	/**
	 * Parent for the colour dialog; when null, the panel itself is used.
	 */
	private Component m_xOwner = null;
	
	public GridCellParamsEditor() {
		super();
		init(null);
	}
	
	public GridCellParamsEditor(Component xOwner) {
		super();
		init(xOwner);
	}
	
	private void init(Component xOwner) {
		
		m_xOwner = xOwner;
		
		// With no layout manager, the fixed bounds decide placement: a 130x130 button at (10,20)
		// inside the 160x160 panel.
		setLayout(null);
		setBorder(new TitledBorder(Common.getStr("PayMenuTab.GridCellParamsEditor")));
		setSize(160, 160);
		
		m_xColorChooserButton = new JButton(Common.getStr("PayMenuTab.GridCellParamsEditor.Color"));
		m_xColorChooserButton.setBounds(10, 20, 130, 130);
		m_xColorChooserButton.setBackground(Color.GRAY);
		add(m_xColorChooserButton);
		
		m_xColorChooserButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color xColor = JColorChooser.showDialog((m_xOwner == null) ? GridCellParamsEditor.this : m_xOwner, 
							Common.getStr("PayMenuTab.GridCellParamsEditor.Color"),
							m_xColorChooserButton.getBackground());				
				// A null result means the dialog was cancelled, so nothing changes.
				if ((xColor != null) && (xColor != m_xColorChooserButton.getBackground())) {
					m_xColorChooserButton.setBackground(xColor);
					tuneFontColorForButton(m_xColorChooserButton);
					notifyListeners();
				}
			}
		});
		
		m_xColorChooserButton.setFocusPainted(false);
		m_xColorChooserButton.setFont(
				m_xColorChooserButton.getFont().deriveFont((float)Globals.get().getInt("PAY_GRID_CELL_FONT_SIZE")));
		
		// Keeps the button font in step with later changes to the global font size.
		Globals.get().addEntityListener(new GlobalsListener() {
			@Override
			public void onChangeGlobals(String sParam) {
				if ("PAY_GRID_CELL_FONT_SIZE".equals(sParam)) {
					m_xColorChooserButton.setFont(
							m_xColorChooserButton.getFont().deriveFont((float)Globals.get().getInt("PAY_GRID_CELL_FONT_SIZE")));
				}
				
			}
		}::onChangeGlobals);
		
		// For the initial gray (128,128,128) the weighted sum is 127.99, truncated to 127, which
		// is not above 127, so the text starts white.
		tuneFontColorForButton(m_xColorChooserButton);
	}
	
	public Color getCellColor() {
		return m_xColorChooserButton.getBackground();
	}
	
	/**
	 * Unlike a chooser pick, this does not notify listeners.
	 */
	public void setCellColor(Color cellColor) {
		m_xColorChooserButton.setBackground(cellColor);
		tuneFontColorForButton(m_xColorChooserButton);
	}
	
	// picks black or white text depending on the background luminance
	public static void tuneFontColorForButton(JButton xBtn) {
		double dR = xBtn.getBackground().getRed();
		double dG = xBtn.getBackground().getGreen();
		double dB = xBtn.getBackground().getBlue();
		
		// The weights sum to 0.9999, so g runs from 0 to 254; pure white gives 254 and black text.
		int g = (int)(dR * 0.2989 + dG * 0.5870 +  dB * 0.1140);
		if (g > 127) {
			xBtn.setForeground(Color.BLACK);
		} else {
			xBtn.setForeground(Color.WHITE);
		}
	}
	
	public void addListener(ActionListener l) {
		m_xListeners.add(l);
	}
	
	public void removeListener(ActionListener l) {
		m_xListeners.remove(l);
	}
	
	private void notifyListeners() {
		for(ActionListener l: m_xListeners) {
			// Each listener gets its own event with this panel as source, id 0 and an empty
			// command.
			ActionEvent e = new ActionEvent(this, 0, "");
			l.actionPerformed(e);
		}
	}
}
