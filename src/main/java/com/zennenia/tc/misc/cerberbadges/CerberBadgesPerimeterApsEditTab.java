/*
 * Edits the set of access points that is stored as a string under the global key
 * MISC_CERBERBADGES_PERIM_APS. cfgToPanel parses the stored string into apMask and shows its text
 * form in the label. The select button opens ObjectsChooser seeded with the current mask, replaces
 * the mask when the choice differs, and notifies change listeners. panelToCfg writes the mask's
 * string form back under the same key.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.ParamEditTab;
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

public class CerberBadgesPerimeterApsEditTab extends ParamEditTab
{
    public static String NAME = Common.getStr("Misc.CerberBadges.PerimtereApsEditTab.Title");

    private JLabel devices;
    private JButton devicesChoose;

    /**
     * Starts empty, so panelToCfg stores an empty mask's string if nothing was loaded or chosen.
     */
    private ApMask apMask = new ApMask();

    private boolean smsParamsAreChanged = false;

    public CerberBadgesPerimeterApsEditTab()
    {
        // With a null layout every child is placed by the absolute bounds set below.
        setLayout(null);

        JLabel label = new JLabel(Common.getStr("Misc.CerberBadges.PerimtereApsEditTab.Label.Text"));
        label.setBounds(10, 10, 100, 20);
        add(label);

        devices = new JLabel();
        devices.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        devices.setBounds(110, 10, 150, 20);
        add(devices);

        devicesChoose = new JButton(Common.getStr("Common.select"));
        devicesChoose.setBounds(260, 10, 90, 20);
        add(devicesChoose);
        devicesChoose.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The current mask, converted to hardware items, is passed as the chooser's
                // initial selection.
                Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Misc.CerberBadges.PerimtereApsEditTab.ApSelTitle"), Database.getHwDataHolder().getTreeData(), apMask.toHwDataSet());
                ApMask newApmMask = new ApMask((Collection)set);
                // An unchanged choice returns early, so listeners are not told of a change that
                // did not happen.
                if(newApmMask.equals(apMask))
                    return;

                apMask = newApmMask;
                devices.setText(apMask.getString());

                notifyChangeListeners();
            }
        });
    }

    @Override
    public boolean validateData()
    {
        // There is no rule to check, so this tab never blocks saving.
        return true;
    }

    @Override
    public void cfgToPanel()
    {
        String aps = Globals.get().getString("MISC_CERBERBADGES_PERIM_APS");
        // If the key is absent, the mask and the label keep their current content.
        if(aps==null)return;

        apMask.parseString(aps);
        devices.setText(apMask.getString());
    }

    @Override
    public void panelToCfg()
    {
        Globals.get().setString("MISC_CERBERBADGES_PERIM_APS", apMask.getString());
    }
}
