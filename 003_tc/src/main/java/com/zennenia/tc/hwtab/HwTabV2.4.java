package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabModel;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPanel;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabPanel;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class HwTabV2 extends MainWindowTab {

    private ToolButton rebootControllerButton;

    public static enum SelectionKind { NOTHING, SINGLE_GROUP, SINGLE_DEV, MULT_GROUPS, MULT_DEVS, OTHER }
    
    private HwTree hwTree;
    
    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;
    
    private JPanel connectionPanel;
    private ConnQualBar qualBar;
    private JTextField statusBar;

    private JTabbedPane paramPanelTabs;
     // For alarm line
    private final AlarmLineTabModel alarmLineTabModel;
    private final AlarmLineTabPanel alarmLineTabPanel;

    private final ControllerInfoTabPanel controllerInfoTabPanel;
    private final JScrollPane controllerInfoTabScrollPane;
    private final ControllerInfoRepository controllerInfoRepository;
    private Collection<Controller> selectedControllers = Collections.emptyList();
    
    /**
     * Enables reboot only for a device selection whose devices share one controller serial. The
     * first device must be online and its controller must be known in the database.
     */
    private void updateRebootControllerButton() {
        boolean rebootControllerEnabled = false;

        if (selectionKind == SelectionKind.SINGLE_DEV || selectionKind == SelectionKind.MULT_DEVS) {
            // Device selection kinds are assumed to carry at least one item. The first device's
            // online state and link parameter become the reference for the rest.
            int id = currentItems[0].getId();
            String serialNumber = Database.getDeviceLinkDataHolder().getLinkParam1(id);
            rebootControllerEnabled = TurnStateData.get().isApOnline(id);

            for (HwDataItem item : currentItems) {
                // Every selected device must resolve to the same link parameter as the first one,
                // so a mixed selection disables the button. A null parameter on the first device
                // throws here.
                rebootControllerEnabled = rebootControllerEnabled && Database.getDeviceLinkDataHolder().getLinkParam1(item.getId()).equals(serialNumber);
            }

            try {
                // The button also needs a controller record stored for that serial number. On a
                // database error the flag keeps its earlier value and the user sees an error
                // dialog.
                rebootControllerEnabled = rebootControllerEnabled && controllerInfoRepository.getBySerialNumber(serialNumber).isPresent();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
        // The button stays disabled whenever the server link is down, whatever the selection.
        rebootControllerButton.setEnabled(Server.get().isConnected() && rebootControllerEnabled);
    }
    
    /**
     * The ancestor checks keep the tab from being added twice or removed when it is absent.
     */
    private void updateAlarmTabVisiblity() {
        if (alarmLineTabModel.shouldShowTab()) {
            if (!paramPanelTabs.isAncestorOf(alarmLineTabPanel)) {
                paramPanelTabs.add(Common.getStr("AlarmLineTabPanel.Name"), alarmLineTabPanel);
            }
        } else {
            if (paramPanelTabs.isAncestorOf(alarmLineTabPanel)) {
                paramPanelTabs.remove(alarmLineTabPanel);
            }
        }
    }

    /**
     * Only a single-device selection refreshes the list. Other kinds keep the previous result, and
     * shouldShowControllerTab still hides the tab for them.
     */
    private void updateSelectedControllers() throws SQLException {
        if (selectionKind == SelectionKind.SINGLE_DEV) {
            selectedControllers = controllerInfoRepository.getByItems(getSelectedItemsRecursive());
        }
    }

    private void updateInfoTabVisibility() {
        if (shouldShowControllerTab()) {
            if (!paramPanelTabs.isAncestorOf(controllerInfoTabPanel)) {
                paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.ControllerInfo"), controllerInfoTabScrollPane);
            }
        } else {
            if (paramPanelTabs.isAncestorOf(controllerInfoTabScrollPane)) {
                paramPanelTabs.remove(controllerInfoTabScrollPane);
            }
        }
    }

    /**
     * The tab needs one selected device, at least one matching controller, and the
     * hardware-parameter user flag.
     */
    private boolean shouldShowControllerTab() {
        return selectionKind == SelectionKind.SINGLE_DEV && !selectedControllers.isEmpty() && ActiveUser.getFlag("USER_T_HW_PARAMS");
    }

    private void updateQualityValue() {
        // A hidden connection panel, or anything other than exactly one selected device, leaves
        // the bar unchanged.
        if (!connectionPanel.isVisible())
            return;
    
        if (currentItems == null || currentItems.length != 1 || selectionKind != SelectionKind.SINGLE_DEV)
            return;
    
        // Quality is scaled to a percentage, for example 0.85 becomes 85.0.
        double val = 100.0 * TurnStateData.get().getApConnectionQuality(currentItems);      
        new Formatter().format("%3.2f", val).toString();
        
        qualBar.setValue(val);
    }
    
    private void updateStatusBar() {
        if (!connectionPanel.isVisible())
            return;

        if (currentItems  == null || currentItems.length != 1 || selectionKind != SelectionKind.SINGLE_DEV)
            return;
                
        int iDev = currentItems[0].getId();

        // Reset to the theme font first, so a colour from an earlier state does not carry over.
        // NORMAL and NoData keep this colour.
        statusBar.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        
        TurnStateData xData = TurnStateData.get();
        
        if (xData.isDataAvailable(iDev)) {
            if (xData.isApOnline(iDev)) {
                MngState eMngState = xData.getApMngState(iDev);
                if (eMngState == MngState.NORMAL)
                    statusBar.setText(Common.getStr("DevTab.DevState.OnlineNormal"));
                else if (eMngState == MngState.LOCKED) {
                    statusBar.setText(Common.getStr("DevTab.DevState.OnlineLocked"));
                    statusBar.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                }
                else if (eMngState == MngState.UNLOCKED) {
                    statusBar.setText(Common.getStr("DevTab.DevState.OnlineUnlocked"));
                    statusBar.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                }
            }
            else {
                statusBar.setText(Common.getStr("DevTab.DevState.Offline"));
                statusBar.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            }
        }
        else {
            statusBar.setText(Common.getStr("DevTab.DevState.NoData"));
        }
    }

    private void onDevcontrolConStateChange_UndefFocus() {
        if (MainWindow.get().isTabSelected(this)) {
            // Keep the selection and expanded rows before the global change fires, then put them
            // back, so the tree looks the same to the user after the rebuild.
            HwDataItem[] selected = currentItems;
            HashSet<Integer> expended = hwTree.getExpandedRows();
            
            Database.getHwDataHolder().fireGlobalChange();

            hwTree.setExpandRows(expended);
            hwTree.setSelectionMultiply(selected);

            updateControlsState();
            updateReadonlyParamPanel();

            int selectedAp = -1;
            if (selectionKind == SelectionKind.SINGLE_DEV)
                selectedAp = currentItems[0].getId();

            // Only a single selected device with a positive id is sent. Any other selection sends
            // 0.
            sendSetMonAp(selectedAp > 0 ? selectedAp : 0);
        }
    }
    
    /**
     * Runs only while this tab is selected. Changes that arrive while it is hidden are not applied
     * here.
     */
    private void onTurnDataChange_UndefFocus(ApMask apMask) {
        if (MainWindow.get().isTabSelected(this)) {
            int[] iDevs = apMask.toIntArray();

            Database.getHwDataHolder().firePartialUpdate(iDevs);
            updateReadonlyParamPanel();
            updateStatusBar();

            // Refresh the reboot button only when a selected device is among the changed ones
            if (rebootControllerButton.isShowing() && (selectionKind == SelectionKind.SINGLE_DEV || selectionKind == SelectionKind.MULT_DEVS))
            {
                // Turn the mask into a set so each selected id is looked up in constant time.
                Set<Integer> maskIds = Arrays.stream(iDevs).boxed().collect(Collectors.toSet());

                boolean hasMatch = Arrays.stream(currentItems)
                .map(HwDataItem::getId)
                .anyMatch(maskIds::contains);

                // The button needs a database lookup, so it is refreshed only when a changed
                // device is also selected.
                if (hasMatch) {
                    updateRebootControllerButton();
                }
            }
            
        }
    }

    private void onTurnDataChange_UndefFocus(int ap) {
        if (MainWindow.get().isTabSelected(this)) {
            Database.getHwDataHolder().firePartialUpdate(new int[] {ap});
            updateReadonlyParamPanel();
            updateStatusBar();
        }
    }

    private void onTurnQualChange_UndefFocus() {
        if (MainWindow.get().isTabSelected(this)) {
            updateQualityValue();
        }
    }


}
