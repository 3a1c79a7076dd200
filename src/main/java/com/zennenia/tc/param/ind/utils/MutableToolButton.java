/*
 * An icon-only button that paints one of four SVG icons, chosen from its model state, centered on
 * the button. The painting UI objects are cached per icon name in a static map shared by all
 * buttons. setUI is disabled, so look-and-feel updates cannot replace them. setIcon switches to
 * the cached UI for another name.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.Common;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class MutableToolButton extends JButton {
  /**
   * Loads the normal, armed, hover and disabled variants of toolicon-NAME.svg once per icon name.
   */
  private static class UI extends BasicButtonUI {
    private FlatSVGIcon normalIcon;
    private FlatSVGIcon armedIcon;
    private FlatSVGIcon hoverIcon;
    private FlatSVGIcon disabledIcon;
    String iconName;

    public UI(String iconName) {
      this.iconName = iconName;
      normalIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.NORMAL);
      armedIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.ARMED);
      hoverIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.HOVER);
      disabledIcon = Common.createFlatSVGIcon("toolicon-" + iconName + ".svg", Common.IconType.DISABLED);
    }

    @Override
    public void paint(Graphics g,final  JComponent c) {
      MutableToolButton button =  (MutableToolButton) c;
      Graphics2D g2d = (Graphics2D) g;
      // Reapplies the border stored by setCustomBorder on each paint, so that method only needs to
      // repaint.
      button.setBorder(button.border);
      FlatSVGIcon icon;
      // Disabled wins over armed, and armed wins over rollover. Rollover only updates because the
      // constructor enables it.
      if(!button.getModel().isEnabled())
        icon = disabledIcon;
      else if(button.getModel().isArmed())
        icon = armedIcon;
      else if(button.getModel().isRollover())
        icon = hoverIcon;
      else
        icon = normalIcon;

      if(icon == null) {
        System.out.println("MISSING ICON: "+iconName);
        return;
      }
      // Centers the icon: a 40-pixel-wide button with a 16-pixel icon draws it at x = 20 - 8 = 12.
      icon.paintIcon(button, g2d, button.getWidth() / 2 - icon.getIconWidth() / 2, button.getHeight() / 2 - icon.getIconHeight() / 2);
    }
  }


  /**
   * Buttons with the same icon name share one UI instance and its icons.
   */
  static HashMap<String, UI> iconNameToUI = new HashMap<>();

  private Border border = null;

  public MutableToolButton(String iconName) {
    UI ui = iconNameToUI.get(iconName);
    if(ui == null){
      ui = new UI(iconName);
      iconNameToUI.put(iconName, ui);
    }
    // Calls the superclass directly because this class's own setUI ignores every call.
    super.setUI(ui);
    setRolloverEnabled(true);
  }

  public void setIcon(String iconName){
    UI ui = iconNameToUI.get(iconName);
    if(ui == null){
      ui = new UI(iconName);
      iconNameToUI.put(iconName, ui);
    }
    super.setUI(ui);
    setRolloverEnabled(true);
  }

  @Override
  public void setUI(ButtonUI ui) {
    // Do Nothing.
  }

  public void setCustomBorder(Border border) {
    this.border = border;
    repaint();
  }
}
