/*
 * Shows a key-locker notification pushed by the server and lets the operator answer it. The async
 * listener parses each matching message into the message id, type, employee id, device id and a
 * set of key ids, then calls showUI. showUI looks up the key, employee and device names in the
 * database, fills the labels and table, makes the block visible and, if auto-hide is on, schedules
 * hideUI. For a REQUEST, the cancel button or a card read by a listed user sends a reply with the
 * message id and a granted flag, after which hideUI clears all state.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.UsersList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class KeyLockerBlock extends MonItemBlock {

	/**
	 * A REQUEST can be answered with the cancel button or a card read, while a NOTIFY only shows
	 * the blocked label.
	 */
	private enum MessageType {
		REQUEST,
		NOTIFY
	}

	/**
	 * The first int of an incoming async message must equal this value, or the listener ignores
	 * the message.
	 */
	private static final int KEYGUARD_NOTIFY_TYPE_NUM = 6;
	/**
	 * Written as the first int after the async header in every reply.
	 */
	private static final int KEYGUARD_CLIENT_NOTIFY_TYPE_NUM = 4;

	private JPanel contentPanel;
	private JPanel empPanel;
	private JLabel empTitleLabel;
	private JLabel empLabel;
	private JPanel krPanel;
	private JLabel krTitleLabel;
	private JLabel krLabel;
	/**
	 * Both timer fields are read and replaced only inside blocks synchronized on this block, so at
	 * most one hide is pending.
	 */
	private TimerTask timerTask = null;
	private Timer timer = null;
	private JPanel keysPanel;
	private KeysDataModel keysDataModel;
	private KeysColumnModel keysColumnModel;
	private JTable keysTable;

	/**
	 * Only model column 1 holds data; the column model maps a single column to index 1, so the
	 * other reported columns are never displayed.
	 */
	private class KeysDataModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return keysList.size();
		}

		@Override
		public int getColumnCount() {
			return 100;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return "";
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
				case 1 -> {
					// Returns an empty string instead of throwing if the row is past the end of
					// keysList.
					if (row < keysList.size()) {
						return keysList.get(row);
					} else return "";
				}
			}
			return null;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
		}
	}

	/**
	 * One column bound to model index 1, whose large preferred width makes it fill the scroll
	 * pane.
	 */
	private class KeysColumnModel extends DefaultTableColumnModel {
		public KeysColumnModel() {
			TableColumn xColumn;
			xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
			xColumn.setHeaderValue(Common.getStr("MonitoringV3.KeyLockerBlock.Keys"));
			xColumn.setPreferredWidth(2000);
			addColumn(xColumn);
		}
	}

	/**
	 * Filled by the async listener and cleared by hideUI; showUI does nothing unless every id is
	 * positive and the type and filter are set.
	 */
	private int msgID = 0;
	private MessageType msgType = null;
	private int empID = 0;
	private int krID = 0;
	private IdFilter keysIdFilter = null;
	private ArrayList<String> keysList = new ArrayList<>();
	private JButton cancelButton;
	private JLabel blockedLabel;

	@Override
	protected void init() {
		msgID = 0;
		msgType = null;
		empID = 0;
		krID = 0;
		keysIdFilter = null;
		keysList = new ArrayList<>();
		contentPanel = new JPanel(new BorderLayout());
		// Sized for the two label rows. With font size 20, this gives round(56)+4 = 60 px, and
		// each row gives round(28)+2 = 30 px.
		contentPanel.setPreferredSize(new Dimension(10, (int) Math.round(item.getFontSize() * 2.8) + 4));
		add(contentPanel, BorderLayout.NORTH);

		empPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		empPanel.setPreferredSize(new Dimension(10, (int) Math.round(item.getFontSize() * 1.4) + 2));
		contentPanel.add(empPanel, BorderLayout.NORTH);
		empTitleLabel = new JLabel(Common.getStr("MonitoringV3.KeyLockerBlock.Employee"));
		empTitleLabel.setFont(empTitleLabel.getFont().deriveFont((float) (item.getFontSize() * 0.8)));
		empPanel.add(empTitleLabel);
		empLabel = new JLabel("Emp Name");
		empLabel.setFont(empLabel.getFont().deriveFont((float) (item.getFontSize() * 0.8)));
		empPanel.add(empLabel);

		krPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		krPanel.setPreferredSize(new Dimension(10, (int) Math.round(item.getFontSize() * 1.4) + 2));
		contentPanel.add(krPanel, BorderLayout.CENTER);
		krTitleLabel = new JLabel(Common.getStr("MonitoringV3.KeyLockerBlock.KeyLocker"));
		krTitleLabel.setFont(krTitleLabel.getFont().deriveFont((float) (item.getFontSize() * 0.8)));
		krPanel.add(krTitleLabel);
		krLabel = new JLabel("Keylocker name");
		krLabel.setFont(krLabel.getFont().deriveFont((float) (item.getFontSize() * 0.8)));
		krPanel.add(krLabel);

		// Both title labels get the wider of the two widths, so the employee and device names
		// start at the same x position.
		int iMaxW = Math.max(empTitleLabel.getPreferredSize().width, krTitleLabel.getPreferredSize().width);
		empTitleLabel.setPreferredSize(new Dimension(iMaxW, (int) Math.round(item.getFontSize() * 1.5)));
		krTitleLabel.setPreferredSize(new Dimension(iMaxW, (int) Math.round(item.getFontSize() * 1.5)));

		keysPanel = new JPanel(new BorderLayout());
		add(keysPanel, BorderLayout.CENTER);
		keysDataModel = new KeysDataModel();
		keysColumnModel = new KeysColumnModel();
		keysTable = new JTable(keysDataModel, keysColumnModel);
		keysTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane keysScroll = new JScrollPane(keysTable);
		keysPanel.add(keysScroll, BorderLayout.CENTER);
		keysTable.getTableHeader().setPreferredSize(new Dimension(keysScroll.getWidth(), (int) Math.round(item.getFontSize() * 1.5)));
		keysTable.getTableHeader().setFont(keysTable.getTableHeader().getFont().deriveFont((float) (item.getFontSize() * 0.8)));
		((DefaultTableCellRenderer) keysTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		keysTable.setRowHeight((int) Math.round(item.getFontSize() * 1.25));
		keysTable.setFont(keysTable.getFont().deriveFont((float) (item.getFontSize() * 0.7)));

		final JPanel xButtomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		xButtomPanel.setPreferredSize(new Dimension(10, item.getFontSize() * 2));
		add(xButtomPanel, BorderLayout.SOUTH);
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setFont(cancelButton.getFont().deriveFont((float) (item.getFontSize() * 0.8)));
		xButtomPanel.add(cancelButton);
		// Cancel sends a refusal for the current msgID and then hides the block.
		cancelButton.addActionListener((e) -> {
			reply(false);
		});
		iMaxW = cancelButton.getPreferredSize().width;
		cancelButton.setPreferredSize(new Dimension(iMaxW, (int) Math.round(item.getFontSize() * 1.5)));

		blockedLabel = new JLabel(Common.getStr("MonitoringV3.KeyLockerBlock.Blocked"));
		xButtomPanel.add(blockedLabel);
		blockedLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		blockedLabel.setFont(blockedLabel.getFont().deriveFont((float) (item.getFontSize() * 0.8)));

		// Stays hidden until a notification arrives; the listener added here is removed in
		// release.
		setVisible(false);
		subscribe();
	}

	private void subscribe() {
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_KEYGUARD_NOTIFY, serverAsyncListener);
	}

	private void showUI() {
		if (item == null) return;
		if ((msgID <= 0) || (msgType == null) || (empID <= 0) || (krID <= 0) || (keysIdFilter == null))
			return;
		if (MessageType.REQUEST.equals(msgType)) {
			cancelButton.setVisible(true);
			blockedLabel.setVisible(false);
		} else {
			cancelButton.setVisible(false);
			blockedLabel.setVisible(true);
		}
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes;
			StringBuilder xSB = new StringBuilder();
			// Without an optimizable filter, every key row is read and filtered against the id set
			// in memory; otherwise the query selects only the listed ids.
			if (!keysIdFilter.canBeOptimized()) {
				xSB.append("SELECT ID,NAME FROM KR_KEYS");
				xSqlRes = xSqlConnection.query(xSB.toString());
				while (xSqlRes.next()) {
					if (keysIdFilter.getIdSet().contains(xSqlRes.getInt("ID"))) {
						// The listener clears keysList before each message, so names from an
						// earlier message are not mixed in.
						keysList.add(xSqlRes.getString("NAME"));
					}
				}
			} else {
				xSB.append("SELECT NAME FROM KR_KEYS WHERE ID IN (").append(keysIdFilter.getWhereList()).append(")");
				xSqlRes = xSqlConnection.query(xSB.toString());
				while (xSqlRes.next()) {
					keysList.add(xSqlRes.getString("NAME"));
				}
			}
			xSB = new StringBuilder();
			xSB.append("SELECT NAME FROM PERSONAL WHERE ID=").append(empID);
			xSqlRes = xSqlConnection.query(xSB.toString());
			if (xSqlRes.next()) {
				// If no row matches, the label keeps its previous text.
				empLabel.setText(Common.bytesToStr(xSqlRes.getBytes("NAME")));
			}
			xSB = new StringBuilder();
			xSB.append("SELECT NAME FROM KR_DEVICES WHERE ID=").append(krID);
			xSqlRes = xSqlConnection.query(xSB.toString());
			if (xSqlRes.next()) {
				krLabel.setText(Common.bytesToStr(xSqlRes.getBytes("NAME")));
			}
			// Refreshes the table so rows added to keysList appear.
			keysTable.updateUI();
		} catch (SQLException xE) {
			Common.logException(xE);
			// On a query error the block stays hidden and no timer starts; finally still returns
			// the connection to the pool.
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		setVisible(true);

		// Synchronized with hideUI and the timer task so that a new notification replaces any
		// pending hide.
		synchronized (this) {
			if (item.getAutoHideEnabled()) {
				if (timerTask != null) {
					timerTask.cancel();
				}
				// The task clears the fields before calling hideUI, so hideUI finds nothing left
				// to cancel.
				timerTask = new TimerTask() {
					@Override
					public void run() {
						synchronized (KeyLockerBlock.this) {
							timerTask = null;
							timer = null;
						}
						hideUI();
					}
				};
				// A cancelled Timer cannot schedule again, so a new one is made for each
				// notification.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new java.util.Timer("KeyLockerBlock - timer for hide");
				// The auto-hide setting is in seconds; 15 becomes 15000 ms.
				timer.schedule(timerTask, (long) (item.getAutoHideTimer() * 1000));
			}
		}
	}

	private ServerAsyncListener serverAsyncListener = new ServerAsyncListener() {
		@Override
		public void onAsyncReceived(Message message) {
			try {
				// Expected layout: type, msgID, request flag, empID, krID, key count, and then
				// that many key ids.
				int iType = message.extractInt();
				switch (iType) {
					case KEYGUARD_NOTIFY_TYPE_NUM -> {
						keysList.clear();
						msgID = message.extractInt();
						// A flag of 1 means REQUEST; any other value means NOTIFY.
						msgType = (message.extractInt() == 1 ? MessageType.REQUEST : MessageType.NOTIFY);
						empID = message.extractInt();
						krID = message.extractInt();
						int iKeysCount = message.extractInt();
						HashSet<Integer> xKeysIDs = new HashSet<>();
						for (int i = 0; i < iKeysCount; i++) {
							xKeysIDs.add(message.extractInt());
						}
						// An active filter over the received ids, which showUI uses either as an
						// IN list or as an in-memory membership check.
						keysIdFilter = new IdFilter();
						keysIdFilter.setFilterId0(false);
						keysIdFilter.setActive(true);
						keysIdFilter.setIdSet(xKeysIDs);
					}
					default -> {
						// Other message types leave the state and UI untouched.
						return;
					}
				}
			} catch (Message.EndOfBufferException xEx) {
				// A truncated message is logged and showUI is skipped, although fields read before
				// the end keep their new values.
				Common.logException(xEx);
				return;
			}
			showUI();
		}
	};

	/**
	 * Timers are cancelled only when auto-hide is enabled, and then the block is hidden and every
	 * field reset so that showUI will refuse to run until the next message.
	 */
	private void hideUI() {
		synchronized (this) {
			if (item.getAutoHideEnabled()) {
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}
		}
		if (item == null) return;
		setVisible(false);
		msgID = 0;
		msgType = null;
		empID = 0;
		krID = 0;
		keysIdFilter = null;
		keysList = new ArrayList<>();
	}

	@Override
	public boolean onCardRead(String key) {
		if (super.onCardRead(key)) return true;
		int keyOwnerId = EmpTools.getEmpIdByKey(key);
		UsersList xUL = new UsersList();
		xUL.updateFromDb();
		if (xUL.getIdSet().contains(keyOwnerId)) {
			if (!isVisible()) return false;
			if (empID <= 0) return false;
			if (MessageType.REQUEST.equals(msgType)) {
				reply(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the async header, the reply type, msgID and a byte of 1 for granted or 0 for refused,
	 * then hides the block even if building the message failed.
	 */
	private void reply(boolean isGranted) {
		try {
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_KEYGUARD_CLIENT_NOTIFY);
			message.putInt(KEYGUARD_CLIENT_NOTIFY_TYPE_NUM);
			message.putInt(msgID);
			message.putByte(isGranted ? (byte) 1 : (byte) 0);
			Server.get().sendAsync(message);
		} catch (Message.EndOfBufferException xEx) {
			Common.logException(xEx);
		}
		hideUI();
	}

	@Override
	protected boolean onEventItemReceived(EventItem eItem) {
		// Accepts every event item without using it.
		return true;
	}

	@Override
	protected String getBlockBorderName() {
		return null;
	}

	@Override
	public void release() {
		Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_KEYGUARD_NOTIFY, serverAsyncListener);
		super.release();
	}
}
