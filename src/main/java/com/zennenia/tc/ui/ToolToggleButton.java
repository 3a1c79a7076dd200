/*
 * The toggle-button form of the icon button: the same per-name UI cache and no-op setUI, but a
 * different icon order. Selected and armed both show the armed icon, then rollover shows hover,
 * then disabled, then normal. Painting always clears the border.
 */
package com.zennenia.tc.ui;

import com.zennenia.tc.Common;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class ToolToggleButton extends JToggleButton {
	
	private static class UI extends BasicButtonUI {
	    private FlatSVGIcon normalIcon, armedIcon, hoverIcon, disabledIcon;
	    private String iconName;
	    
	    public UI(String iconName) {
			this.iconName = iconName;
	        normalIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.NORMAL);
	        armedIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.ARMED);
	        hoverIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.HOVER);
	        disabledIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.DISABLED);
	    }
	    
	    @Override
	    public void paint(Graphics g, JComponent c) {
	        AbstractButton button = (AbstractButton) c;
	        Graphics2D g2d = (Graphics2D) g;
			button.setBorder(null);

	        FlatSVGIcon icon;
			// Selected and rollover are checked before enabled, so a disabled toggle that is
			// selected or hovered still shows the armed or hover icon.
			if(button.getModel().isSelected()) {
				icon = armedIcon;
			}
			else if (button.getModel().isArmed()) {
				icon = armedIcon;
			}
			else if (button.getModel().isRollover()) {
				icon = hoverIcon;
			}
			else if (!button.getModel().isEnabled()) {
				icon = disabledIcon;
			}
	        else {
				icon = normalIcon;
			}

			// When the chosen icon is null, the name is printed and nothing is painted.
			if (icon == null) {
				System.out.println("MISSING ICON: " + iconName);
				return;
			}

	        icon.paintIcon(button, g2d, button.getWidth() / 2 - icon.getIconWidth() / 2, button.getHeight() / 2 - icon.getIconHeight() / 2);
	    }
	}
	
	/**
	 * This cache is separate from ToolButton's, so the same icon name gets a distinct UI for
	 * toggle buttons.
	 */
	static HashMap<String, ToolToggleButton.UI> iconNameToUI = new HashMap<>();
	
	public ToolToggleButton(String iconName) {
	    UI ui = iconNameToUI.get(iconName);
	    if(ui == null) {
	    	ui = new UI(iconName);
	    	iconNameToUI.put(iconName, ui);
	    }
	    super.setUI(ui);
	    setRolloverEnabled(true);
	    setContentAreaFilled(false);
	}

	/**
	 * A no-op, so the updateUI call in JToggleButton's constructor and later look-and-feel updates
	 * keep the cached UI installed.
	 */
	@Override
	public void setUI(ButtonUI ui) {}
}
