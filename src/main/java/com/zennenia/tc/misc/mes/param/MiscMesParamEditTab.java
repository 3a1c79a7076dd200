/*
 * Settings tab for choosing two sets of access points, entry and exit. Each set is held as an
 * ApMask and shown as a text list beside a "..." button. Each button opens ObjectsChooser over the
 * hardware tree, with the current mask preselected. A changed selection replaces the mask,
 * refreshes its label and marks the tab modified. cfgToPanel parses both masks from the
 * MISC_MES_ENTRY_AP and MISC_MES_EXIT_AP globals, and panelToCfg writes their string forms back
 * and sends the server a check-globals message.
 */
package com.zennenia.tc.misc.mes.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class MiscMesParamEditTab extends ParamEditTab {
    public static String NAME = Common.getStr("MiscMes.ParamEditTab.Title");
    /**
     * Set only by a selection that differs from the current mask; panelToCfg writes nothing while
     * it is false.
     */
    private boolean isModified = false;


    private JLabel entryApLabel;
    private JLabel entryApField;
    /**
     * Both masks start empty and are filled in place by cfgToPanel; the click handlers replace
     * them with new instances.
     */
    private ApMask entryApMask = new ApMask();
    private JButton entrySelectButton;

    private JLabel exitApLabel;
    private JLabel exitApField;
    private ApMask exitApMask = new ApMask();
    private JButton exitSelectButton;

    public MiscMesParamEditTab()  {
        super();

        setLayout(null);

        int y = 10;

        entryApLabel = new JLabel(Common.getStr("MiscMes.ParamEditTab.EntryAp"));
        entryApLabel.setBounds(10, y, 400, 20);
        add(entryApLabel);

        // Rows are 30 pixels apart: entry label at 10, entry field and button at 40, exit label at
        // 70, exit field and button at 100.
        y += 30;

        entryApField = new JLabel();
        add(entryApField);
        entryApField.setBounds(30, y, 160, 20);
        // A bordered JLabel acts as a read-only field; the list changes only through the chooser
        // button.
        entryApField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        entrySelectButton = new JButton("...");
        entrySelectButton.setBounds(190, y, 50, 20);
        entrySelectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEntrySelectButtonClick();
            }
        });
        add(entrySelectButton);

        y += 30;

        exitApLabel = new JLabel(Common.getStr("MiscMes.ParamEditTab.ExitAp"));
        exitApLabel.setBounds(10, y, 400, 20);
        add(exitApLabel);

        y += 30;

        exitApField = new JLabel();
        add(exitApField);
        exitApField.setBounds(30, y, 160, 20);
        exitApField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        exitSelectButton = new JButton("...");
        exitSelectButton.setBounds(190, y, 50, 20);
        exitSelectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onExitSelectButtonClick();
            }
        });
        add(exitSelectButton);
    }

    private void onEntrySelectButtonClick() {
        Set<HwDataItem> set = ObjectsChooser.execute(
                Common.getStr("Common.Select"),
                Database.getHwDataHolder().getTreeData(),
                entryApMask.toHwDataSet());

        // Items for which isGroup is true are dropped, so only non-group items reach the mask.
        set.removeIf(HwDataItem::isGroup);

        // The raw Collection cast passes the HwDataItem set to the ApMask constructor. The
        // equality check means that confirming the same selection again neither notifies listeners
        // nor marks the tab modified.
        ApMask newApmMask = new ApMask((Collection) set);
        if (newApmMask.equals(entryApMask)) {
            return;
        }

        entryApMask = newApmMask;
        entryApField.setText(Common.getApList(entryApMask, true));
        notifyChangeListeners();
        isModified = true;
    }

    private void onExitSelectButtonClick() {
        Set<HwDataItem> set = ObjectsChooser.execute(
                Common.getStr("Common.Select"),
                Database.getHwDataHolder().getTreeData(),
                exitApMask.toHwDataSet());

        // Same filtering and same unchanged-selection check as the entry handler, applied to the
        // exit mask.
        set.removeIf(HwDataItem::isGroup);

        ApMask newApmMask = new ApMask((Collection) set);
        if (newApmMask.equals(exitApMask)) {
            return;
        }

        exitApMask = newApmMask;
        exitApField.setText(Common.getApList(exitApMask, true));
        notifyChangeListeners();
        isModified = true;
    }

    @Override
    public void panelToCfg() {
        if (isModified) {
            // Both keys are written even if only one mask changed. A buffer failure while the
            // notice is built is only logged, which leaves the saved globals in place without the
            // server being told.
            Globals.get().setString("MISC_MES_ENTRY_AP", entryApMask.getString());
            Globals.get().setString("MISC_MES_EXIT_AP", exitApMask.getString());
            try {
                //notify server side
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
                Server.get().sendAsync(xMessage);

            } catch (Message.EndOfBufferException xEOBE) {
                Common.logException(xEOBE);
            }
        }
    }

    @Override
    public void cfgToPanel() {
        // parseString fills the existing mask object, which the next chooser call then uses as its
        // preselection.
        entryApMask.parseString(Globals.get().getString("MISC_MES_ENTRY_AP"));
        entryApField.setText(Common.getApList(entryApMask, true));

        exitApMask.parseString(Globals.get().getString("MISC_MES_EXIT_AP"));
        exitApField.setText(Common.getApList(exitApMask, true));
    }

    @Override
    public boolean validateData() {
        // Any pair of masks is accepted, including empty ones.
        return true;
    }
}
