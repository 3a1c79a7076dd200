package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hw.DeviceLinkDataHolder.LinkType;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class HwTabV2 extends MainWindowTab {

    private final ZonesProvider zonesProvider = ZonesProvider.getInstance();

    private HwTree hwTree;
    private HwDataItem[] currentItems = null;
    public enum SelectionKind {NOTHING, SINGLE_GROUP, SINGLE_DEV, MULT_GROUPS, MULT_DEVS, OTHER};
    private SelectionKind selectionKind = SelectionKind.NOTHING;
    private LinkTypeSelector linkTypeSelector;
    private FilterableComboBox channelSelector;
    private IpV4TextField ipField;
    private RegexTextFieldValidator snValidator;
    private FilterableComboBox apSelector;
    private FilterableComboBox busAddrSelector;
    private IntValueTextFieldValidator soaaLockIdFieldValidator;
    private AbstractTextFieldValidator nfcTerminalIdFieldValidator;
    private final FilterableComboBox bewardServersComboBox;
    private final ItemListener bewardItemListener;
    private VChannelSelector videoChannelEditorA;
    private VChannelSelector videoChannelEditorB;
    private Notifier.Callback videoChannelEditChangeListener;
    boolean isTimeZoneModified = false;
    boolean modificationAffectsServer = false;
    private Channel[] channels = null;
    private SideParamValuesEditor sideParamEditor;
    private boolean isBarcodePaneAttached;
    private final BarcodeHwPanel barcodeHwPanelA = new BarcodeHwPanel(BarcodeHwPanel.Direction.EXIT);
    private final BarcodeHwPanel barcodeHwPanelB = new BarcodeHwPanel(BarcodeHwPanel.Direction.ENTRY);

    private class Channel {
        public int id;

        public Channel(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // An id of -1 is shown as an empty string.
            if (id == -1)
                return "";
            return Integer.toString(id);
        }
    }

    /**
     * Checks run in a fixed order, and the first one that fails stops the apply with nothing
     * written: time-zone confirmation, side parameters, checkBeforeSave, server connection, then
     * the fields required by the chosen link type, then the barcode panels.
     */
    private void onApplyClick() {
        // If the time-zone change is declined, the panel is reloaded from the database but left
        // marked modified, so the other edits can still be applied.
        if (isTimeZoneModified && !Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Timezone.FtWarning"))) {
            dbToPanel();
            setModified(true);
            return;
        }

        if (!sideParamEditor.validateEditor()) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.IncorrectSideParams"));
            return;
        }

        // Only the first selected item is passed, so currentItems must hold at least one item.
        if (!checkBeforeSave(currentItems[0].getId()))
            return;

        if (Server.get().showErrorIfNotConnected())
            return;
        LinkType eLinkType = linkTypeSelector.getSelectedItem();
        // These link types need a parseable IPv4 address before anything is saved.
        if ((eLinkType == LinkType.ETH || eLinkType == LinkType.ETHACTIVE
                || eLinkType == LinkType.BASIP || eLinkType == LinkType.TRUEIP)
                && EthTools.parseIp(ipField.getText()) == null) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.FixIpBeforeApply"));
            return;
        }
        if (eLinkType == LinkType.ETHACTIVE_SERIAL && !snValidator.validate()) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.FixSnBeforeApply"));
            return;
        }
        if (eLinkType == LinkType.SOAA && !soaaLockIdFieldValidator.validate()){
            Common.error(MainWindow.get(), Common.getStr("HwTab.FixSoaaIdBeforeApply"));
            return;
        }
        if (eLinkType == LinkType.NFC_TERMINAL && !nfcTerminalIdFieldValidator.validate()) {
            Common.error(MainWindow.get(), Common.getStr("HwTab.FixNfcTerminalIdBeforeApply"));
            return;
        }
        // Both barcode panels must pass validation, and they are checked only while the barcode
        // pane is attached.
        if (isBarcodePaneAttached && (!barcodeHwPanelA.validatePanel() || !barcodeHwPanelB.validatePanel())) {
            Common.error(MainWindow.get(), Common.getStr("HwTab.FixBarcodeScannersData"));
            return;
        }

        // The selection is saved first because dbToPanel may rebuild currentItems; it is restored
        // in the tree after reloading.
        HwDataItem[] items = currentItems;
        try {
            // A failed write is logged and shown as a database error, and the panel stays modified
            // so nothing is lost.
            panelToDb(modificationAffectsServer);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        dbToPanel();
        setModified(false);
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Drops the edits by reloading from the database, then restores the selection that was active
     * before the reload.
     */
    private void onDiscardClick() {
        HwDataItem[] items = currentItems;
        dbToPanel();
        setModified(false);
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Builds Channel objects 0..16 but shows only 1..16 in the selector; channels[0] is kept in
     * the array and never added.
     */
    private void fillChannelSelector() {
        channels = new Channel[17];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new Channel(i);
        }
        channelSelector.removeAllItems();
        for (int i = 1; i < channels.length; i++) {
            channelSelector.addItem(channels[i]);
        }
    }

    private void fillApSelector() {
        apSelector.removeAllItems();
        // Offers the values 1 to 4.
        for (int i = 0; i < 4; i++)
            apSelector.addItem(i + 1);
    }

    private void fillBusAddrSelector() {
        busAddrSelector.removeAllItems();
        // Offers bus addresses 1 to 255.
        for (int i = 1; i <= 255; i++)
            busAddrSelector.addItem(i);
    }

    /**
     * SOAA, NFC_TERMINAL and BEWARD_TERMINAL are offered only when a single device is selected,
     * because selectionKind must already be SINGLE_DEV when this runs. ETH is offered only when
     * the global SPHINX_ETHERNET_ENABLED equals 1.
     */
    private void fillLinkTypeSelector(boolean bAddEmpty) {
        linkTypeSelector.removeAllItems();
        if (bAddEmpty)
            linkTypeSelector.addItem(LinkType.DO_NOT_CHANGE);
        linkTypeSelector.addItem(LinkType.FT);
        if (Globals.get().getInt("SPHINX_ETHERNET_ENABLED") == 1)
            linkTypeSelector.addItem(LinkType.ETH);
        linkTypeSelector.addItem(LinkType.ETHACTIVE);
        linkTypeSelector.addItem(LinkType.ETHACTIVE_SERIAL);
        linkTypeSelector.addItem(LinkType.APERIOHUB);
        linkTypeSelector.addItem(LinkType.SV);
        if (selectionKind == SelectionKind.SINGLE_DEV)
            linkTypeSelector.addItem(LinkType.SOAA);
        if (selectionKind == SelectionKind.SINGLE_DEV)
            linkTypeSelector.addItem(LinkType.NFC_TERMINAL);
        linkTypeSelector.addItem(LinkType.ANVIZ);
        linkTypeSelector.addItem(LinkType.BASIP);
        linkTypeSelector.addItem(LinkType.TRUEIP);
        if (selectionKind == SelectionKind.SINGLE_DEV)
            linkTypeSelector.addItem(LinkType.BEWARD_TERMINAL);
    }

    private void fillZoneSelector(JComboBox<Zone> xSelector, boolean bAddEmpty) {
        xSelector.removeAllItems();
        if (bAddEmpty)
            xSelector.addItem(zonesProvider.getEmptyZone());
        List<Zone> zones = zonesProvider.getAll();
        for (Zone zone : zones) {
            xSelector.addItem(zone);
        }
    }

    /**
     * The NOT_CHANGED entry is offered only when bAddEmpty is set; NOT_SELECTED and every type
     * known to the manager are always offered.
     */
    private void fillCamTypeSelector(boolean bAddEmpty) {
        Vector<CCTVServerType> videoSystemTypes = new Vector<>();
        if (bAddEmpty)
            videoSystemTypes.add(CCTVServerType.NOT_CHANGED);
        videoSystemTypes.add(CCTVServerType.NOT_SELECTED);
        videoSystemTypes.addAll(CCTVServersManager.get().getAllTypes());

        // Each editor's listener is removed while its enabled types change and added back
        // afterwards, so replacing the type list is not reported as an edit.
        videoChannelEditorA.removeNotifierListener(videoChannelEditChangeListener);
        videoChannelEditorA.setEnabledTypes(videoSystemTypes);
        videoChannelEditorA.addNotifierListener(videoChannelEditChangeListener);

        videoChannelEditorB.removeNotifierListener(videoChannelEditChangeListener);
        videoChannelEditorB.setEnabledTypes(videoSystemTypes);
        videoChannelEditorB.addNotifierListener(videoChannelEditChangeListener);

    }

    /**
     * Lists only servers of type BEWARD or NOT_SELECTED, so a terminal can also be set to no
     * server.
     */
    private void fillBewardChannelsSelector() {
        bewardServersComboBox.removeAllItems();
        Vector<CCTVServerType> serverTypes = new Vector<>();
        serverTypes.add(CCTVServerType.BEWARD);
        serverTypes.add(CCTVServerType.NOT_SELECTED);
        for (CCTVServer server : CCTVServersManager.get().getServers(serverTypes)) {
            bewardServersComboBox.addItem(server);
        }
    }

    /**
     * Selects the server whose id equals cctvId; if none matches, falls back to the last
     * NOT_SELECTED entry, and if none of those exists either the selection is left unchanged.
     */
    private void selectBewardChannel(int cctvId) {
        CCTVServer notUsed = null;

        for (int idx=0; idx < bewardServersComboBox.getItemCount(); idx++) {
            CCTVServer currentServer = (CCTVServer) bewardServersComboBox.getItemAt(idx);
            if (currentServer.getServerType() == CCTVServerType.NOT_SELECTED)
               notUsed = currentServer;
            if (currentServer.getId() == cctvId) {
                bewardServersComboBox.setSelectedItem(currentServer);
                return;
            }
        }
        if (notUsed != null)
            bewardServersComboBox.setSelectedItem(notUsed);
    }

    private void refreshBewardChannels() {
        CCTVServersManager.get().reload();
        // Read before the reload and refill, which replace every item; if nothing is selected,
        // getItemAt returns null and getId fails.
        CCTVServer oldServer = (CCTVServer)bewardServersComboBox.getItemAt(bewardServersComboBox.getSelectedIndex());
        // Detached while the combo box is cleared and refilled, so removing and re-adding items
        // does not reach the listener as user changes.
        bewardServersComboBox.removeItemListener(bewardItemListener);
        fillBewardChannelsSelector();
        selectBewardChannel(oldServer.getId());
        // The listener is re-added on a later event-queue pass, so item events fired by the refill
        // and reselection are already dispatched before it listens again.
        SwingUtilities.invokeLater(() -> {
            bewardServersComboBox.addItemListener(bewardItemListener);
        });
    }

}
