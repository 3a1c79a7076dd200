/*
 * A settings tab for choosing a set of access points from the hardware tree and storing them as a
 * mask string under the global key MISC_GUESTTSAPS. cfgToPanel parses the stored string into
 * apMask and shows it in a bordered label. The "..." button opens a chooser, and a selection that
 * differs from the current mask replaces it, refreshes the label, notifies change listeners and
 * marks the tab modified. panelToCfg writes the mask back only when that flag is set.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class MiscGuestTsReportEditTab extends ParamEditTab
{
    static public String NAME = Common.getStr("MiscGuestTsReport.Param.Title");
   
    /**
     * Becomes true only when a selection actually changes the mask, so panelToCfg leaves the
     * stored value alone for a tab that was opened but not edited.
     */
    private boolean isModified = false;

    private JLabel apLabel;
    private ApMask apMask = new ApMask();

    public MiscGuestTsReportEditTab()
    {
        setLayout(null);

        int y = 10;

        JLabel xApSelectLabel = new JLabel(Common.getStr("MiscGuestTsReport.Param.ApAccountinig"));
        xApSelectLabel.setBounds(10, y, 400, 20);
        add(xApSelectLabel);

        y += 30;

        apLabel = new JLabel();
        add(apLabel);
        apLabel.setBounds(30, y, 160, 20);
        apLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        JButton xSelectAPsButton = new JButton("...");
        xSelectAPsButton.setToolTipText(Common.getStr("UserTab.chaAp"));
        xSelectAPsButton.setBounds(190,  y, 50, 20);
        xSelectAPsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onHWSelection();
            }

        });

        add(xSelectAPsButton);
    }

    private void onHWSelection()
    {
        // The chooser receives the current mask as a set of hardware items along with the full
        // tree data.
        Set<HwDataItem> set = ObjectsChooser.execute(
                                                     Common.getStr("Common.Select"), 
                                                     Database.getHwDataHolder().getTreeData(), 
                                                     apMask.toHwDataSet());
        // Group nodes are dropped, so only non-group items reach the new mask.
        set.removeIf(x -> x.isGroup());
        ApMask newApMask = new ApMask((Collection) set);

        // An identical selection returns here, so no change event fires and the modified flag is
        // not set.
        if(newApMask.equals(apMask))
        {
            return;
        }
        
        apMask = newApMask;
        apLabel.setText(Common.getApList(apMask, true));

        notifyChangeListeners();
        isModified = true;
    }
    
    @Override
    public void panelToCfg()
    {
        if(isModified)
        {
            Globals.get().setString("MISC_GUESTTSAPS", apMask.getString());
        }
    }

    @Override
    public void cfgToPanel()
    {
        apMask.parseString(Globals.get().getString("MISC_GUESTTSAPS"));
        apLabel.setText(Common.getApList(apMask, true));
    }
 
    @Override
    public boolean validateData()
    {
        return true;
    }
}
