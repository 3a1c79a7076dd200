package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.Integration.BiosmartPalmJet.BiosmartPalmJetEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.PalmJetServerSender;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model.VideoChannelsManagerHikCentral;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SystemLogRepo;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hw.DeviceLinkDataHolder.LinkType;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwDataItemAction;
import com.zennenia.tc.hw.HwSetTools;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPanel;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPresenter;
import com.zennenia.tc.hwtab.biometric.BiometricsHwPanelContainer;
import com.zennenia.tc.hwtab.confedit.ConfEdit;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.time.SpnxTimezoneCombo;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.unit1.ui.MainOperationDialog;
import com.zennenia.tc.users.ActiveUser;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class HwTabV2 extends MainWindowTab {
	public enum SelectionKind {
		NOTHING,
		SINGLE_GROUP,
		SINGLE_DEV,
		MULT_GROUPS,
		MULT_DEVS,
		OTHER
	}

	private class Channel {
		public int id;

		public Channel(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			// The id -1 marks the empty choice and is shown as blank text.
			if(id==-1)
				return "";
			return Integer.toString(id);
		}
	}

	/**
	 * Visits tree items and sorts their ids into device ids and group ids; sets drop duplicates
	 * when the same item is visited twice.
	 */
	public static class CollectIdAction implements HwDataItemAction {
		public Set<Integer> devIds = new HashSet<>();
		public Set<Integer> groupIds = new HashSet<>();

		@Override
		public void doAction(HwDataItem item) {
			if (item.isDevice()) devIds.add(item.getId());
			else groupIds.add(item.getId());
		}
	}

	private HwTree hwTree;
	private HwDataItem[] currentItems = null;
	private SelectionKind selectionKind = SelectionKind.NOTHING;

	private LinkTypeSelector linkTypeSelector;
	private JLabel modelLabel;
	private FilterableComboBox modelSelector;
	private JLabel channelLabel;
	private FilterableComboBox channelSelector;
	private JLabel ipLabel;
	private IpV4TextField ipField;
	private JLabel portLabel;
	private NumberTextField portField;
	private JLabel snLabel;
	private JTextField snField;
	private JLabel apLabel;
	private FilterableComboBox apSelector;
	private JLabel doorIDLabel;
	private JTextField doorIDField;
	private JLabel busAddrLabel;
	private FilterableComboBox busAddrSelector;
	private JLabel timeZoneLabel;
	private SpnxTimezoneCombo timezoneCombo;
	private JLabel soaaLockIdLabel;
	private JTextField soaaLockIdField;
	private JLabel nfcTerminalTypeLabel;
	private FilterableComboBox nfcTerminalTypeCombo;
	private JLabel nfcTerminalIdLabel;
	private JTextField nfcTerminalIdField;
	private JLabel basIpLoginLabel;
	private JTextField basIpLoginField;
	private JLabel basIpPasswordLabel;
	private JPasswordField basIpPasswordField;

	private ToolButton systemLogButton;

	boolean isModified = false;

	private JTabbedPane paramPanelTabs;
	private final AlarmLineTabPanel alarmLineTabPanel;
	private final AlarmLineTabPresenter alarmLineTabPresenter;
	private boolean isFrParamModified;
	private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
	private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();

	protected HwDataHolder hwDataHolder = null;

	private JLabel trueIpPasswordLabel;
	private JPasswordField trueIpPasswordField;
	private HelpButton trueIpPasswordHelpButton;

	private JLabel trueIpSideLabel;
	private FilterableComboBox trueIpSideComboBox;
	private HelpButton trueIpSideHelpButton;

	private final JLabel bewardServerLabel;
	private final FilterableComboBox bewardServersComboBox;
	private final JLabel bewardPassSideLabel;
	private final FilterableComboBox bewardPassSideComboBox;
	private boolean isVideoChannelModified;

	/**
	 * Writes the panel values to the database for the current selection, then notifies the server
	 * and refreshes the derived link data. Returns without action when nothing is selected.
	 */
	private void panelToDb(boolean bModificationAffectsServer) throws SQLException {
		if (currentItems == null || currentItems.length < 1) return;
		if (selectionKind == SelectionKind.NOTHING) return;
		// The check runs against the first selected item only, even when several are selected; if
		// it fails, nothing is written.
		if (!checkBeforeSave(currentItems[0].getId())) {
			return;
		}

		HashSet<Integer> xModDevs = new HashSet<>();

		if (selectionKind == SelectionKind.SINGLE_DEV) {
			int iDev = currentItems[0].getId();
			panelToDbImpl(iDev, false, xModDevs);
		} else if (selectionKind == SelectionKind.MULT_DEVS) {
			// Non-device items in a device selection are ignored; the second argument marks the
			// write as part of a multi-device update.
			for (HwDataItem xItem : currentItems) if (xItem.isDevice()) panelToDbImpl(xItem.getId(), true, xModDevs);
		} else if (selectionKind == SelectionKind.SINGLE_GROUP || selectionKind == SelectionKind.MULT_GROUPS || selectionKind == SelectionKind.OTHER) {

			// Group-level parameters are stored only for a single selected group; with several
			// groups or a mixed selection, only the devices inside them are written.
			if (selectionKind == SelectionKind.SINGLE_GROUP)
				groupToDbImpl(currentItems[0].getId());

			// Modify devices params
			HashSet<Integer> xDevList = new HashSet<>();
			for (HwDataItem xItem : currentItems) {
				CollectIdAction action = new CollectIdAction();
				hwDataHolder.doActionForItem(xItem, action);
				xDevList.addAll(action.devIds);
			}
			// A device may be reached both directly and through its parent group, so parents are
			// dropped from the set before writing; the set already removes duplicate ids.
			HwSetTools.removeAllParents(xDevList);

			for (Integer iDev : xDevList) {
				// Devices the active user may not edit are skipped silently, so a group save can
				// write only part of the group.
				if (!ActiveUser.getUser().canEditAp(iDev)) continue;
				panelToDbImpl(iDev, true, xModDevs);
			}
		}
		// The alarm line tab is saved only while it is shown in the parameter tabs.
		if (paramPanelTabs.isAncestorOf(alarmLineTabPanel)) {
			alarmLineTabPresenter.save();
			MainWindow.get().notifyNeedWriteDb();
		}
		// The server is told only when at least one device was written, the server is connected,
		// and the caller says the change affects it; a failure to send is logged and the save
		// still completes.
		if (Server.get().isConnected() && xModDevs.size() > 0 && bModificationAffectsServer) {
			try {
				Message xMessage = new Message();
				xMessage.putAsyncHeader(69);
				Server.get().sendAsync(xMessage);
			} catch (Exception xE) {
				Common.logException(xE);
			}
		}

		// Unlike the device notification above, this message is sent without checking the
		// connection first; any exception is logged.
		if (isVideoChannelModified) {
			try {
				Message message = new Message();
				message.putAsyncHeader(178);
				Server.get().sendAsync(message);
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
		if (isFrParamModified) {
			PhotoTools.checkFaceDataOnServer();
		}

		// The link data is reloaded after saving so that collision checks and control states use
		// the new values.
		Database.getDeviceLinkDataHolder().updateFromDb();
		updateControlsState();
	}

	@Override
	public boolean isTabDataModified() {
		return isModified;
	}

	@Override
	public void discardChanges() {
		onDiscardClick();
	}

	/**
	 * An id below 1, including -1 for the empty entry, is saved as channel 1.
	 */
	private int getSelectedChannelId() {
		Channel channel = (Channel) channelSelector.getSelectedItem();
		int channelId = channel.id;
		if (channelId < 1) channelId = 1;
		return channelId;
	}

	/**
	 * Shows only the fields that apply to the selected link type. With no link type selected,
	 * every type-specific field is hidden and the labels keep their default text.
	 */
	private void updateLinkFielsVisibility() {
		LinkType eLinkType = linkTypeSelector.getSelectedItem();

		channelLabel.setVisible(eLinkType == LinkType.FT);
		channelSelector.setVisible(eLinkType == LinkType.FT);

		ipLabel.setVisible(eLinkType == LinkType.ETH || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.BASIP || eLinkType == LinkType.TRUEIP);
		ipField.setVisible(eLinkType == LinkType.ETH || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.BASIP || eLinkType == LinkType.TRUEIP);

		portLabel.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.TRUEIP);
		portField.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.TRUEIP);

		modelLabel.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);
		modelSelector.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);

		snLabel.setVisible(eLinkType == LinkType.ETHACTIVE_SERIAL);
		snField.setVisible(eLinkType == LinkType.ETHACTIVE_SERIAL);

		apLabel.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);
		apSelector.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);

		busAddrLabel.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETH);
		busAddrSelector.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETH);

		timeZoneLabel.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL || eLinkType == LinkType.ANVIZ);
		timezoneCombo.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL || eLinkType == LinkType.ANVIZ);

		doorIDField.setVisible(eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV);
		doorIDLabel.setVisible(eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV);

		// Labels are reset to their defaults first, so text set for an earlier link type does not
		// carry over to the new one.
		ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Eth.Ip"));
		portLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Port"));

		if (eLinkType != null) {
			switch (eLinkType) {
				case ETHACTIVE:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Ip"));
					break;
				case APERIOHUB:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.AperioHub.Ip"));
					break;
				case SV:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.SV.Ip"));
					portLabel.setText(Common.getStr("Common.port") + ":");
					break;
				case ANVIZ:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Anviz.Ip"));
					portLabel.setText(Common.getStr("Common.port") + ":");
					break;
				case BASIP:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.BasIp.Ip"));
					break;
				case TRUEIP:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Ip"));
					portLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.WebPort"));
					break;
				default:
					break;
			}
		}

		soaaLockIdLabel.setVisible(eLinkType == LinkType.SOAA);
		soaaLockIdField.setVisible(eLinkType == LinkType.SOAA);

		nfcTerminalTypeLabel.setVisible(eLinkType == LinkType.NFC_TERMINAL);
		nfcTerminalTypeCombo.setVisible(eLinkType == LinkType.NFC_TERMINAL);
		nfcTerminalIdLabel.setVisible(eLinkType == LinkType.NFC_TERMINAL);
		nfcTerminalIdField.setVisible(eLinkType == LinkType.NFC_TERMINAL);

		basIpLoginLabel.setVisible(eLinkType == LinkType.BASIP);
		basIpLoginField.setVisible(eLinkType == LinkType.BASIP);
		basIpPasswordLabel.setVisible(eLinkType == LinkType.BASIP);
		basIpPasswordField.setVisible(eLinkType == LinkType.BASIP);
		trueIpPasswordLabel.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpPasswordField.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpPasswordHelpButton.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpSideLabel.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpSideComboBox.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpSideHelpButton.setVisible(eLinkType == LinkType.TRUEIP);

		var isBeward = eLinkType == LinkType.BEWARD_TERMINAL;
		bewardServerLabel.setVisible(isBeward);
		bewardServersComboBox.setVisible(isBeward);
		bewardPassSideLabel.setVisible(isBeward);
		bewardPassSideComboBox.setVisible(isBeward);
	}

	private void updateIpFieldBorder() {
		boolean ipOk = EthTools.checkIp(ipField.getText(), false);
		// An invalid address gets the error outline; null removes it again.
		ipField.putClientProperty("JComponent.outline", ipOk ? null : "error");
	}

	/**
	 * Collects every device under the selection, drops parents, and starts the format operation.
	 * Nothing happens when the server is disconnected, and demo builds show a notice instead.
	 */
	private void onCntlMemClick() {

		if (selectionKind == SelectionKind.NOTHING) return;
		if (currentItems == null || currentItems.length < 1) return;

		HashSet<Integer> xDevList = new HashSet<>();
		for (HwDataItem xItem : currentItems) {
			CollectIdAction action = new CollectIdAction();
			hwDataHolder.doActionForItem(xItem, action);
			xDevList.addAll(action.devIds);
		}
		HwSetTools.removeAllParents(xDevList);

		int[] devices = new int[xDevList.size()];
		Iterator<Integer> it = xDevList.iterator();
		for (int i = 0; i < devices.length; i++)
			devices[i] = it.next();

		// Unlike the settings action, this returns without showing any error when there is no
		// connection.
		if (!Server.get().isConnected()) {
			return;
		}

		if (ModuleManager.get().isDemo()) {
			Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
			return;
		}

		MainOperationDialog.executeFormat(MainWindow.get(), devices);
	}

	/**
	 * Opens configuration editing for all devices under the selection. Connection and demo checks
	 * run before the selection is read.
	 */
	private void onCntlSettingsClick() {
		if (Server.get().showErrorIfNotConnected()) return;

		if (ModuleManager.get().isDemo()) {
			Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
			return;
		}

		if (selectionKind == SelectionKind.NOTHING) return;
		if (currentItems == null || currentItems.length < 1) return;

		HashSet<Integer> xDevList = new HashSet<>();
		for (HwDataItem xItem : currentItems) {
			CollectIdAction action = new CollectIdAction();
			hwDataHolder.doActionForItem(xItem, action);
			xDevList.addAll(action.devIds);
		}
		HwSetTools.removeAllParents(xDevList);
		ConfEdit.execute(MainWindow.get(), xDevList);
		refreshPanel();
	}

	/**
	 * If no collisions remain after reloading, the panel is refreshed instead of showing a dialog.
	 */
	private void onCollisionClick() {
		Database.getDeviceLinkDataHolder().updateFromDb();
		if (Database.getDeviceLinkDataHolder().isAnyCollisionAvail()) {
			String sText = Database.getDeviceLinkDataHolder().getCollisionsText();
			InfoTextDialog.execute(MainWindow.get(), Common.getStr("DevTab.showCollisions.Title"), sText);
		} else refreshPanel();
	}

	private void refreshPanel() {
		if (BiosmartPalmJetEditor.isLicenceOk() && Globals.get().getInt("READERS_PALMJET_ENABLED") == 1) {
			PalmJetServerSender.getInstance().resetRequestStatus();
			PalmJetServerSender.getInstance().getDevicesFromServer();
		}

		// The selection and expanded rows are captured before the rebuild and restored after it,
		// so the user keeps their place in the tree.
		HwDataItem[] selected = currentItems;
		HashSet<Integer> expended = hwTree.getExpandedRows();
		refreshImpl();
		updateControlsState();
		hwTree.setExpandRows(expended);
		hwTree.setSelectionMultiply(selected);

		systemLogButton.setVisible(RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).haveLogs());

		biometricsHwTabA.refresh();
		biometricsHwTabB.refresh();

		if (CCTVServersManager.get().isServerTypeActivated(CCTVServer.CCTVServerType.HIK_CENTRAL)) {
			VideoChannelsManagerHikCentral.getInstance().resetRequestStatus();
			VideoChannelsManagerHikCentral.getInstance().requestUpdate();
		}
	}
}
