package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Matrix.Matrix;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.biometric.BiometricsHwPanelContainer;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.TemperatureFormattedField;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import java.awt.Component;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class HwTabV2 extends MainWindowTab {

    public enum SelectionKind {
        NOTHING,
        SINGLE_GROUP,
        SINGLE_DEV,
        MULT_GROUPS,
        MULT_DEVS,
        OTHER,
    }

    private ToolButton addGroupButton;
    private ToolButton addButton;
    private ToolButton delButton;

    private ToolButton upButton;
    private ToolButton downButton;

    private ToolButton collisionButton;

    private ToolButton modeNormalButton;
    private ToolButton modeLockButton;
    private ToolButton modeUnlockButton;
    private ToolButton allowSinglePassButton;
    private ToolButton allowSinglePassAButton;
    private ToolButton allowSinglePassBButton;
    private ToolButton rebootControllerButton;

    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;

    private JPanel connectionPanel;

    private JLabel qualLabel;
    private ConnQualBar qualBar;

    private JPanel paramPanel;
    private final JLabel parentLabel;
    private final JTextField parentField;
    private final JButton chaParentButton;
    private JLabel nameValLabel;
    private RestrictedField nameValField;

    private JLabel linkTypeLabel;
    private LinkTypeSelector linkTypeSelector;

    private JLabel channelLabel;
    private FilterableComboBox channelSelector;

    private JLabel ipLabel;
    private IpV4TextField ipField;

    private JLabel portLabel;
    private NumberTextField portField;

    private JLabel apLabel;
    private FilterableComboBox apSelector;

    private JLabel doorIDLabel;
    private JTextField doorIDField;

    private JLabel busAddrLabel;
    private FilterableComboBox busAddrSelector;

    private VChannelSelector videoChannelEditorA;
    private VChannelSelector videoChannelEditorB;
    private boolean isVideoChannelModified;

    private JButton applyButton;
    private JButton discardButton;

    private JPanel controlPanel;
    private JButton cntlMemoryButton;
    private JButton cntlSettingsButton;

    private JPanel readonlyParamPanel;

    boolean isModified = false;

    private JTabbedPane paramPanelTabs;

    private JPanel paramPanelCctvTabA;
    private JPanel paramPanelCctvTabB;

    private final PanelAccessTab paramPanelAccessTab;

    private JCheckBox frVerificationACheck;
    private JCheckBox frIdentificationACheck;

    private final JCheckBox thermalMonACheck;
    private final JLabel thermalMonAWarnLbl;
    private final TemperatureFormattedField thermalMonAWarnThresholdTF;
    private final JLabel thermalMonAAlertLbl;
    private final TemperatureFormattedField thermalMonAAlertThresholdTF;

    private JCheckBox frVerificationBCheck;
    private JCheckBox frIdentificationBCheck;

    private final JCheckBox thermalMonBCheck;
    private final JLabel thermalMonBWarnLbl;
    private final TemperatureFormattedField thermalMonBWarnThresholdTF;
    private final JLabel thermalMonBAlertLbl;
    private final TemperatureFormattedField thermalMonBAlertThresholdTF;

    private boolean isFrParamModified;

    private JPanel paramPanelSpecTab = null;

    private boolean isBiometricsPaneAttached;
    private JTabbedPane paramPanelBiometricsTabs = new JTabbedPane();
    private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
    private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();
    private JPanel nfcTerminalParamPanel;

    private JPanel sideParamEditorPanel;

    private boolean isBarcodePaneAttached;
    private final JTabbedPane paramPanelBarcode = new JTabbedPane();

    private boolean suppressUpdateControlsState = false;

    protected HwDataHolder hwDataHolder = null;

    private void updateControlsState() {

        // Callers set this flag while changing several fields in a row. The method then returns at
        // once and leaves every control as it was, so the caller must call it again once the flag
        // is cleared.
        if (suppressUpdateControlsState) return;

        // A null array and an empty selection both go to the else branch at the end, which
        // disables or hides everything. The branch below assumes currentItems has at least one
        // element, because it reads index 0 with no length check.
        if ( (currentItems != null) && (selectionKind != SelectionKind.NOTHING) ) {

            Component xSelectedComponent = paramPanelTabs.getSelectedComponent();
            boolean bSingleSelection = (currentItems.length == 1);

            // Rights to edit the item and its group are checked on the first selected item only.
            // In a multi-selection, the per-item checks in the loop further down narrow the
            // remove, edit and control flags for the rest.
            boolean bCanEditItem = ActiveUser.getUser().canEditAp(currentItems[0].getId());
            boolean bCanEditItemGroup = ActiveUser.getUser().canEditAp(currentItems[0].getParentId());

            boolean bCanAdd = ActiveUser.getFlag("USER_T_HW_ADD");
            boolean bCanRemove = ActiveUser.getFlag("USER_T_HW_DEL");
            boolean bCanEdit = ActiveUser.getFlag("USER_T_HW_EDIT");
            boolean bCanControl = ActiveUser.getFlag("USER_T_HW_MODE");
            boolean bConnected = Server.get().isConnected();
            boolean bSelectedOneDev = (selectionKind == SelectionKind.SINGLE_DEV);
            boolean bSelectedOneOnline = false;
            boolean bSelectedVisible = true;
            boolean bSelectedEditable = bCanEdit;
            boolean bSelectedRemovable = bCanRemove;
            boolean bSelectedControllable = bCanControl;

            boolean bOneLevelSelection = false;
            // Up/down needs every selected item to be a child of the first item's parent. A root
            // has no parent, so xParent is null and reordering stays off.
            HwDataItem xParent = hwDataHolder.getById(currentItems[0].getParentId());
            if (xParent != null) {
                bOneLevelSelection = hwDataHolder.areChildren(xParent,currentItems);
            }
            boolean bUpDownEnabled = bCanEdit && (xParent != null) && ActiveUser.getUser().canEditAp(xParent.getId());

            if (bSelectedOneDev) {
                int iDev = currentItems[0].getId();
                // An id of -1 is never looked up as online, so such an item leaves
                // bSelectedOneOnline false and the read-only panel hidden.
                if ((iDev != -1) && TurnStateData.get().isApOnline(iDev)) {
                    bSelectedOneOnline = true;
                }
            }

            // Devices are added to their group, groups receive children themselves
            bCanAdd &= bSingleSelection && (currentItems[0].isDevice() ? bCanEditItemGroup : bCanEditItem);
            updateAddButtonEnable(bCanAdd);

            // Groups are expanded through doActionForItem into one set. An item reached both
            // directly and through a selected group is checked only once. The loop below only ever
            // clears flags, so one restricted item restricts the whole selection.
            HashSet<HwDataItem> xDevList = new HashSet<>();
            for(HwDataItem xItem : currentItems) {
                hwDataHolder.doActionForItem(xItem,xDevList::add);
            }
            for(HwDataItem xItem : xDevList) {
                int i = xItem.getId();
                DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(i);
                // For a matrix door nothing may be seen, edited or controlled. It can be removed
                // only while the matrix integration is off, and even then only if the other checks
                // allow it.
                if (eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR) {
                    bSelectedVisible = false;
                    bSelectedEditable = false;
                    bSelectedRemovable &= !Matrix.isMatrixEnabled();
                    bSelectedControllable = false;
                }

                boolean userCanEditAp = ActiveUser.getUser().canEditAp(i);
                boolean userCanSeeAp = ActiveUser.getUser().canSeeAp(i);
                // The root can never be deleted, whatever the user's rights.
                if (xItem.isRoot()) {
                	bSelectedRemovable = false;
                }
                if (!userCanSeeAp) {
                    bSelectedVisible = false;
                }
                if (!userCanEditAp) {
                    bSelectedRemovable = false;
                    bSelectedEditable = false;
                    bSelectedControllable = false;
                }
            }

            addGroupButton.setEnabled(bCanAdd);
            delButton.setEnabled(selectionKind != SelectionKind.NOTHING && bSelectedRemovable);

            bUpDownEnabled &= ((xParent != null) && ActiveUser.getUser().canEditAp(xParent.getId()));
            upButton.setEnabled(bOneLevelSelection && bUpDownEnabled);
            downButton.setEnabled(bOneLevelSelection && bUpDownEnabled);
            collisionButton.setEnabled(Database.getDeviceLinkDataHolder().isAnyCollisionAvail());

            modeNormalButton.setEnabled(bConnected && bSelectedControllable);
            modeLockButton.setEnabled(bConnected && bSelectedControllable);
            modeUnlockButton.setEnabled(bConnected && bSelectedControllable);

            // The reboot button is refreshed only while it is on screen. When it is hidden, it
            // keeps its last state until the next call made while it shows.
            if (rebootControllerButton.isShowing()) updateRebootControllerButton();

            // The first selected item's link type drives all the type-specific enabling, tabs and
            // field visibility below, even when several devices of different types are selected.
            DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId());

            // This block runs after the mode buttons were enabled above and switches them off
            // again for these types. Moving it before the generic enabling would let these types
            // be switched into normal, lock or unlock mode.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB) || (eLinkType == DeviceLinkDataHolder.LinkType.SV) ) {
                modeNormalButton.setEnabled(false);
                modeLockButton.setEnabled(false);
                modeUnlockButton.setEnabled(false);
            }

            if (allowSinglePassAButton != null) {
                allowSinglePassAButton.setEnabled(bSelectedOneDev && bConnected && bSelectedControllable);
            }
            if (allowSinglePassBButton != null) {
                allowSinglePassBButton.setEnabled(bSelectedOneDev && bConnected && bSelectedControllable);
            }

            // The per-side single-pass buttons are first enabled from the rights, then cleared
            // here for these types. The order matters for the same reason as the mode buttons.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB) || (eLinkType == DeviceLinkDataHolder.LinkType.SV) ) {
                if (allowSinglePassAButton != null) {
                    allowSinglePassAButton.setEnabled(false);
                }
                if (allowSinglePassBButton != null) {
                    allowSinglePassBButton.setEnabled(false);
                }
            }

            // The undirected single-pass button is the opposite case: it is enabled only for these
            // three types, and then only from bSelectedControllable, with no connection check.
            if ( (allowSinglePassButton != null) &&
                 ((Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ||
                  (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.APERIOHUB) ||
                  (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SV)) ) {
                allowSinglePassButton.setEnabled(bSelectedControllable);
            } else if (allowSinglePassButton != null) {
                allowSinglePassButton.setEnabled(false);
            }

            // These visibilities are only a first pass. The link-type blocks further down may hide
            // the connection, control and read-only panels again, so those blocks must stay after
            // these lines.
            connectionPanel.setVisible(bSelectedOneDev && bConnected);
            paramPanel.setVisible(bConnected && bSelectedVisible);
            controlPanel.setVisible(bConnected && bSelectedVisible);
            readonlyParamPanel.setVisible(bSelectedOneOnline && bConnected && bSelectedVisible);

            if (selectionKind == SelectionKind.SINGLE_DEV) {
                qualLabel.setText(Common.getStr("DevTab.QualityPanel.Title") + " " + Common.getStr("DevTab.QualityPanel.QualWithSingle"));
            } else if (selectionKind != SelectionKind.NOTHING) {
                qualLabel.setText(Common.getStr("DevTab.QualityPanel.Title") + " " + Common.getStr("DevTab.QualityPanel.QualWithMultiply"));
            }
            updateQualityValue();
            updateStatusBar();

            nameValLabel.setVisible((selectionKind == SelectionKind.SINGLE_DEV) || (selectionKind == SelectionKind.SINGLE_GROUP));
            nameValField.setVisible((selectionKind == SelectionKind.SINGLE_DEV) || (selectionKind == SelectionKind.SINGLE_GROUP));

            biometricsHwTabA.updateControlsState(selectionKind,eLinkType);
            biometricsHwTabB.updateControlsState(selectionKind,eLinkType);

            // The biometrics tab is taken away for the listed types, and also when either side A
            // or side B has no integration enabled for this type. isBiometricsPaneAttached records
            // whether the tab is in the pane, so that add and remove each happen only once.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SOAA ) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ) || (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SV) || (eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.BASIP) || (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP)
                 || (eLinkType == DeviceLinkDataHolder.LinkType.ANVIZ) || (eLinkType == DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL)
                    || (!biometricsHwTabA.isAnyIntegrationEnabled(eLinkType) ||
                    !biometricsHwTabB.isAnyIntegrationEnabled(eLinkType)) ) {
                if (isBiometricsPaneAttached) {
                    paramPanelTabs.remove(paramPanelBiometricsTabs);
                    isBiometricsPaneAttached = false;
                }
            } else if (!isBiometricsPaneAttached) {
                paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Biometrics"),paramPanelBiometricsTabs);
                isBiometricsPaneAttached = true;
            }

            DebugTrace.trace("LinkType: "+eLinkType);

	        if ((eLinkType == DeviceLinkDataHolder.LinkType.BASIP) || (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP)) {
	            cntlMemoryButton.setEnabled(false);
	            cntlSettingsButton.setEnabled(false);
	        } else {
	            cntlMemoryButton.setEnabled(bSelectedEditable);
	            cntlSettingsButton.setEnabled(bSelectedEditable);
	        }

            // For these types the special-rules tab is removed. For all other types it is put back
            // at index 1. JTabbedPane moves a component that is already present rather than
            // duplicating it, so repeated calls keep a single tab. The title is set again because
            // the add call here gives the tab none.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SOAA ) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ) || (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SV) || (eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR) ) {
                if (paramPanelSpecTab != null) {
                    paramPanelTabs.remove(paramPanelSpecTab);
                }
                connectionPanel.setVisible(false);
                controlPanel.setVisible(false);
            } else {
                // Link type controls are shown again here because the SALTO block below hides
                // them. Without this, they would stay hidden after switching from a SALTO door to
                // another type.
                linkTypeLabel.setVisible(true);
                linkTypeSelector.setVisible(true);
                if (paramPanelSpecTab != null) {
                    paramPanelTabs.add(paramPanelSpecTab,1);
                    paramPanelTabs.setTitleAt(1,Common.getStr("HwTab.ParamPanel.SpecRules"));
                }
            }

            // The quality bar and its label are shown only for the FT link type. This overrides
            // nothing else, but updateQualityValue has already run above, for any type.
            if (eLinkType == DeviceLinkDataHolder.LinkType.FT) {
                qualLabel.setVisible(true);
                qualBar.setVisible(true);
            } else {
                qualLabel.setVisible(false);
                qualBar.setVisible(false);
            }

            // For both SALTO types the name is read-only and all link addressing fields are
            // hidden.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ) {
                nameValField.setEditable(false);
                linkTypeLabel.setVisible(false);
                linkTypeSelector.setVisible(false);
                channelLabel.setVisible(false);
                channelSelector.setVisible(false);
                ipLabel.setVisible(false);
                ipField.setVisible(false);
                portLabel.setVisible(false);
                portField.setVisible(false);
                apLabel.setVisible(false);
                apSelector.setVisible(false);
                busAddrLabel.setVisible(false);
                busAddrSelector.setVisible(false);
                doorIDField.setVisible(false);
                doorIDLabel.setVisible(false);
            }

            // These types have no mode control and never show the read-only parameters, even when
            // they are online.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SOAA ) || (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) || (eLinkType == DeviceLinkDataHolder.LinkType.BASIP) || (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP)
                    || (eLinkType == DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL) ) {
                modeNormalButton.setEnabled(false);
                modeLockButton.setEnabled(false);
                modeUnlockButton.setEnabled(false);
                readonlyParamPanel.setVisible(false);
            }

            // The NFC tab and the side-parameter tab are tracked through isAncestorOf, not through
            // a flag, so add and remove happen only when the current state differs.
            if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
                if (!paramPanelTabs.isAncestorOf(nfcTerminalParamPanel)) {
                    paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.NfcTerminal"),nfcTerminalParamPanel);
                }
            } else if (paramPanelTabs.isAncestorOf(nfcTerminalParamPanel)) {
                paramPanelTabs.remove(nfcTerminalParamPanel);
            }

            // The barcode tab requires a single device, the global MISC_MOXA_ENABLED above 0, and
            // one of the four listed link types.
            if ((selectionKind == SelectionKind.SINGLE_DEV) && (Globals.get().getInt("MISC_MOXA_ENABLED") > 0) &&
                    ( (eLinkType == DeviceLinkDataHolder.LinkType.FT) ||
                      (eLinkType == DeviceLinkDataHolder.LinkType.ETH) ||
                      (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE) |
                      (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL) )) {
                if (!isBarcodePaneAttached) {
                    paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Barcode"),paramPanelBarcode);
                    isBarcodePaneAttached = true;
                }
            } else {
                if (isBarcodePaneAttached) {
                    paramPanelTabs.remove(paramPanelBarcode);
                    isBarcodePaneAttached = false;
                }
            }

            // The side-parameter tab appears only when at least one side parameter is defined for
            // the DEVICE table.
            if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.DEVICE) > 0) {
                if (!paramPanelTabs.isAncestorOf(sideParamEditorPanel)) {
                    paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.SideParam"),sideParamEditorPanel);
                }
            } else {
                if (paramPanelTabs.isAncestorOf(sideParamEditorPanel)) {
                    paramPanelTabs.remove(sideParamEditorPanel);
                }
            }

            parentLabel.setVisible(true);
            parentField.setVisible(true);
            chaParentButton.setVisible(true);

            // Apply and discard follow isModified. When nothing is pending, the video channel and
            // FR sub-flags are reset as well, so a stale sub-flag cannot reach the next apply.
            applyButton.setEnabled(isModified);
            discardButton.setEnabled(isModified);

            if (!isModified) {
                isVideoChannelModified = false;
                isFrParamModified = false;
            }

            // Restore the previously selected tab if it is still present
            for (Component tab : paramPanelTabs.getComponents()) {
                if (tab == xSelectedComponent) {
                    paramPanelTabs.setSelectedComponent(xSelectedComponent);
                    break;
                }
            }

            boolean showFrChecksA, showThermalCheckA, showFrChecksB, showThermalCheckB;
            showFrChecksA = showThermalCheckA = showFrChecksB = showThermalCheckB = false;

            // FR checkboxes are considered only when the global FACE_TVA_ON is above 0. Inside
            // this branch the selected CCTV server of both editors is used without a null check,
            // so each editor must have a server selected whenever this global is set.
            if (Globals.get().getInt("FACE_TVA_ON") > 0) {

                if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    // For Macroscop, FR is shown if any Macroscop server in the table has PARAM1
                    // '1', not only the selected one. If the query fails, the flag stays false,
                    // and the pooled connection is returned in finally in every case.
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                            "SELECT COUNT(*) AS HAVE_MACROSCOP_FR FROM CCTVSERVERS WHERE " +
                                "TYPE='MACROSCOP' AND PARAM1='1'");
                        if(r.next()) {
                            showFrChecksA = r.getInt("HAVE_MACROSCOP_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {

                    // For Trassir, the same rule applies with PARAM2 '3.x' on any Trassir server.
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                            "SELECT COUNT(*) AS HAVE_TRASSIR_FR FROM CCTVSERVERS WHERE " +
                                    "TYPE='TRASSIR' AND PARAM2='3.x'");
                        if(r.next()) {
                            showFrChecksA = r.getInt("HAVE_TRASSIR_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    showFrChecksA = true;
                }

                // Side B repeats the side A rules with the B editor and flags. Changes to one side
                // should be made to the other as well.
                if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                            "SELECT COUNT(*) AS HAVE_MACROSCOP_FR FROM CCTVSERVERS WHERE " +
                                "TYPE='MACROSCOP' AND PARAM1='1'");
                        if(r.next()) {
                            showFrChecksB = r.getInt("HAVE_MACROSCOP_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                                "SELECT COUNT(*) AS HAVE_TRASSIR_FR FROM CCTVSERVERS WHERE " +
                                        "TYPE='TRASSIR' AND PARAM2='3.x'");
                        if(r.next()) {
                            showFrChecksB = r.getInt("HAVE_TRASSIR_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    showFrChecksB = true;
                }
            }

            // The thermal controls depend only on the server being HIK_THERMAL, not on
            // FACE_TVA_ON. Here a missing server is simply treated as no thermal support.
            if (videoChannelEditorA.getSelectedCctvServer() != null &&
                    videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                showThermalCheckA = true;
            }

            if (videoChannelEditorB.getSelectedCctvServer() != null &&
                    videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                showThermalCheckB = true;
            }

            // The editor is shrunk to make room, and the two checkboxes sit 20 px apart just below
            // it. For example, an editor 60 high puts the checks at y 75 and 95; an editor 125
            // high puts them at y 135 and 155.
            if (showFrChecksA) {
                if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(10, 75, 465, 20);
                    frIdentificationACheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(10, 75, 465, 20);
                    frIdentificationACheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    videoChannelEditorA.setSize(465, 125);
                    frVerificationACheck.setBounds(15, 135, 465, 20);
                    frIdentificationACheck.setBounds(15, 155, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(15, 70, 465, 20);
                    frIdentificationACheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(15, 70, 465, 20);
                    frIdentificationACheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(10, 75, 465, 20);
                    frIdentificationACheck.setBounds(10, 95, 465, 20);
                } else {
                    // This list must cover exactly the server types that set showFrChecksA to true
                    // above. A type added there but not here throws.
                    throw new IllegalStateException();
                }
                paramPanelCctvTabA.add(frVerificationACheck);
                paramPanelCctvTabA.add(frIdentificationACheck);
            } else {
                paramPanelCctvTabA.remove(frVerificationACheck);
                paramPanelCctvTabA.remove(frIdentificationACheck);
                // Without FR checks, the editor takes the full 400 px height.
                videoChannelEditorA.setSize(465, 400);
            }

            if (showThermalCheckA) {
                paramPanelCctvTabA.add(thermalMonACheck);
                paramPanelCctvTabA.add(thermalMonAWarnLbl);
                paramPanelCctvTabA.add(thermalMonAAlertLbl);
                paramPanelCctvTabA.add(thermalMonAWarnThresholdTF);
                paramPanelCctvTabA.add(thermalMonAAlertThresholdTF);
                // The thermal checkbox goes to y 115 when the FR checks occupy 75 to 115, and to y
                // 75 otherwise. That fixed 115 sits below the HIK_THERMAL FR layout only.
                thermalMonACheck.setBounds(10, showFrChecksA ? 115 : 75, 465, 20);
                // Offsets are read back from the bounds just set. For example, a check at (10, 75)
                // of height 20 gives x 30 and y 105; the warn field starts at 30 + 200 + 10 = 240;
                // the alert row is at 105 + 15 + 10 = 130.
                int x = thermalMonACheck.getLocation().x+20;
                int y = thermalMonACheck.getLocation().y + thermalMonACheck.getHeight() + 10;
                thermalMonAWarnLbl.setBounds(x, y, 200, 15);
                thermalMonAWarnThresholdTF.setBounds(x+thermalMonAWarnLbl.getWidth() + 10, y, 70, 15);
                y += thermalMonAWarnThresholdTF.getHeight() + 10;
                thermalMonAAlertLbl.setBounds(x, y, 200, 15);
                thermalMonAAlertThresholdTF.setBounds(x+thermalMonAAlertLbl.getWidth() + 10, y, 70, 15);

                // This height replaces whatever size the FR branch gave the editor.
                videoChannelEditorA.setSize(465, 60);

                // The threshold labels and fields show only while monitoring is ticked. This is
                // set here from the current checkbox state, so it must be rerun after the checkbox
                // changes.
                boolean isSelected = thermalMonACheck.isSelected();
                thermalMonAWarnLbl.setVisible(isSelected);
                thermalMonAAlertLbl.setVisible(isSelected);
                thermalMonAWarnThresholdTF.setVisible(isSelected);
                thermalMonAAlertThresholdTF.setVisible(isSelected);
            } else {
                paramPanelCctvTabA.remove(thermalMonACheck);
                paramPanelCctvTabA.remove(thermalMonAWarnLbl);
                paramPanelCctvTabA.remove(thermalMonAAlertLbl);
                paramPanelCctvTabA.remove(thermalMonAWarnThresholdTF);
                paramPanelCctvTabA.remove(thermalMonAAlertThresholdTF);
            }

            if (showFrChecksB) {
                if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(10, 75, 465, 20);
                    frIdentificationBCheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(10, 75, 465, 20);
                    frIdentificationBCheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    videoChannelEditorB.setSize(465, 125);
                    frVerificationBCheck.setBounds(15, 135, 465, 20);
                    frIdentificationBCheck.setBounds(15, 155, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(15, 70, 465, 20);
                    frIdentificationBCheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(15, 70, 465, 20);
                    frIdentificationBCheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(10, 75, 465, 20);
                    frIdentificationBCheck.setBounds(10, 95, 465, 20);
                } else {
                    throw new IllegalStateException();
                }
                paramPanelCctvTabB.add(frVerificationBCheck);
                paramPanelCctvTabB.add(frIdentificationBCheck);
            } else {
                paramPanelCctvTabB.remove(frVerificationBCheck);
                paramPanelCctvTabB.remove(frIdentificationBCheck);
                videoChannelEditorB.setSize(465, 400);
            }

            if (showThermalCheckB) {
                paramPanelCctvTabB.add(thermalMonBCheck);
                paramPanelCctvTabB.add(thermalMonBWarnLbl);
                paramPanelCctvTabB.add(thermalMonBAlertLbl);
                paramPanelCctvTabB.add(thermalMonBWarnThresholdTF);
                paramPanelCctvTabB.add(thermalMonBAlertThresholdTF);
                // Same placement as side A: y 115 with FR checks, 75 without.
                thermalMonBCheck.setBounds(10, showFrChecksB ? 115 : 75, 465, 20);
                int x = thermalMonBCheck.getLocation().x+20;
                int y = thermalMonBCheck.getLocation().y + thermalMonBCheck.getHeight() + 10;
                thermalMonBWarnLbl.setBounds(x, y, 200, 15);
                thermalMonBWarnThresholdTF.setBounds(x+thermalMonBWarnLbl.getWidth() + 10, y, 70, 15);
                y += thermalMonBWarnThresholdTF.getHeight() + 10;
                thermalMonBAlertLbl.setBounds(x, y, 200, 15);
                thermalMonBAlertThresholdTF.setBounds(x+thermalMonBAlertLbl.getWidth() + 10, y, 70, 15);

                videoChannelEditorB.setSize(465, 60);

                boolean isSelected = thermalMonBCheck.isSelected();
                thermalMonBWarnLbl.setVisible(isSelected);
                thermalMonBAlertLbl.setVisible(isSelected);
                thermalMonBWarnThresholdTF.setVisible(isSelected);
                thermalMonBAlertThresholdTF.setVisible(isSelected);
            } else {
                paramPanelCctvTabB.remove(thermalMonBCheck);
                paramPanelCctvTabB.remove(thermalMonBWarnLbl);
                paramPanelCctvTabB.remove(thermalMonBAlertLbl);
                paramPanelCctvTabB.remove(thermalMonBWarnThresholdTF);
                paramPanelCctvTabB.remove(thermalMonBAlertThresholdTF);
            }

            paramPanelAccessTab.setAccessPolicyVisible(selectionKind != SelectionKind.NOTHING);
            updateAlarmTabVisiblity();
            updateInfoTabVisibility();
            // A final copy is needed for the lambda. Every component under the tabs follows the
            // edit right, except tabbed panes, which stay enabled so the user can still switch
            // tabs while the fields are read-only.
            final boolean bSelectedEditableFinal = bSelectedEditable;
            Common.traverseComponents(paramPanelTabs,component -> component.setEnabled((component instanceof JTabbedPane) || bSelectedEditableFinal));
            paramPanelAccessTab.updateAccessButtonState();
        } else {
            addButton.setEnabled(false);
            addGroupButton.setEnabled(false);
            delButton.setEnabled(false);
            upButton.setEnabled(false);
            downButton.setEnabled(false);
            // Collision availability does not depend on the selection, so this button keeps its
            // state even with nothing selected.
            collisionButton.setEnabled(Database.getDeviceLinkDataHolder().isAnyCollisionAvail());
            modeNormalButton.setEnabled(false);
            modeLockButton.setEnabled(false);
            modeUnlockButton.setEnabled(false);
            // With no selection, the reboot button is disabled directly, whether or not it is
            // showing.
            rebootControllerButton.setEnabled(false);
            if (allowSinglePassAButton != null) {
                allowSinglePassAButton.setEnabled(false);
            }
            if (allowSinglePassBButton != null) {
                allowSinglePassBButton.setEnabled(false);
            }
            connectionPanel.setVisible(false);
            paramPanel.setVisible(false);
            controlPanel.setVisible(false);
            readonlyParamPanel.setVisible(false);
        }
    }


}
