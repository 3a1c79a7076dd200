/*
 * An icon-only button whose look comes from a UI holding four variants of "toolicon-<name>.svg":
 * normal, armed, hover and disabled. UIs are cached per icon name in a static map, so buttons with
 * the same name share one UI and its icons. setUI is a no-op, so the constructor installs the UI
 * through super.setUI and look-and-feel updates cannot replace it. Painting centers one icon
 * chosen by state and applies the button's custom border.
 */
package com.zennenia.tc.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class ToolButton extends JButton {

	private static class UI extends BasicButtonUI {
		private FlatSVGIcon normalIcon, armedIcon, hoverIcon, disabledIcon;
		String iconName;
		
		public UI(String iconName) {
			this.iconName = iconName;
			
			normalIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.NORMAL);
			armedIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.ARMED);
			hoverIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.HOVER);
			disabledIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.DISABLED);
			
			// "showerr" gets error-colored filters: armed uses the pure error color, while hover
			// and normal mix the normal icon color with it at weights 0.8 and 0.6.
			if("showerr".equals(iconName)) {
				armedIcon.setColorFilter(new FlatSVGIcon.ColorFilter((color) -> ColorHandler.ForegroundColor.ERROR.getColor()));
				hoverIcon.setColorFilter(new FlatSVGIcon.ColorFilter((color) -> ColorHandler.mixTwoColors(Common.IconType.NORMAL.getColor(), ColorHandler.ForegroundColor.ERROR.getColor(), 0.8f)));
				normalIcon.setColorFilter(new FlatSVGIcon.ColorFilter((color) -> ColorHandler.mixTwoColors(Common.IconType.NORMAL.getColor(), ColorHandler.ForegroundColor.ERROR.getColor(), 0.6f)));
			}
		}
		
		@Override
		public void paint(Graphics g, JComponent c) {
			ToolButton button = (ToolButton) c;			
			Graphics2D g2d = (Graphics2D) g;
			// The custom border is applied on every paint and is null until setCustomBorder is
			// called.
			button.setBorder(button.border);
			
			FlatSVGIcon icon;
			
			// Disabled is checked first, so a disabled button never shows the armed or hover icon.
			if(!button.getModel().isEnabled())
				icon = disabledIcon;
			else if (button.getModel().isArmed())
				icon = armedIcon;
			else if (button.getModel().isRollover())
				icon = hoverIcon;
			else
				icon = normalIcon;
			
			// When the chosen icon is null, the name is printed and nothing is painted.
			if (icon == null) {
				System.out.println("MISSING ICON: " + iconName);
				return;
			}

			icon.paintIcon(button, g2d, button.getWidth() / 2 - icon.getIconWidth() / 2, button.getHeight() / 2 - icon.getIconHeight() / 2);
		}
	}

	/**
	 * Keyed by icon name; entries are added on first use and never removed.
	 */
	static HashMap<String, ToolButton.UI> iconNameToUI = new HashMap<>();

	public ToolButton(String iconName) {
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
	 * A no-op, so the updateUI call in JButton's constructor and any later look-and-feel updates
	 * leave the cached UI in place.
	 */
	@Override
	public void setUI(ButtonUI ui) {}
	
	private Border border = null;
	public void setCustomBorder(Border border) {
		this.border = border;
		// Repaints so that the next paint installs the new border.
		repaint();
	}
}
