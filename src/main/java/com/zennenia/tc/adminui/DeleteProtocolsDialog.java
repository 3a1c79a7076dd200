/*
 * Shows how many log and protocol rows are older than a chosen day, then deletes them once the
 * user confirms. Rows are counted in the log database (LOGS, STORAGE_DEVICES_LOGS) and the pooled
 * main database (GUESTBINDINGS, USERLOG, PAYLOG, ALARMLOG), and the total, to-delete and remaining
 * counts are shown. The event tables in the service database are purged too, but they are not
 * counted. Each change to the date picker reruns textFieldsFill, and the counts it produces enable
 * the Delete button through a document listener. The inner confirmation dialog reads the outer
 * countDelete and triggers onDeleteConfirmClick, which requires the sphinxd service to be stopped
 * before it runs the deletes inside a WaitDialog.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.WaitDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.web.WebService;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DeleteProtocolsDialog extends TCDialog {

	private final JTextField protocolsTotal;
	/**
	 * Sum of rows across every counted table, rebuilt from 0 on each textFieldsFill call.
	 */
	long                     countTotal  = 0;
	private final JTextField protocolsToDelete;
	/**
	 * Rows dated before the selected day, summed the same way; it decides whether Delete is
	 * enabled and is the number shown by the confirmation dialog.
	 */
	long                     countDelete = 0;
	private final JTextField protocolsRemain;
	private final JButton    delete;
	private JButton          cancel;
	protected SpnxDatePicker dateBeforeChooser;
	/**
	 * Holds only the initial date; all queries read the picker's current selection instead.
	 */
	public Date              dateBefore;
	JFrame                   owner;

	protected DeleteProtocolsDialog(JFrame owner) {
		super(owner, Common.getStr("AdminUI.Mysql.Service.Protocols.DeleteProtocols"));
		setSize(400, 200);
		center();
		// With no layout manager, every component is placed by pixel coordinates via setBounds
		// inside the 400x200 window.
		setLayout(null);
		getRootPane().setWindowDecorationStyle(JRootPane.ERROR_DIALOG);

		JLabel totalLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.Total"));
		add(totalLabel);
		totalLabel.setBounds(10, 10, 200, 20);

		protocolsTotal = new TextFieldWithContextMenu();
		protocolsTotal.setBounds(210, 10, 170, 20);
		add(protocolsTotal);
		protocolsTotal.setEditable(false);

		delete = new JButton(Common.getStr("AdminUI.Mysql.Service.Protocols.Delete"));
		delete.setBounds(55, 125, 120, 30);
		add(delete);
		delete.addActionListener(evt -> onDeleteClick());
		// Stays disabled until the document listener sees a non-zero countDelete.
		delete.setEnabled(false);

		cancel = new JButton(Common.getStr("AdminUI.Mysql.Service.Protocols.Cancel"));
		cancel.setBounds(215, 125, 120, 30);
		add(cancel);
		cancel.addActionListener(evt -> dispose());

		JLabel remainLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.Remain"));
		add(remainLabel);
		remainLabel.setBounds(10, 85, 200, 20);

		protocolsRemain = new TextFieldWithContextMenu();
		protocolsRemain.setBounds(210, 85, 170, 20);
		add(protocolsRemain);
		protocolsRemain.setEditable(false);

		JLabel dateBeforeLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.DateBefore"));
		add(dateBeforeLabel);
		dateBeforeLabel.setBounds(10,  35, 200, 20);

		// Created here, before the date picker and its listener, so all three output fields exist
		// if a picker change calls textFieldsFill during construction.
		protocolsToDelete  = new TextFieldWithContextMenu();

		dateBeforeChooser = new SpnxDatePicker(true, false);
		dateBeforeChooser.setBounds(210, 35, 170, 20);
		add(dateBeforeChooser);
		// Any new "value" on the picker reruns every count query synchronously and rewrites the
		// three fields.
		dateBeforeChooser.addPropertyChangeListener("value", evt -> textFieldsFill());

		dateBefore = new Date();
		// Cast to long before multiplying: 365*24*60*60*1000 = 31,536,000,000 ms, which overflows
		// int (max about 2.1 billion). The default is exactly 365 days back, with no leap-year
		// adjustment.
		dateBefore.setTime(dateBefore.getTime() - (long)365 * 24 * 60 * 60 * 1000);
		dateBeforeChooser.setSelectedDate(dateBefore);

		JLabel toDeleteLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.ToDelete"));
		add(toDeleteLabel);
		toDeleteLabel.setBounds(10, 60, 200, 20);

		protocolsToDelete.setBounds(210, 60, 170, 20);
		add(protocolsToDelete);
		// Only insertions matter here: setText replaces the document, which ends in an insert for
		// non-empty text. Because textFieldsFill sets the counter before the text, the button
		// always reflects the fresh countDelete.
		protocolsToDelete.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				if(countDelete > 0) {
					delete.setEnabled(true);
				} else {
					delete.setEnabled(false);
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) { }

			@Override
			public void changedUpdate(DocumentEvent e) { }

		});

		protocolsToDelete.setEditable(false);

		// Runs after the listener is attached, so the initial count also sets the Delete button
		// state.
		textFieldsFill();
	}


	/**
	 * Both counters are reset and then summed table by table. If any direct query returns null the
	 * method returns early and leaves the text fields untouched; helper failures count as 0.
	 */
	private void textFieldsFill() {
		SqlConnection connection = null;
		countTotal  = 0;
		countDelete = 0;
		try {
			connection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");

			Calendar cal = Common.createCalendar();
			cal.setTime(dateBeforeChooser.getSelectedDate());
			int Y = cal.get(Calendar.YEAR);
			int M = cal.get(Calendar.MONTH) + 1;     // beware: January = 0 !
			int D = cal.get(Calendar.DAY_OF_MONTH);

			// %04d and %02d zero-pad the parts (month 3 becomes "03"). The strict "<" against
			// midnight keeps every row from the selected day itself.
			String whereStr = String.format("LOGTIME<'%04d-%02d-%02d 00:00:00'", Y, M, D);
			String query    = "SELECT COUNT(*) AS R FROM LOGS WHERE " + whereStr;
			ResultSet sqlRes = connection.query(query);
			if (sqlRes == null)
				return;
			// COUNT(*) yields exactly one row, so a single next() positions on it.
			sqlRes.next();
			countDelete = sqlRes.getLong("R");

			sqlRes = connection.query("SELECT COUNT(*) AS R FROM LOGS");
			if (sqlRes == null)
				return;
			sqlRes.next();
			countTotal = sqlRes.getLong("R");

			// STORAGE_DEVICES_LOGS stores its timestamp in TIME_LOG rather than LOGTIME.
			whereStr = String.format("TIME_LOG<'%04d-%02d-%02d 00:00:00'", Y, M, D);
			query    = "SELECT COUNT(*) AS R FROM STORAGE_DEVICES_LOGS WHERE " + whereStr;
			sqlRes = connection.query(query);
			if (sqlRes == null)
				return;
			sqlRes.next();
			countDelete += sqlRes.getLong("R");

			sqlRes = connection.query("SELECT COUNT(*) AS R FROM STORAGE_DEVICES_LOGS");
			if (sqlRes == null)
				return;
			sqlRes.next();
			countTotal += sqlRes.getLong("R");

			// The log connection is closed before reassigning, so only the pooled connection
			// is released in finally.
			connection.close();
			connection = SqlPool.alloc();

			// Only ended guest bindings (non-null DATEFIN) are counted, in both the total and the
			// deletable figures, so open bindings never show up.
			whereStr = String.format("DATEFIN IS NOT NULL AND DATEFIN<'%04d-%02d-%02d 00:00:00'", Y, M, D);
			query    = "SELECT COUNT(*) AS R FROM GUESTBINDINGS WHERE " + whereStr;
			sqlRes = connection.query(query);
			if (sqlRes == null)
				return;
			sqlRes.next();
			countDelete += sqlRes.getLong("R");

			sqlRes = connection.query("SELECT COUNT(*) AS R FROM GUESTBINDINGS WHERE DATEFIN IS NOT NULL");
			if (sqlRes == null)
				return;
			sqlRes.next();
			countTotal += sqlRes.getLong("R");

			sqlRes.close();

			// Each helper allocates its own pooled connection while this method still holds one.
			countDelete += getCountDelete("USERLOG");
			countDelete += getCountDelete("PAYLOG");
			countDelete += getCountDelete("ALARMLOG");

			countTotal += getCountTotal("USERLOG");
			countTotal += getCountTotal("PAYLOG");
			countTotal += getCountTotal("ALARMLOG");

			// Default-locale DecimalFormat adds grouping separators, e.g. 1234567 shows as
			// "1,234,567" in an English locale.
			DecimalFormat df = new DecimalFormat();

			protocolsTotal.setText(df.format(countTotal));
			protocolsToDelete.setText(df.format(countDelete));
			protocolsRemain.setText(df.format(countTotal - countDelete));

		} catch (Exception e) {
			Common.logException(e);
		} finally {
			SqlPool.release(connection);
		}
	}

	/**
	 * Counts all rows of a main-database table on a separately pooled connection. It returns 0 on
	 * a null result or an exception (which is logged), so a failing table lowers the total.
	 */
	private long getCountTotal(String mainDbTableName) {
		SqlConnection connection = null;
		long countTotal = 0;

		try {
			connection = SqlPool.alloc();
			ResultSet sqlRes = connection.query("SELECT COUNT(*) AS R FROM " + mainDbTableName);
			if (sqlRes == null)
				return 0;
			sqlRes.next();
			countTotal = sqlRes.getLong("R");
			sqlRes.close();
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			SqlPool.release(connection);
		}

		return countTotal;
	}

	/**
	 * Counts rows of a main-database table whose LOGTIME falls before the picker's selected day.
	 * The table must have a LOGTIME column. It returns 0 on null or error, like getCountTotal.
	 */
	private long getCountDelete(String mainDbTableName) {
		SqlConnection connection = null;
		long countDelete = 0;

		try {
			connection = SqlPool.alloc();

			Calendar cal = Common.createCalendar();
			cal.setTime(dateBeforeChooser.getSelectedDate());
			int Y1 = cal.get(Calendar.YEAR);
			int M1 = cal.get(Calendar.MONTH) + 1;     // beware: January = 0 !
			int D1 = cal.get(Calendar.DAY_OF_MONTH);

			String whereStr = String.format("LOGTIME<'%04d-%02d-%02d 00:00:00'", Y1, M1, D1);
			String query    = "SELECT COUNT(*) AS R FROM " + mainDbTableName + " WHERE " + whereStr;
			ResultSet sqlRes = connection.query(query);
			if (sqlRes == null)
				return 0;
			sqlRes.next();
			countDelete = sqlRes.getLong("R");
			sqlRes.close();
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			SqlPool.release(connection);
		}

		return countDelete;
	}

	/**
	 * The constructor already runs the count queries, so a failure there is reported as a database
	 * access error instead of opening the dialog.
	 */
	public static void execute(JFrame owner) {
		try {
			DeleteProtocolsDialog instance = new DeleteProtocolsDialog(owner);
			instance.setVisible(true);
		} catch (Exception e) {
			Common.logException(e);
			Common.error(owner, Common.getStr("Common.errorAccessingDb"));
		}
	}

	/**
	 * Only opens the confirmation dialog; nothing is deleted until its Delete button is pressed.
	 */
	public void onDeleteClick() {
		try {
			DeleteConfirmationDialog instance = new DeleteConfirmationDialog(this);
			instance.setVisible(true);
		} catch (Exception e) {
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
		}
	}

	/**
	 * If sphinxd is registered and not stopped, the user is asked to stop it, and the method gives
	 * up unless the state is then SERVICE_STOPPED. A NOT_REGISTERED result after that dialog also
	 * aborts.
	 */
	private void onDeleteConfirmClick() {
		if ((ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.NOT_REGISTERED) &&
				(ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED)) {
			StopSphinxdDialog.execute(this);
			if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) // Current state not correct
				return;
		}

		WaitDialog waitDialog = new WaitDialog(owner);
		waitDialog.setText(Common.getStr("AdminUI.Mysql.Service.Protocols.Deleting"));
		waitDialog.setAction(new Runnable() {

			@Override
			public void run() {
				SqlConnection mainConnection = null;
				SqlConnection logConnection  = null;
				try {
					Calendar xCal = Common.createCalendar();
					// The cutoff is read again from the picker when the action runs, not taken
					// from the earlier count.
					xCal.setTime(dateBeforeChooser.getSelectedDate());
					int Y = xCal.get(Calendar.YEAR);
					int M = xCal.get(Calendar.MONTH) + 1;     // beware: January = 0 !
					int D = xCal.get(Calendar.DAY_OF_MONTH);

					// A dedicated log connection, closed directly in finally instead of being
					// returned to the pool.
					logConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");

					String whereStr = String.format("LOGTIME<'%04d-%02d-%02d 00:00:00'", Y, M, D);
					String sQuery   = "DELETE FROM LOGS WHERE " + whereStr;
					logConnection.update(sQuery);

					whereStr = String.format("TIME_LOG<'%04d-%02d-%02d 00:00:00'", Y, M, D);
					sQuery   = "DELETE FROM STORAGE_DEVICES_LOGS WHERE " + whereStr;
					logConnection.update(sQuery);

					mainConnection = SqlPool.alloc();

					whereStr = String.format("DATEFIN IS NOT NULL AND DATEFIN<'%04d-%02d-%02d 00:00:00'", Y, M, D);
					sQuery   = "DELETE FROM GUESTBINDINGS WHERE " + whereStr;
					mainConnection.update(sQuery);

					// Must follow the GUESTBINDINGS delete: it removes rule bindings whose
					// BINDING_ID no longer matches any guest binding, including those just
					// orphaned.
					sQuery   = "DELETE FROM GUESTRULEBINDINGS WHERE NOT BINDING_ID IN (SELECT ID FROM GUESTBINDINGS)";
					mainConnection.update(sQuery);


					// These helpers catch and log their own errors, so one failing table doesn't
					// stop the next. A throw from the direct updates above skips all remaining
					// steps.
					deleteFromMain("USERLOG",  Y, M, D);
					deleteFromMain("PAYLOG",   Y, M, D);
					deleteFromMain("ALARMLOG", Y, M, D);

					// Service-database events are purged last, with the same midnight cutoff.
					deleteFromServiceDb(Y, M, D);

				} catch (Exception ex) {
					// Errors here are only printed to standard output, not passed to
					// Common.logException.
					System.out.println("Error accessing to database - onDeleteClick()");
				} finally {
					SqlPool.release(mainConnection);
					if (logConnection != null) {
						try {
							logConnection.close();
						} catch (Exception ex) {
							Common.logException(ex);
						}
					}
				}
			}
		});
		waitDialog.execute();
	}

	/**
	 * Deletes rows with LOGTIME before the given day from a main-database table on its own pooled
	 * connection, logging any failure.
	 */
	private void deleteFromMain(String mainDbTableName, int Y, int M, int D) {
		SqlConnection connection = null;

		try {
			connection = SqlPool.alloc();

			String whereStr = String.format("LOGTIME<'%04d-%02d-%02d 00:00:00'", Y, M, D);
			String sQuery   = "DELETE FROM " + mainDbTableName + " WHERE " + whereStr;
			connection.update(sQuery);
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			SqlPool.release(connection);
		}
	}

	/**
	 * Purges saturated_events and then parsed_events in the events service database, in that
	 * order. The connection comes from the factory and is closed, not pooled.
	 */
	private void deleteFromServiceDb(int Y, int M, int D) {
		SqlConnection connection = null;

		try {
			connection = SqlConnectionFactory.createServiceDbSqlConnection(WebService.EVENTS);
			String deleteFromParsedEvents   = "delete from parsed_events where event_timestamp < '%04d-%02d-%02d 00:00:00'";
			String deleteFromSaturatedEvent = "delete from saturated_events where event_timestamp < '%04d-%02d-%02d 00:00:00'";
			connection.update(String.format(deleteFromSaturatedEvent, Y, M, D));
			connection.update(String.format(deleteFromParsedEvents,   Y, M, D));
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
					Common.logException(ex);
				}
			}
		}
	}

	/**
	 * A non-static inner class, so it reads the enclosing dialog's countDelete and calls its
	 * onDeleteConfirmClick directly.
	 */
	public class DeleteConfirmationDialog extends TCDialog {
		private final DeleteProtocolsDialog deleteProtocolsOwner;

		public DeleteConfirmationDialog(DeleteProtocolsDialog owner) {
			super(owner, Common.getStr("AdminUI.Mysql.Service.Protocols.Confirmation.Title"));

			this.deleteProtocolsOwner = owner;

			setSize(450, 170);
			center();
			setLayout(null);
			getRootPane().setWindowDecorationStyle(JRootPane.ERROR_DIALOG);

			DecimalFormat df = new DecimalFormat();

			JLabel deleteLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.Confirmation.Delete", df.format(countDelete)));
			add(deleteLabel);
			deleteLabel.setBounds(10, 10, 420, 20);

			JLabel warningBeginLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.Confirmation.WarningBegin"));
			add(warningBeginLabel);
			warningBeginLabel.setBounds(10, 35, 440, 20);
			warningBeginLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

			JLabel warningEndLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Protocols.Confirmation.WarningEnd"));
			add(warningEndLabel);
			warningEndLabel.setBounds(10, 60, 420, 20);

			JButton delete = new JButton(Common.getStr("AdminUI.Mysql.Service.Protocols.Delete"));
			delete.setBounds(15, 95, 120, 30);
			add(delete);
			// Both dialogs close after onDeleteConfirmClick returns, even when it aborted because
			// sphinxd was not stopped.
			delete.addActionListener(e -> {
				onDeleteConfirmClick();
				dispose();
				deleteProtocolsOwner.dispose();
			});

			JButton cancel = new JButton(Common.getStr("AdminUI.Mysql.Service.Protocols.Cancel"));
			cancel.setBounds(255, 95, 120, 30);
			add(cancel);
			// Cancel also closes the parent dialog, so the whole deletion flow ends here.
			cancel.addActionListener(e -> {
				dispose();
				deleteProtocolsOwner.dispose();
			});
		}
	}
}
