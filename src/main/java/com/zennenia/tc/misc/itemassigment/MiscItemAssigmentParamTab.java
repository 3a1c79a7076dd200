/*
 * Settings tab where the user picks a set of exit access points for item assignment and saves them
 * as the global value MISC_ITEMSASS_EXITAPS. cfgToPanel fills the shared apMask from that global
 * and shows it in the bordered label. The "..." button opens a chooser, replaces the mask and
 * marks the tab modified. panelToCfg writes the mask back only when it was modified, then asks the
 * server by asynchronous message to recheck globals.
 */
package com.zennenia.tc.misc.itemassigment;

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

public class MiscItemAssigmentParamTab extends ParamEditTab {
    public static String NAME = Common.getStr("Misc.ItemAssigmentParamTab.Title");
    private boolean isModified = false;
    private JLabel apLabel;
    /**
     * Current selection, shared by the chooser handler, cfgToPanel and panelToCfg; it starts empty
     * until cfgToPanel parses the stored value into it.
     */
    private ApMask apMask = new ApMask();

    public MiscItemAssigmentParamTab() {
        setLayout(null);
        int y = 10;
        JLabel xApSelectLabel = new JLabel(Common.getStr("Misc.ItemAssigmentParamTab.ExitApSet"));
        xApSelectLabel.setBounds(10, y, 400, 20);
        add(xApSelectLabel);
        y += 30;
        apLabel = new JLabel();
        add(apLabel);
        apLabel.setBounds(30, y, 160, 20);
        apLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        JButton xSelectAPsButton = new JButton("...");
        xSelectAPsButton.setBounds(190, y, 50, 20);
        xSelectAPsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSelectApButtonClick();
            }
        });
        add(xSelectAPsButton);
    }

    private void onSelectApButtonClick() {
        Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Common.Select"),
                Database.getHwDataHolder().getTreeData(), apMask.toHwDataSet());
        // Group nodes of the tree are dropped so the mask is built from single items only.
        set.removeIf(HwDataItem::isGroup);
        ApMask newApmMask = new ApMask((Collection) set);
        // An unchanged selection returns here, leaving the label, the listeners and the modified
        // flag untouched.
        if (newApmMask.equals(this.apMask)) {
            return;
        }
        this.apMask = newApmMask;
        this.apLabel.setText(Common.getApList(this.apMask, true));
        notifyChangeListeners();
        isModified = true;
    }

    @Override
    public void panelToCfg() {
        // Without a selection change through the chooser, neither the global value nor the server
        // is touched.
        if (isModified) {
            Globals.get().setString("MISC_ITEMSASS_EXITAPS", apMask.getString());
            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
                Server.get().sendAsync(xMessage);
            } catch (Exception x) {
                Common.logException(x);
            }
        }
    }

    @Override
    public void cfgToPanel() {
        apMask.parseString(Globals.get().getString("MISC_ITEMSASS_EXITAPS"));
        apLabel.setText(Common.getApList(apMask, true));
    }

    @Override
    public boolean validateData() {
        return true;
    }
}
