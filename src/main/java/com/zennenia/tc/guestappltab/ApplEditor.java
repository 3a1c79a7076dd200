package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.Person;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.dialogs.TextInputDialog;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestappl.GuestApplRoutines;
import com.zennenia.tc.guestappl.GuestApplVarDataSource;
import com.zennenia.tc.guestmngtab.qrcode.ApplProcessProgressDialog;
import com.zennenia.tc.personal.FiredPersonalDataHolder;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.rules.RulesDialogEx;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ApplEditor extends JPanel implements Notifier.Callback {
	private enum NotificationType {
		CURRENT_STAGE,
		NEXT_STAGE,
		PREVIOUS_STAGE,
		APPLICATION_APPROVED,
		APPLICATION_DECLINED
	}
	
	private class RolesDataModel extends AbstractTableModel {
		public RolesDataModel() {}

		@Override
		public int getRowCount() {
			if (data == null || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
				return 0;

			GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
			if (route == null)
				return 0;

			GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder()
					.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
			if (routeStage == null)
				return 0;
			else
				return routeStage.rolesList.size();
		}
		
		@Override
		public int getColumnCount() {
			// Only columns 1 and 2 return data; the two columns in RolesColumnModel use model
			// indexes 1 and 2, so the other indexes are never shown.
			return 100;
		}
		
		@Override
		public String getColumnName(int iColumn) {
			return "";
		}
		
		@Override
		public Object getValueAt(int iRow, int iColumn)	{
			if (data == null || data.getId() <= 0 || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
				return null;
			
			GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
			if (route == null)
				return null;

			GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder()
					.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
			if (routeStage == null)
				return null;

			switch (iColumn) {
			case 1:
				if (routeStage.rolesList.size() > iRow)
					return routeStage.rolesList.get(iRow);
				else {
					Common.log("ApplEditor, out of bounds error.");
					return null;
				}
			case 2:
				if (routeStage.rolesList.size() <= iRow) {
					Common.log("ApplEditor, out of bounds error.");
					return null;
				}

				// Role status is read from the latest relevant action log line: comments, rule
				// edits and badge issues are skipped, and a BACK_STAGE line for any role counts,
				// so moving back resets every role on the stage to WAIT.
				SqlConnection xSqlConnection = SqlPool.alloc();
				try {
					StringBuilder xSB = new StringBuilder();
					xSB
					.append("SELECT ACTION FROM GSTAPPL_ACTION_LOG WHERE ACTION<>'")
					.append(GuestApplLogger.Action.COMMENT.name())
					.append("' AND ACTION<>'")
					.append(GuestApplLogger.Action.RULES.name())
					.append("' AND ACTION<>'")
					.append(GuestApplLogger.Action.GUEST_BADGE_ISSUE.name())
					.append("' AND APPL_ID=")
					.append(data.getId())
					.append(" AND STAGE_ID=")
					.append(data.getRouteStageID())
					.append(" AND (ROLE_ID=")
					.append(routeStage.rolesList.get(iRow).id)
					.append(" OR ROLE_ID=")
					.append(0)
					.append(" OR ACTION='")
					.append(GuestApplLogger.Action.BACK_STAGE.name())
					.append("') ORDER BY TIME DESC,ID DESC LIMIT 1");
					
					ResultSet xSqlRes = xSqlConnection.query(xSB.toString());
					// With no matching log line the role has not acted yet, so it is shown as
					// waiting.
					if (!xSqlRes.next())
						return GuestApplDataHolder.RoleStatus.WAIT;

					// An ACTION value not in the enum is logged and treated as WAIT rather than
					// failing the cell.
					GuestApplLogger.Action eAction = null;
					try {
						eAction = GuestApplLogger.Action.valueOf(xSqlRes.getString("ACTION"));
					}
					catch (IllegalArgumentException xIAE) {
						Common.logException(xIAE);
					}

					// Only ROLE_AGREED counts as agreed; any later stage-level action such as
					// BACK_STAGE shows as WAIT.
					return (GuestApplLogger.Action.ROLE_AGREED.equals(eAction) ?
							GuestApplDataHolder.RoleStatus.AGREED : GuestApplDataHolder.RoleStatus.WAIT);
				} catch (SQLException | IllegalArgumentException xE) {
					Common.logException(xE);
					return null;
				} finally {
					// The pooled connection goes back to the pool on every path, including the
					// early WAIT return.
					SqlPool.release(xSqlConnection);
				}
			}
			
			return null;
		}
	}
	
	private class RolesColumnModel extends DefaultTableColumnModel {
		public RolesColumnModel() {
			TableColumn xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(),
					new DefaultCellEditor(new TextFieldWithContextMenu()));
			xColumn.setHeaderValue(Common.getStr("ApplEditTab.Role"));
			// Preferred widths 2000 and 1000 set a 2:1 ratio between the role and status columns
			// when the table resizes them to fit.
			xColumn.setPreferredWidth(2000);
			xColumn.setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int iRow, int iColumn) {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, iRow, iColumn);
					
					JLabel lc = (JLabel)c;
					if (lc != null) {
						if (data == null || data.getId() <= 0 || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
							return lc;

						GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
						if (route == null)
							return lc;

						GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder()
								.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
						if (routeStage == null)
							return lc;

						// Returning null here gives JTable no component for the cell; this only
						// happens when the stage's role list shrank since the row count was taken.
						if (routeStage.rolesList.size() <= iRow) {
							Common.log("ApplEditor, out of bounds error.");
							return null;
						}
						
						// Tooltip lists the employees assigned to the role
						if (routeStage.rolesList.get(iRow).roleType.equals(GuestApplDataHolder.RoleType.ID_SET)) {
							StringBuilder xSB = new StringBuilder();
							for (int iFromRoleEmpID : routeStage.rolesList.get(iRow).empsList) {
								PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(iFromRoleEmpID);
								if (xPDI != null) {
									if (!xSB.toString().isEmpty())
										xSB.append(", ");
									xSB.append(xPDI.name);
								}
							}
							
							if (!xSB.toString().isEmpty())
								lc.setToolTipText(xSB.toString());
						}
					}
					
					return lc;
				}
			});
			
			addColumn(xColumn);

			xColumn = new TableColumn(2, 200, new DefaultTableCellRenderer(),
					new DefaultCellEditor(new TextFieldWithContextMenu()));
			xColumn.setHeaderValue(Common.getStr("ApplEditTab.Role.Status"));
			xColumn.setPreferredWidth(1000);
			addColumn(xColumn);
		}
	}
	
	private GuestApplOverviewData data = null;
	private JPanel routePanel;
	private JLabel routeNameTitleLabel;
	private JLabel routeNameLabel;
	private JLabel routeStageNameTitleLabel;
	private JLabel routeStageNameLabel;
	private GuestApplDataHolder.Route route = null;
	private GuestApplDataHolder.RouteStage routeStage = null;
	private JPanel rolesTablePanel;
	
	private AccessRuleRepo accessRuleRepo = new AccessRuleRepo();
	
	private RolesDataModel rolesDataModel;
	private RolesColumnModel rolesColumnModel;
	private JTable rolesTable;
	private JButton acceptForRolesButton;
	private JButton backToCreatorButton;
	private JButton backToStageButton;
	private JButton rulesButton;
	private boolean isRuleEditEnable = false;
	private JButton commentButton;
	private boolean isEditable;
	private ActionListener actionListener;
	private JPanel historyPanel;
	private JList<String> historyList = null;
	private final DefaultListModel<String> historyListModel = new DefaultListModel<String>();
	private boolean isHistoryListModelUpdating = false;
	
	/**
	 * Builds two server requests with header 277: one to the application owner with a
	 * stage-specific text, and one to the remaining notified users with a role text. The active
	 * user is never notified of their own action.
	 */
	private void sendEmpNotify(GuestApplOverviewData xData, GuestApplDataHolder.Route xRoute,
			GuestApplDataHolder.RouteStage xRouteStage, NotificationType notificationType) {
		boolean needToNotifyCreatorAsRole = false;
		HashSet<Integer> usersIDs = new HashSet<Integer>();
		if (notificationType == NotificationType.APPLICATION_DECLINED ||
			notificationType == NotificationType.APPLICATION_APPROVED) {
			// Approval and decline go only to the owner, and only when someone other than the
			// owner acted.
			if (xData.getOwnerId() != ActiveUser.getId())
				usersIDs.add(xData.getOwnerId());
		} else {
			if (xRouteStage.isNotifyRoles) {
				usersIDs = GuestApplRoutines.getNotifyUsersIdByRouteStage(xData.getId(), xRouteStage, xData.getOwnerId());
				// Remembers whether the owner is also a role member on this stage, so that after
				// the owner-specific message the owner still gets the role message.
				needToNotifyCreatorAsRole =
						usersIDs.contains(xData.getOwnerId()) && xData.getOwnerId() != ActiveUser.getId();
			}
			
			if (xRouteStage.isNotifyCreator && xData.getOwnerId() != ActiveUser.getId())
				usersIDs.add(xData.getOwnerId());
		}
		
		// Removed after all additions so the active user is excluded whichever branch added them.
		usersIDs.remove(ActiveUser.getId());
		if (usersIDs.isEmpty())
			return;
		
		try {
			// The owner message is sent only when the owner is still in the set, so it is skipped
			// when the owner is the active user.
			if ((notificationType == NotificationType.APPLICATION_DECLINED ||
					notificationType == NotificationType.APPLICATION_APPROVED ||
					xRouteStage.isNotifyCreator)
					&& usersIDs.contains(xData.getOwnerId())) {
				StringBuilder xAgreedRolesSB = new StringBuilder();
				StringBuilder xNotAgreedRolesSB = new StringBuilder();
				// Agreed and pending role lists are filled only for CURRENT_STAGE and NEXT_STAGE,
				// the two texts that show them; the other texts get empty strings.
				if (notificationType == NotificationType.CURRENT_STAGE ||
					notificationType == NotificationType.NEXT_STAGE) {
					for (GuestApplDataHolder.Role role : xRouteStage.rolesList) {
						if (GuestApplRoutines.isRoleNotAgreedYet(xData.getId(), xRouteStage.id, role)) {
							if (!xNotAgreedRolesSB.toString().isEmpty())
								xNotAgreedRolesSB.append(", ");
							xNotAgreedRolesSB.append("\"").append(role.name).append("\"");
						} else {
							if (!xAgreedRolesSB.toString().isEmpty())
								xAgreedRolesSB.append(", ");
							xAgreedRolesSB.append("\"").append(role.name).append("\"");
						}
					}
				}

				Message xServerMessage = new Message();
				xServerMessage.putRequestHeader(ServerProtocol.GATE_NOTIFY_REQUEST);
				
				switch (notificationType) {
				case CURRENT_STAGE:
					xServerMessage.putStr(Common.getStr("Appl.Notify.Owner.CurrentStage",
							data.getNumber(),
							xRouteStage.name,
							xAgreedRolesSB.toString(),
							xNotAgreedRolesSB.toString()));
					break;
				case NEXT_STAGE:
					xServerMessage.putStr(Common.getStr("Appl.Notify.Owner.NextStage",
							data.getNumber(),
							xRouteStage.name,
							xNotAgreedRolesSB.toString()));
					break;
				case PREVIOUS_STAGE:
					xServerMessage.putStr(Common.getStr("Appl.Notify.Owner.PreviousStage",
							data.getNumber(),
							xRouteStage.name));
					break;
				case APPLICATION_APPROVED:
					xServerMessage.putStr(Common.getStr("Appl.Notify.Owner.Approved",
							data.getNumber()));
					break;
				case APPLICATION_DECLINED:
					xServerMessage.putStr(Common.getStr("Appl.Notify.Owner.Declined",
							data.getNumber()));
					break;
				}
				
				// Recipient count of 1 followed by the owner's id; this order of count then ids
				// matches the role message below.
				xServerMessage.putInt(1);
				sendEmpNotifyIfNeeded(xData.getOwnerId(), xRoute, xRouteStage);
				xServerMessage.putInt(xData.getOwnerId());
				
				Server.get().sendRequest(xServerMessage, 20000, new ServerReplyListener() {

					@Override
					public void onReplyReceived(Message xMessage) {}

					@Override
					public void onReplyTimedout() {
						Common.log("Notify reply timedout.");
					}
				});
				
				// Dropped so the owner does not also get the generic role message, unless they
				// hold a role on the stage.
				if (!needToNotifyCreatorAsRole)
					usersIDs.remove(xData.getOwnerId());
			}
			
			Message xServerMessage = new Message();
			xServerMessage.putRequestHeader(ServerProtocol.GATE_NOTIFY_REQUEST);
			xServerMessage.putStr(Common.getStr("Appl.Notify.Role",
					data.getNumber(), xRouteStage != null ? xRouteStage.name : ""));
			// The count is written before the ids, so the set must not change inside the loop.
			xServerMessage.putInt(usersIDs.size());
			for (int iUserID : usersIDs) {
				sendEmpNotifyIfNeeded(iUserID, xRoute, xRouteStage);
				xServerMessage.putInt(iUserID);
			}
			
			Server.get().sendRequest(xServerMessage, 20000, new ServerReplyListener() {

				@Override
				public void onReplyReceived(Message xMessage) {}

				@Override
				public void onReplyTimedout() {
					Common.log("Notify reply timedout.");
				}
			});
		}
		catch (Message.EndOfBufferException xEOBE) {
			Common.logException(xEOBE);
		}
	}
	
	/**
	 * Sends the employee's personal notification text with variables resolved, only for available,
	 * enabled EMP records whose notify window includes today. A missing start or end date means no
	 * window limit. Errors are logged and do not stop the server notifications.
	 */
	private void sendEmpNotifyIfNeeded(int iEmpID, GuestApplDataHolder.Route xRoute, GuestApplDataHolder.RouteStage xRouteStage) {
		SqlConnection xConnection = null;
		try {
			xConnection = SqlPool.alloc();
			String sDateCurrent = Common.formatDate(new Date());
			StringBuilder xSB = new StringBuilder();
			xSB
			.append("SELECT NTFY_GSTAPPL_TEXT FROM PERSONAL WHERE ID=")
			.append(iEmpID)
			.append(" AND STATUS='AVAILABLE' AND TYPE='EMP' AND NTFY_GSTAPPL_ENABLED=1")
			.append(" AND ((NTFY_STARTDATE IS NULL OR NTFY_ENDDATE IS NULL)")
			.append(" OR ('").append(sDateCurrent).append("'>=NTFY_STARTDATE AND '").append(sDateCurrent).append("'<=NTFY_ENDDATE))");
			ResultSet xResult = xConnection.query(xSB.toString());
			if (xResult.next()) {
				// NTFY_GSTAPPL_TEXT is read as bytes and converted with Common.bytesToStr before
				// variables are substituted.
				String sText = Common.bytesToStr(xResult.getBytes("NTFY_GSTAPPL_TEXT"));
				sText = StringVarResolver.resolve(sText,
						new GuestApplVarDataSource(iEmpID, xRoute, xRouteStage, data.getNumber()));
				EmpNotifications.send(iEmpID, sText);
			}
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			SqlPool.release(xConnection);
		}
	}

	public ApplEditor(boolean isEditable, ActionListener actionListener) {
		this.isEditable = isEditable;
		this.actionListener = actionListener;
		// Registered as a listener so changes to routes or stages in the holder refresh this
		// editor through call().
		Database.getGuestApplDataHolder().addNotifierListener(this);
		
		setLayout(new BorderLayout());
		// Null layouts are used, so every child needs explicit bounds and the panel a preferred
		// size for the scroll pane.
		historyPanel = new JPanel(null);
		{
			historyPanel.setPreferredSize(new Dimension(10, 240));
			JLabel xHistoryLabel = new JLabel(Common.getStr("ApplEditor.HistoryTitle"));
			xHistoryLabel.setBounds(50, 0, 340, 20);
			historyPanel.add(xHistoryLabel);
			historyList = new JList<String>(historyListModel);
			JScrollPane xScPane = new JScrollPane(historyList);
			xScPane.setBounds(50, 20, 340, 210);
			historyPanel.add(xScPane);
		}

		routePanel = new JPanel(null);
		int y = 0;
		routeNameTitleLabel = new JLabel(Common.getStr("ApplEditTab.Route") + ":");
		routeNameTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		routeNameTitleLabel.setBounds(40, y, 120, 20);
		routePanel.add(routeNameTitleLabel);
		routeNameLabel = new JLabel();
		routeNameLabel.setBounds(165, y, 185, 20);
		routePanel.add(routeNameLabel);
		y += 20;
		routeStageNameTitleLabel = new JLabel(Common.getStr("ApplEditTab.RouteStage") + ":");
		routeStageNameTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		routeStageNameTitleLabel.setBounds(40, y, 120, 20);
		routePanel.add(routeStageNameTitleLabel);
		routeStageNameLabel = new JLabel();
		routeStageNameLabel.setBounds(165, y, 185, 20);
		routePanel.add(routeStageNameLabel);
		y += 25;
		rolesTablePanel = new JPanel(new BorderLayout());
		rolesTablePanel.setBounds(50, y, 340, 140);
		routePanel.add(rolesTablePanel);
		rolesDataModel = new RolesDataModel();
		rolesColumnModel = new RolesColumnModel();
		rolesTable = new JTable(rolesDataModel, rolesColumnModel);
		rolesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane rolesScroll = new JScrollPane(rolesTable);
		rolesTablePanel.add(rolesScroll, BorderLayout.CENTER);
		y += 145;
		acceptForRolesButton = new JButton(Common.getStr("GuestAppl.Editor.RoleApply"));
		acceptForRolesButton.setBounds(50, y, 340, 20);
		routePanel.add(acceptForRolesButton);
		acceptForRolesButton.addActionListener((action) -> { onAcceptRolesClicked(); });
		y += 25;
		backToCreatorButton = new JButton(Common.getStr("ApplEditor.BackToCreator"));
		backToCreatorButton.setBounds(50, y, 165, 20);
		routePanel.add(backToCreatorButton);
		backToCreatorButton.addActionListener((action) -> { onBackToCreatorClicked(); });
		backToStageButton = new JButton(Common.getStr("ApplEditor.BackToStage"));
		backToStageButton.setBounds(225, y, 165, 20);
		routePanel.add(backToStageButton);
		backToStageButton.addActionListener((action) -> { onBackToStageClicked(); });
		y += 35;
		rulesButton = new JButton(Common.getStr("ApplEditor.Rules"));
		rulesButton.setBounds(50, y, 340, 20);
		routePanel.add(rulesButton);
		rulesButton.addActionListener((action) -> { onRulesClicked(); });
		y += 35;
		commentButton = new JButton(Common.getStr("ApplEditor.AddComment"));
		commentButton.setBounds(50, y, 340, 20);
		routePanel.add(commentButton);
		commentButton.addActionListener((action) -> { onCommentClicked(); });
		y += 30;
		// Height is the sum of the row offsets above, so the scroll pane can scroll to the last
		// button.
		routePanel.setPreferredSize(new Dimension(10, y));
		
		add(historyPanel, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(routePanel);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
	}

    protected void setData(GuestApplOverviewData data) {
		this.data = data;
		onDataChanged();
	}
	

	/**
	 * Logs ROLE_AGREED for every role the active user holds on the current stage, all with one
	 * timestamp. When the whole stage is then agreed, the application moves to the next stage, or
	 * is approved when the stage is the last one.
	 */
	private void onAcceptRolesClicked() {
		if (data == null || data.getId() <= 0 || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
			return;
		
		ArrayList<GuestApplDataHolder.Role> xCurrentRoles =
				GuestApplRoutines.getCurrentRoles(data.getRouteID(), data.getRouteStageID(), data.getOwnerId());
		// No role for this user on this stage means nothing is logged and no action is taken.
		if (xCurrentRoles == null || xCurrentRoles.isEmpty())
			return;
		
		Date xCurrentDate = new Date();
		for (GuestApplDataHolder.Role r : xCurrentRoles)
			GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
				xCurrentDate, data.getId(), data.getRouteStageID(), r.id, null, GuestApplLogger.Action.ROLE_AGREED));

		GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
		// The agreements are already logged; without the route the stage cannot advance, so only
		// the view is refreshed.
		if (route == null) {
			onDataChanged();
			return;
		}
		
		boolean isStageAgreed = GuestApplRoutines.isStageAgreed(data.getId(), data.getRouteID(), data.getRouteStageID());
		if (isStageAgreed) {
			GuestApplDataHolder.RouteStage nextRouteStage = Database.getGuestApplDataHolder()
					.getNextRouteStageByRouteAndCurrentRSId(route, data.getRouteStageID());
			if (nextRouteStage != null) {
				// The stage id is changed before the NEXT_STAGE line so that the line records the
				// stage being entered.
				data.setRouteStageID(nextRouteStage.id);
				GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
						new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.NEXT_STAGE));
				
				sendEmpNotify(data, route, nextRouteStage, NotificationType.NEXT_STAGE);
			} else {
				GuestApplDataHolder.RouteStage xLastRS = Database.getGuestApplDataHolder().getLastRouteStageByRoute(route);
				GuestApplDataHolder.RouteStage xCurrentRS = Database.getGuestApplDataHolder()
						.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
				// Approval needs the current stage to be confirmed as the route's last stage; if
				// the current stage can no longer be found, nothing is approved.
				if (xLastRS != null && (xCurrentRS != null && xLastRS.id == xCurrentRS.id)) {
					data.isAgreedCompletely = true;
					data.setStatus(GuestApplOverviewData.ApplStatus.APPROVED);

					SqlConnection connection = SqlPool.alloc();
					try {
						StringBuilder sb = new StringBuilder();
						sb.append(String.format("UPDATE GSTAPPL SET STATUS='%s' WHERE ID = ", data.getStatus().name()));
						sb.append(data.getId());
						String query = sb.toString();
						connection.update(query);
						
						// QR processing starts only after the APPROVED status has been written.
						if (data.isQrAfterApproval()) {
							new ApplProcessProgressDialog(this,
									Common.getStr("ApplEditTab.ProgressDialog.QR")).start();
						}

						String notDefined = Common.getStr("UserLog.NotDefined");
						String rules = data.getRulesIDs().stream()
							.map(id -> accessRuleRepo.getAccessRule(id))
							.map(AccessRule::getName)
							.reduce((a, b) -> a + ", " + b)
							.orElse(notDefined);
						// The fired-aware holder is refreshed from the database so the name of the
						// person visited can still be resolved if they have left.
						PersonalDataHolder personalHolder = FiredPersonalDataHolder.getInstance();
						personalHolder.updateFromDb();
						UserLog.log(
								Common.getStr("UserLog.GuestApplTab.UpdatedApplication",
									data.getNumber(),
									UsersList.getUserLogin(data.getOwnerId()),
									data.getComeToId() > 0
										? personalHolder.getById(data.getComeToId()).name
										: notDefined,
									Common.dateToStr(data.getPeriodBegin()),
									Common.dateToStr(data.getPeriodEnd()),
									data.getVisitPurpose() == null || data.getVisitPurpose().isEmpty()
										? notDefined
										: data.getVisitPurpose(),
									data.getVisitPlaceName() == null || data.getVisitPlaceName().isEmpty()
										? notDefined
										: data.getVisitPlaceName(),
									rules,
									data.getStatus(),
									data.getRouteID() > 0
										? Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()) != null 
											? Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()).name
											: notDefined
										: notDefined)
								);
					} catch (SQLException ex) {
						Common.logException(ex);
						Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
					} finally {
						SqlPool.release(connection);
					}

					sendEmpNotify(data, route,
							Database.getGuestApplDataHolder().getLastRouteStageByRoute(route),
							NotificationType.APPLICATION_APPROVED);

					// Event id 3 tells the listener that agreement state changed; "Agreed" is also
					// sent on plain partial agreement below.
					ActionEvent e = new ActionEvent(this, 3, "Agreed");
					actionListener.actionPerformed(e);
				}
			}
		} else {
			GuestApplDataHolder.RouteStage xRS = Database.getGuestApplDataHolder()
					.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
			if (xRS != null)
				sendEmpNotify(data, route, xRS, NotificationType.CURRENT_STAGE);
			
			ActionEvent e = new ActionEvent(this, 3, "Agreed");
			actionListener.actionPerformed(e);
		}

		onDataChanged();
	}
	
	
	/**
	 * Declines the application back to its creator. The route and stage are cleared and DECLINED
	 * is logged. If the application was already approved and has guest bindings, the user must
	 * confirm closing those records. Only an employee who has not been fired can do this.
	 */
	private void onBackToCreatorClicked() {
		if (data == null)
			return;
		
		PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(ActiveUser.getId());
		if (xPDI != null && xPDI.isEmp() && !xPDI.isFired()) {
			TextInputDialog xTID = new TextInputDialog((JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this),
					Common.getStr("ApplEditor.AddCommentDialog.Back.Title"),
					Common.getStr("ApplEditor.AddCommentDialog.Label"));
			if (xTID.execute(Common.getStr("ApplEditor.AddCommentDialog.Back.DefaultContent", xPDI.name))) {
				String sComment = xTID.getTextContent();
				// The status still holds its value from before the decline here, because DECLINED
				// is only set further down.
				ArrayList<Integer> guestList = new ArrayList<Integer>();
				if (GuestApplOverviewData.ApplStatus.APPROVED.equals(data.getStatus())) {
					SqlConnection connection = SqlPool.alloc();
					try {
						String sQuery = "SELECT ID FROM GUESTBINDINGS WHERE APPL_ID=" + data.getId();
						ResultSet resultSet = connection.query(sQuery);
						while (resultSet.next()) {
							guestList.add( resultSet.getInt("ID"));
						}
					} catch (SQLException ex) {
						Common.logException(ex);
						Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
					} finally {
						SqlPool.release(connection);
					}

					// Asked before anything is changed, so cancelling leaves the application as it was.
					if (! guestList.isEmpty() && ! Common.askConfirm(MainWindow.get(),
							Common.getStr("ApplEditor.BackToCreator.CloseRecord.Text"),
							Common.getStr("ApplEditor.BackToCreator.CloseRecord.Title"))) {
						return;
					}
				}
				// Looked up before the ids are cleared, because afterwards the stage can no longer
				// be found and the notification needs its stage.
				GuestApplDataHolder.RouteStage routeStageWhenDeclined = Database.getGuestApplDataHolder()
						.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
				data.setRouteID(0);
				data.setRouteStageID(0);
				data.isAgreedCompletely = false;
				GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
						new Date(), data.getId(), 0, 0, sComment, GuestApplLogger.Action.DECLINED));
			
				sendEmpNotify(data, route, routeStageWhenDeclined, NotificationType.APPLICATION_DECLINED);
				
				onDataChanged();
				ActionEvent e = new ActionEvent(this, 1, "ToCreatorOrStage");
				actionListener.actionPerformed(e);
				for (int guestId: guestList) {
					closeRecord(guestId);
				}
				// The status is set only after guest records are handled, so the APPROVED check
				// above sees the old value.
				data.setStatus(GuestApplOverviewData.ApplStatus.DECLINED);
				SqlConnection connection = SqlPool.alloc();
				try {
					StringBuilder sb = new StringBuilder();
					sb.append(String.format("UPDATE GSTAPPL SET STATUS='%s' WHERE ID = ", data.getStatus().name()));
					sb.append(data.getId());
					String query = sb.toString();
					connection.update(query);

					String notDefined = Common.getStr("UserLog.NotDefined");
					String rules = data.getRulesIDs().stream()
							.map(id -> accessRuleRepo.getAccessRule(id))
							.map(AccessRule::getName)
							.reduce((a, b) -> a + ", " + b)
							.orElse(notDefined);
					PersonalDataHolder personalHolder = FiredPersonalDataHolder.getInstance();
					personalHolder.updateFromDb();
					UserLog.log(
							Common.getStr("UserLog.GuestApplTab.UpdatedApplication",
									data.getNumber(),
									UsersList.getUserLogin(data.getOwnerId()),
									data.getComeToId() > 0
										? personalHolder.getById(data.getComeToId()).name
										: notDefined,
									Common.dateToStr(data.getPeriodBegin()),
									Common.dateToStr(data.getPeriodEnd()),
									data.getVisitPurpose() == null || data.getVisitPurpose().isEmpty()
										? notDefined
										: data.getVisitPurpose(),
									data.getVisitPlaceName() == null || data.getVisitPlaceName().isEmpty()
										? notDefined
										: data.getVisitPlaceName(),
									rules,
									data.getStatus(),
									data.getRouteID() > 0
										? Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()) != null
											? Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()).name
											: notDefined
										: notDefined)
							);
				} catch (SQLException ex) {
					Common.logException(ex);
					Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
				} finally {
					SqlPool.release(connection);

					// Sent in finally so the listener and view refresh even when the status update
					// fails.
					ActionEvent e1 = new ActionEvent(this, 3, "Declined");
					actionListener.actionPerformed(e1);

					onDataChanged();
				}
			}
		}
	}

	private GuestApplDataHolder.RouteStage choosingRouteStage() {
		if (data == null)
			return null;
		
		GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
		if (route != null && data.getRouteStageID() > 0) {
			// Only stages preceding the current one can be chosen
			ArrayList<GuestApplDataHolder.RouteStage> xRSs = (ArrayList<GuestApplDataHolder.RouteStage>) Database.getGuestApplDataHolder()
					.getRoutesStagesMap().get(route).stream()
					.filter(o -> o.idx < routeStage.idx)
					.collect(Collectors.toList());
			if (!xRSs.isEmpty())
				return ObjectChooser.choose(xRSs);
		}
		
		return null;
	}

	private void onBackToStageClicked() {
		if (data == null || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
			return;
		
		// Here the route is looked up by stage id instead of data's route id.
		GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByRouteStageID(data.getRouteStageID());
		if (xR == null)
			return;
		
		GuestApplDataHolder.RouteStage xOldRS = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xR, data.getRouteStageID());
		if (xOldRS == null)
			return;

		PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(ActiveUser.getId());
		if (xPDI != null && xPDI.isEmp() && !xPDI.isFired()) {
			GuestApplDataHolder.RouteStage xRS = choosingRouteStage();
			if (xRS == null)
				return;
			
			TextInputDialog xTID = new TextInputDialog((JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this),
					Common.getStr("ApplEditor.AddCommentDialog.Back.Title"),
					Common.getStr("ApplEditor.AddCommentDialog.Label"));
			if (xTID.execute(Common.getStr("ApplEditor.AddCommentDialog.Back.DefaultContent", xPDI.name))) {
				// BACK_STAGE is logged under the target stage and carries the old stage id in the
				// role slot. The status query in RolesDataModel matches BACK_STAGE for any role,
				// so all roles return to WAIT.
				data.setRouteStageID(xRS.id);
				data.isAgreedCompletely = false;
				GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
						new Date(), data.getId(), data.getRouteStageID(), xOldRS.id, xTID.getTextContent(), GuestApplLogger.Action.BACK_STAGE));

				onDataChanged();
				
				sendEmpNotify(data, xR, xRS, NotificationType.PREVIOUS_STAGE);
				
				ActionEvent e = new ActionEvent(this, 1, "ToCreatorOrStage");
				actionListener.actionPerformed(e);
			}
		}
	}

	/**
	 * routeId -1 means auto-approval, which forces withoutApproval. routeId 0 lets the user pick
	 * freely. A positive id is the current route: without canSetOwnRoute it is returned as is, or
	 * offered only beside auto-approval. A null result means nothing was chosen.
	 */
	private GuestApplDataHolder.Route choosingRoute(boolean withoutApproval, int routeId, boolean canSetOwnRoute) {
		if (routeId == -1) {
			withoutApproval = true;
		}

		Set<GuestApplDataHolder.Route> xRoutes = Database.getGuestApplDataHolder().getRoutesStagesMap().keySet();
		if (xRoutes.isEmpty() && !withoutApproval) {
			Common.info(MainWindow.get(), Common.getStr("ApplEditor.RoutesNotDefined"));
			return null;
		}

		// A single defined route is taken without asking.
		if (xRoutes.size() == 1 && !withoutApproval)
			return xRoutes.iterator().next();

		if (withoutApproval) {
			GuestApplDataHolder.Route withoutApprovalRoute = GuestApplDataHolder.Route.getAutoApprovalRoute();

			Set<GuestApplDataHolder.Route> xRoutesWithoutApproval =
					new HashSet<>(Database.getGuestApplDataHolder().getRoutesStagesMap().keySet());
			// The auto-approval route is added to a copy, so the holder's key set is not changed.
			xRoutesWithoutApproval.add(withoutApprovalRoute);
			if (routeId == 0) {
				return ObjectChooser.choose(xRoutesWithoutApproval);
			} else {
				GuestApplDataHolder.Route current = getRouteFromSet(xRoutes, routeId);
				Set<GuestApplDataHolder.Route> singleRouteSet = new HashSet<>(Collections.singleton(current));
				singleRouteSet.add(withoutApprovalRoute);
				return canSetOwnRoute ?
						ObjectChooser.chooseWithDefaultChoice(xRoutesWithoutApproval, current) :
						ObjectChooser.chooseWithDefaultChoice(singleRouteSet, current);
			}
		} else if (routeId == 0) {
			return ObjectChooser.choose(xRoutes);
		} else {
			GuestApplDataHolder.Route current = getRouteFromSet(xRoutes, routeId);
			return canSetOwnRoute ?
					ObjectChooser.chooseWithDefaultChoice(xRoutes, current) :
					current;
		}
	}

	/**
	 * When no route matches, a new default Route is returned instead of null, so callers always
	 * get an object to show as the default choice.
	 */
	private GuestApplDataHolder.Route getRouteFromSet(Set<GuestApplDataHolder.Route> xRoutes, int routeId) {
		for (GuestApplDataHolder.Route element: xRoutes) {
			if (element.id == routeId) {
				return element;
			}
		}
		return new GuestApplDataHolder.Route();
	}

	/**
	 * Returns true when a route was assigned or the application was auto-approved, and false when
	 * nothing was chosen or the route has no first stage. A route with a negative id means
	 * auto-approval.
	 */
	public boolean onSendToApprovalClicked(int routeId) {
		if (data == null) {
			return false;
		}

		// Breaking out of this labelled block skips route assignment. Some paths break after
		// logging AUTO_APPROVED and still return false.
		after: {
			GuestApplDataHolder.Route route;

			boolean canSetOwnRoute = ActiveUser.getFlag("USER_APPLS_SET_OWN_ROUTE");
			if (routeId > 0) {
				boolean withoutApproval = (Globals.get().computeIfAbsentInt("AGREEMENT_WITHOUT_APPROVAL", () -> 0) != 0);
				if ((route = choosingRoute(withoutApproval, routeId, canSetOwnRoute)) == null) {
					break after;
				} else if (route.id < 0) {
					GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
							new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.AUTO_APPROVED));
					return true;
				} else {
					data.setRouteID(route.id);
				}
			} else if (routeId < 0) {
				if (!canSetOwnRoute) {
					GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
							new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.AUTO_APPROVED));
					return true;
				} else {
					boolean withoutApproval = (Globals.get().computeIfAbsentInt("AGREEMENT_WITHOUT_APPROVAL", () -> 0) != 0);
					if ((route = choosingRoute(withoutApproval, routeId, canSetOwnRoute)) == null) {
						break after;
					} else {
						if (route.id < 0) {
							GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
									new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.AUTO_APPROVED));
							data.setRouteID(route.id);
							break after;
						} else {
							data.setRouteID(route.id);
						}
					}
				}
			} else {
				boolean withoutApproval = (Globals.get().computeIfAbsentInt("AGREEMENT_WITHOUT_APPROVAL", () -> 0) != 0);
				if ((route = choosingRoute(withoutApproval, routeId, canSetOwnRoute)) == null) {
					break after;
				} else if (route.id < 0) {
					GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
							new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.AUTO_APPROVED));
					data.setRouteID(route.id);
					break after;
				} else {
					data.setRouteID(route.id);
				}
			}

			// Only real routes (id > 0) have stages; after auto-approval the route id is negative,
			// so the stage stays unset and the block is left.
			if (data.getRouteID() > 0) {
				GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder()
						.getFirstRouteStageByRoute(route);
				if (routeStage != null) {
					data.setRouteStageID(routeStage.id);
				}
			}
			if (data.getRouteStageID() <= 0) {
				break after;
			}

			GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
					new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.ASSIGN_ROUTE));
			onDataChanged();

			// Stage notifications are sent only once the application has a number, because the
			// message texts include it.
			if (!data.getNumber().isEmpty()) {
				notifyEmpNextStage(data.getRouteID());
			}
			return true;
		}
		return false;
	}

	/**
	 * Notifies the users of the application's current stage on the given route. Requires data to
	 * be set.
	 */
	public void notifyEmpNextStage(int routeId) {
		if (routeId <= 0) return;

		GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByID(routeId);

		GuestApplDataHolder.RouteStage xRS = Database.getGuestApplDataHolder()
				.getRouteStageByRouteAndRSId(xR, data.getRouteStageID());
		if (xRS != null)
			sendEmpNotify(data, xR, xRS, NotificationType.NEXT_STAGE);
	}
	
	/**
	 * Refreshes the roles table, the history and the route labels, and decides which buttons are
	 * enabled. A declined application disables every action. Otherwise the active user's roles on
	 * the current stage decide what they can do.
	 */
	public void onDataChanged() {
		if (data == null)
			return;
		
		rolesDataModel.fireTableDataChanged();
		loadHistoryData();
		
		rulesButton.setEnabled(false);
		commentButton.setEnabled(false);
		
		route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
		if (route != null) {
			routeNameLabel.setText(route.toString());
			
			routeStage = Database.getGuestApplDataHolder()
					.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
			if (routeStage != null) {
				routeStageNameLabel.setText(routeStage.toString());
			} else {
				routeStageNameLabel.setText(Common.getStr("ApplEditor.RouteStageDeleted"));
			}
		} else {
			if (data.getRouteID() == -1) {
				routeNameLabel.setText(Common.getStr("ApplEditor.Route.WithoutApproval"));
				routeStageNameLabel.setText(Common.getStr("ApplEditor.Route.WithoutApproval"));
			} else {
				routeNameLabel.setText(Common.getStr("ApplEditor.RouteDeleted"));
				routeStageNameLabel.setText(Common.getStr("ApplEditor.RouteStageDeleted"));
			}
		}
		
		if (GuestApplOverviewData.ApplStatus.DECLINED.equals(data.getStatus())) {
			backToCreatorButton.setEnabled(false);
			backToStageButton.setEnabled(false);
			rulesButton.setEnabled(false);
			commentButton.setEnabled(false);
			acceptForRolesButton.setEnabled(false);
			routeStageNameLabel.setText(Common.getStr("ApplEditor.RouteStageNotDefined"));
			// A declined application has no route id, so the route name is looked up through the
			// application id.
			route = Database.getGuestApplDataHolder().getRouteByApplId(data.getId());
			if (route != null) {
				routeNameLabel.setText(route.name);
			} else {
				routeNameLabel.setText(Common.getStr("ApplEditor.RouteDeleted"));
			}
			return;
		}

		boolean isCommentAndRuleShowEnable = false;
		boolean isAcceptForRolesButtonEnable = false;
		boolean isBackToButtonsEnable = false;
		isRuleEditEnable = false;
		boolean canDecline = false;

		// The active user may have no personal record, in which case xPDI is null.
		PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(ActiveUser.getUser().getId());
		if ((xPDI != null && xPDI.id == data.getOwnerId()) || ActiveUser.getFlag("USER_APPLS_DECLINE_ALL")) {
			canDecline = true;
		}

		if (data.getId() > 0 && data.getRouteID() > 0 && data.getRouteStageID() > 0) {
			if (xPDI != null && !xPDI.isFired() && xPDI.isEmp()) {
				GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
				if (route != null) {
					GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder()
							.getRouteStageByRouteAndRSId(route, data.getRouteStageID());
					if (routeStage != null) {
						boolean isDepHeadCheckDone = false;
						boolean isDepHead = false;
						for (GuestApplDataHolder.Role r : routeStage.rolesList) {
							// Stops scanning once every flag that can be granted is set; comments
							// are always granted together with accept.
							if (isAcceptForRolesButtonEnable && isBackToButtonsEnable && isRuleEditEnable)
								break;
	
							if (r != null) {
								if (r.roleType.equals(GuestApplDataHolder.RoleType.ID_SET)) {
									for (int iEmpFromRoleID : r.empsList) {
										if (xPDI.id == iEmpFromRoleID) {
											if (!isCommentAndRuleShowEnable)
												isCommentAndRuleShowEnable = true;
	
											if (!isAcceptForRolesButtonEnable)
												isAcceptForRolesButtonEnable = true;
											
											if (r.isCanMoveBack && !isBackToButtonsEnable)
												isBackToButtonsEnable = true;
											
											if (r.isCanEditRules && !isRuleEditEnable)
												isRuleEditEnable = true;
											
											break;
										}
									}
								} else if (r.roleType.equals(GuestApplDataHolder.RoleType.DEP_HEAD)) {
									// depHeadRoutine runs at most once per refresh, and its result
									// is shared with the second loop.
									if (!isDepHeadCheckDone) {
										isDepHead = GuestApplRoutines.depHeadRoutine(xPDI, data.getOwnerId());
										isDepHeadCheckDone = true;
									}
									
									if (isDepHead) {
										if (!isCommentAndRuleShowEnable)
											isCommentAndRuleShowEnable = true;
										
										if (!isAcceptForRolesButtonEnable)
											isAcceptForRolesButtonEnable = true;
										
										if (r.isCanMoveBack && !isBackToButtonsEnable)
											isBackToButtonsEnable = true;
										
										if (r.isCanEditRules && !isRuleEditEnable)
											isRuleEditEnable = true;
									}
								}
							}
						}
						
						// Accept stays enabled only if the first role found for the user has not
						// yet agreed. When the user holds several roles, only that first role is
						// checked.
						if (isAcceptForRolesButtonEnable) {
							GuestApplDataHolder.Role xRoleForUser = null;
							
							for (GuestApplDataHolder.Role r : routeStage.rolesList) {
								if (xRoleForUser != null)
									break;
								
								if (r.roleType.equals(GuestApplDataHolder.RoleType.ID_SET)) {
									for (int iEmpFromRoleID : r.empsList) {
										if (xPDI.id == iEmpFromRoleID) {
											xRoleForUser = r;
											break;
										}
									}
								} else if (r.roleType.equals(GuestApplDataHolder.RoleType.DEP_HEAD)) {
									if (!isDepHeadCheckDone) {
										isDepHead = GuestApplRoutines.depHeadRoutine(xPDI, data.getOwnerId());
										isDepHeadCheckDone = true;
									}
									
									if (isDepHead)
										xRoleForUser = r;
								}
							}
							
							if (xRoleForUser != null)
								isAcceptForRolesButtonEnable = GuestApplRoutines.isRoleNotAgreedYet(data.getId(), data.getRouteStageID(), xRoleForUser);
							else
								isAcceptForRolesButtonEnable = false;
						}
					}
				}
			}

			if (GuestApplOverviewData.ApplStatus.APPROVED.equals(data.getStatus())) {
				backToCreatorButton.setEnabled(canDecline || isAcceptForRolesButtonEnable);
				commentButton.setEnabled(isCommentAndRuleShowEnable);
				backToStageButton.setEnabled(false);
				rulesButton.setEnabled(false);
				acceptForRolesButton.setEnabled(false);
			} else {
				backToCreatorButton.setEnabled(canDecline || isAcceptForRolesButtonEnable);
				// Moving back needs a stage with idx above 0, since only earlier stages can be
				// chosen.
				backToStageButton.setEnabled(isBackToButtonsEnable && routeStage.idx > 0);
				rulesButton.setEnabled(isRuleEditEnable && isEditable);
				commentButton.setEnabled(isCommentAndRuleShowEnable);
				acceptForRolesButton.setEnabled(isAcceptForRolesButtonEnable);
			}
		} else {
			if (data.getNumber().isEmpty()) {
				routeNameLabel.setText(Common.getStr("ApplEditor.RouteNotAssigned"));
				routeStageNameLabel.setText(Common.getStr("ApplEditor.RouteStageNotDefined"));
			}

			acceptForRolesButton.setEnabled(false);
			backToCreatorButton.setEnabled(canDecline);
			backToStageButton.setEnabled(false);
			rulesButton.setEnabled(false);
			commentButton.setEnabled(false);
		}
	}

	private void onRulesClicked() {
		if (data == null || data.getId() <= 0 || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
			return;

		if (isRuleEditEnable && isEditable) {
			RulesDialogEx rulesSelectionDlg = RulesDialogEx.forApplEditor(
					(JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this),
					Common.getStr("ApplEditor.RulesEditDialog.Title"),
					data.getRulesIDs());
			if (rulesSelectionDlg.execute()) {
				data.setRulesIDs(rulesSelectionDlg.getSelectedRulesIDs());
				ActionEvent e = new ActionEvent(this, 2, "Rules");
				actionListener.actionPerformed(e);
			}
		}
	}

	private void onCommentClicked() {
		if (data == null || data.getId() <= 0 || data.getRouteID() <= 0 || data.getRouteStageID() <= 0)
			return;

		TextInputDialog xTID = new TextInputDialog((JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this),
				Common.getStr("ApplEditor.AddCommentDialog.Title"),
				Common.getStr("ApplEditor.AddCommentDialog.Label"));
		// Empty comments are not logged. The active user's id goes in the role slot of the COMMENT
		// line; COMMENT lines are excluded from the role status query.
		if (xTID.execute("") && !xTID.getTextContent().isEmpty()) {
			GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
					new Date(), data.getId(), data.getRouteStageID(), ActiveUser.getId(), xTID.getTextContent(), GuestApplLogger.Action.COMMENT));
			onDataChanged();
		}
	}

	@Override
	public void call() {
		onDataChanged();
	}
	
	/**
	 * Closes an open guest binding. It sets DATEFIN to now, sets the card's expiry time, removes
	 * the card's guest access rules of power 12 to 14, and marks the guest's QR-code person
	 * records as fired. A record that is already closed is left unchanged.
	 */
	private void closeRecord(int recordId) {
		SqlConnection xSqlConnection = null;
		String sQuery = "SELECT NAME,DATEFIN,CARD_ID FROM GUESTBINDINGS WHERE ID = " + recordId;
		String name = "";
		int iCardId = 0;

		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (xResult.next()) {
				if (xResult.getTimestamp("DATEFIN") != null) {
					return;
				}
				name = Common.bytesToStr(xResult.getBytes("NAME"));
				iCardId = xResult.getInt("CARD_ID");
			}

			Timestamp xDateFin = new Timestamp((new Date()).getTime());
			sQuery = "UPDATE GUESTBINDINGS SET DATEFIN = '" + xDateFin + "' WHERE ID = " + recordId;
			xSqlConnection.update(sQuery);
			updateEmpExpTime(iCardId, xDateFin);
			sQuery = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + iCardId +
							" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14)" +
							" AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')";
			xSqlConnection.update(sQuery);
			// Doubling single quotes keeps a name containing an apostrophe from breaking the SQL
			// string literal.
			String sEscapedName = name != null ? name.replace("'", "''") : null;
			sQuery = String.format("UPDATE PERSONAL SET STATUS='%s' WHERE NAME='%s' AND EMP_TYPE='%s'",
					Person.Status.FIRED.name(), sEscapedName, PersonalDataItem.EmpType.QR_CODE.name());
			xSqlConnection.update(sQuery);
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
		// Sync, face data check and the user log run even after a database error, because they
		// come after the try block.
		SyncDb.get().requestSync();
		PhotoTools.checkFaceDataOnServer();
		UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.del", name));
	}

	/**
	 * Sets the employee's and their keys' expiry time to the given moment, with seconds truncated,
	 * unless expiry is managed manually by configuration. Any failure is reported as a fatal
	 * error.
	 */
	private void updateEmpExpTime(int empId, Date expTime) {
		if (Configuration.get().getValueBoolean("Misc_ManualGuestCardExpTime")) {
			return;
		}
		SqlConnection xSqlConnection = null;
		try {
			String expTimeStr = Common.formatDatetime(Common.truncDateSecs(expTime));

			xSqlConnection = SqlPool.alloc();
			String sQuery = String.format("UPDATE PERSONAL SET EXPTIME='%s' WHERE ID=%d", expTimeStr, empId);
			xSqlConnection.update(sQuery);
			sQuery = String.format("UPDATE PERSONAL_KEYS SET EXPTIME='%s' WHERE EMP_ID=%d", expTimeStr, empId);
			xSqlConnection.update(sQuery);
			Database.getPersonalDataHolder().updateFromDb(empId);
			MainWindow.get().notifyNeedWriteDb();
		} catch (Exception xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	public GuestApplOverviewData getData() {
		return data;
	}
	
	/**
	 * The flag stops a refresh from starting again while the model is being rebuilt, for example
	 * through listener callbacks. It must be cleared on every exit path.
	 */
	private void loadHistoryData() {
		if (isHistoryListModelUpdating)
			return;
		
		isHistoryListModelUpdating = true;
		historyListModel.clear();
		
		if (data == null || data.getId() <= 0) {
			isHistoryListModelUpdating = false;
			return;
		}
		
		try {
			// Ordering by ID after TIME keeps entries that share a timestamp in insertion order.
			String sQuery = "SELECT TIME, COMMENT FROM GSTAPPL_ACTION_LOG WHERE APPL_ID=" + data.getId() +
							" ORDER BY TIME, ID";
			ResultSet xSqlRes = SqlConnection.staticQuery(sQuery);
			while (xSqlRes.next()) {
				try {
					String logText = xSqlRes.getString("COMMENT");
					Date xDate = xSqlRes.getTimestamp("TIME");
					if (logText != null && xDate != null) {
						// The HTML body width makes long comments wrap inside the 340-pixel list.
						// The trailing breaks separate one entry from the next.
						String formattedItem =
								"<html><body style='width: 240px'>".concat(
										Common.formatDatetime(xDate)).concat(
												": ").concat(logText).concat("<br><br></body></html>");
						
						historyListModel.addElement(formattedItem);
					} else {
						// Rows missing a time or comment still take a "?" entry, so every log line
						// shows up.
						historyListModel.addElement("?");
					}
				} catch (IllegalArgumentException xIAE) {
					Common.logException(xIAE);
					historyListModel.addElement("?");
				}
			}
		} catch (SQLException xE) {
			Common.logException(xE);
		}

		isHistoryListModelUpdating = false;
	}
}
