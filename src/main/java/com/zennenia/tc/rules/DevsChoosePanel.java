/*
 * Swing panel that shows a set of access points as text in a bordered label, next to a button that
 * edits the set. setMask stores the mask and refreshes the label. A button click opens
 * ObjectsChooser on the hardware tree with the current mask preselected and keeps only non-group
 * items. If the result differs from the current mask, it replaces the mask, refreshes the label
 * and notifies listeners through Notifier.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class DevsChoosePanel extends JPanel implements Notifier
{
    private JLabel field;
    private JButton chooseDevsButton;
    /**
     * Current selection. It stays null until setMask is called, and a click expects it to be set
     * because the chooser is seeded from it.
     */
    private ApMask mask = null;

    public DevsChoosePanel()
    {
        // The default button shows "..." and is 40 pixels wide.
        this("...", 40);
    }

    public DevsChoosePanel(String buttonName, int prefButtonWidth)
    {
        setLayout(new BorderLayout());

        field = new JLabel();
        field.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        add("Center", field);

        chooseDevsButton = new JButton(buttonName);
        chooseDevsButton.setPreferredSize(new Dimension(prefButtonWidth, 20));
        chooseDevsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onChooseDevsButtonClick();
            }
        });
        add("East", chooseDevsButton);
    }

    public void setMask(ApMask mask)
    {
        this.mask = mask;
        updateControlsState();
    }

    public ApMask getMask()
    {
        return mask;
    }

    private void onChooseDevsButtonClick()
    {
        Set<HwDataItem> resultSet = ObjectsChooser.execute(
                Common.getStr("RulesTab.affectedAccessPoints.edit.Title"),
                Database.getHwDataHolder().getTreeData(),
                mask.toHwDataSet());
        // Groups can be ticked in the tree, but only individual items go into the mask.
        resultSet.removeIf(HwDataItem::isGroup);
        ApMask newApMask = new ApMask((Collection) resultSet);
        // An unchanged selection leaves the label as it is and sends no notification.
        if (newApMask.equals(mask))
            return;
        mask = newApMask;
        updateControlsState();
        notifyNotifierListeners();
    }

    private void updateControlsState()
    {
        // There are three display states: no mask shows "???", an empty mask shows the localized
        // none text in the error colour, and otherwise the label shows the point list from
        // Common.getApList.
        if (mask == null)
        {
            field.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            field.setText("???");
        }
        else if (mask.toIntArray().length == 0)
        {
            field.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            field.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
        }
        else
        {
            field.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            field.setText(Common.getApList(mask, true));
        }
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        // Enables or disables only the button and the label.
        chooseDevsButton.setEnabled(isEnabled);
        field.setEnabled(isEnabled);
    }
}
