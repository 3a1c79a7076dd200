/*
 * Lays out one row made of a label, a color sample panel and a "..." button, at fixed pixel
 * positions with a null layout. The button opens a color chooser that starts from the sample's
 * current background, and the chosen color becomes the new background. When a color is chosen,
 * registered notifier listeners are told, so a surrounding editor can react to the change.
 * getColor and setColor read and write that background directly, and setColor does not notify the
 * listeners.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ColorChooserLine extends JPanel implements Notifier
{
  class ColorField extends java.awt.Component
  {
    @Override
    public void paint(Graphics g)
    {
      getBorder();
      super.paint(g);
    }
  }

  private JLabel label;
  private JPanel colorSamplePanel;
  private JButton colorChooserButton;

  /**
   * Parent for the color chooser dialog; when null, the row itself is used as the parent.
   */
  private java.awt.Component owner = null;

  public ColorChooserLine()
  {
    init(null);
  }

  public ColorChooserLine(java.awt.Component owner)
  {
    init(owner);
  }

  private void init(java.awt.Component owner)
  {
    this.owner = owner;

    setLayout(null);
    // The default widths of 100, 170 and 30 pixels add up to this 300 pixel width.
    setSize(300,20);

    label = new JLabel(Common.getStr("PayMenuTab.ColorChooserLine.Color"));
    label.setBounds(0,0,100,20);
    add(label);

    colorSamplePanel = new JPanel(null);
    colorSamplePanel.setBounds(100,0,170,20);
    add(colorSamplePanel);
    colorSamplePanel.setBorder(new FlatBorder());

    colorChooserButton = new JButton("...");
    colorChooserButton.setBounds(270,0,30,20);
    add(colorChooserButton);
    colorChooserButton.addActionListener(
        new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            Color xColor = JColorChooser.showDialog(ColorChooserLine.this.owner == null ? ColorChooserLine.this : ColorChooserLine.this.owner,Common.getStr("PayMenuTab.GridCellParamsEditor.Color"),colorSamplePanel.getBackground());

            // A null result means the chooser was dismissed, so the color and the listeners are
            // left untouched.
            if((xColor != null) && (xColor != colorSamplePanel.getBackground()))
            {
              colorSamplePanel.setBackground(xColor);
              notifyNotifierListeners();
            }
          }
        }
    );
  }

  /**
   * The button is kept 30 pixels wide and set just after the sample, so the total width is, for
   * example, 120 + 150 + 30 = 300 for sizes 120 and 150.
   */
  public void setSizes(int iLabelSize, int iColorSamplePanelSize)
  {
    label.setBounds(0,0,iLabelSize,20);
    colorSamplePanel.setBounds(iLabelSize,0,iColorSamplePanelSize,20);
    colorChooserButton.setBounds(iLabelSize + iColorSamplePanelSize,0,30,20);
    setSize(iLabelSize + iColorSamplePanelSize + 30,20);
  }

  public Color getColor()
  {
    return colorSamplePanel.getBackground();
  }

  public void setColor(Color color)
  {
    colorSamplePanel.setBackground(color);
  }
}
