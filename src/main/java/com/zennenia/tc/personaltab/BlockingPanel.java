/*
 * Builds an error-colored notice made of a bold title with an icon for a global or local blocking,
 * an optional read-only reason, and an optional date. The rows stack in one GridBag column, and
 * the reason and date are indented by the icon width so they line up under the title text.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BlockingPanel extends JPanel
{
  public enum BlockingType
  {
    GLOBAL, // Общая
    LOCAL;  // Локальная

    /**
     * The label text is a localized string whose key ends with the constant name, e.g.
     * "BlockingPanel.Title.GLOBAL" for GLOBAL.
     */
    @Override public String toString() { return Common.getStr("BlockingPanel.Title." + name()); }
  }

  private final Color backGroundColor = ColorHandler.BackgroundColor.ERROR.getColor();
  private final Color textColor = ColorHandler.ForegroundColor.ERROR.getColor();

  public BlockingPanel(BlockingType blockingType, String reasonText, Date blockingDate)
  {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    contentPanel.setBackground(backGroundColor);

    JLabel titleLabel = new JLabel(blockingType.toString());
    FlatSVGIcon titleIcon = Common.createFlatSVGIcon("icon-blockingpanel.svg", Common.IconType.ORIGINAL);
    // Tints the icon with the same error foreground color as the text.
    Common.setCustomColorFilterForFlatSVGIcon(titleIcon, ColorHandler.ForegroundColor.ERROR.getColor());
    titleLabel.setIcon(titleIcon);
    contentPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0
        , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    titleLabel.setForeground(textColor);

    // The reason row is added only for non-null, non-blank text; a reason of "  " produces no row.
    if (reasonText != null && !reasonText.isBlank())
    {
      JPanel reasonPanel = new JPanel(new GridBagLayout());

      JLabel reasonLabel = new JLabel(Common.getStr("BlockingPanel.Title.Reason"));
      reasonLabel.setForeground(textColor);
      reasonPanel.add(reasonLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0
          , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

      var reasonTextArea = new TextAreaWithContextMenu(reasonText);
      reasonTextArea.setEditable(false);
      reasonTextArea.setLineWrap(true);
      reasonTextArea.setWrapStyleWord(true);
      reasonTextArea.setBackground(backGroundColor);
      reasonTextArea.setForeground(textColor);
      // Three rows are visible; longer text gets a vertical scrollbar, and word wrapping means a
      // horizontal one is never needed.
      reasonTextArea.setRows(3);
      var xTextScroll = new JScrollPane(reasonTextArea);
      xTextScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      xTextScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      xTextScroll.setBorder(null);
      reasonPanel.add(xTextScroll, new GridBagConstraints(0, 1, 1, 1, 1, 0
          , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      reasonPanel.setBackground(backGroundColor);

      // A left inset equal to the icon width aligns the reason block with the title text.
      contentPanel.add(reasonPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0
          , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, titleIcon.getIconWidth(), 0, 0), 0, 0));
    }

    if (blockingDate != null)
    {
      JLabel dateLabel = new JLabel(Common.dateToStrNoSec(blockingDate));
      // Indented by the icon width plus 5, with a 5-pixel gap below the date.
      contentPanel.add(dateLabel, new GridBagConstraints(0, 2, 1, 1, 1, 0
          , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, titleIcon.getIconWidth() + 5, 5, 0), 0, 0));
      dateLabel.setForeground(textColor);
    }

    setLayout(new GridBagLayout());
    // The single column has weightx 1, so the content stretches horizontally, with 5 pixels above
    // and below.
    add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0
        , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

  }
}
