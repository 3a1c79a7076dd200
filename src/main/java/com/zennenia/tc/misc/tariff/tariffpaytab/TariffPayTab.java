/*
 * Runs a pay-desk tab that turns a card read into a paid exit. A read card is matched to an
 * available employee, and only employees with an ancestor in the PERSONAL tree named as the
 * special department are accepted. The entry time is the latest IN pass at the perimeter access
 * points in the last ten days, and the exit time is the moment of reading. The operator picks a
 * tariff by clicking its row or typing its digit, which computes a staged cost. Allow (button,
 * space or Enter) sends an ALLOW command to the configured access point, logs the stay and cost
 * into SP_SRT_LOG, and clears the per-card fields that updateDisplayedData renders.
 */
package com.zennenia.tc.misc.tariff.tariffpaytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.misc.tariff.tariffdb.Tariff;
import com.zennenia.tc.misc.tariff.tariffdb.TariffDataHolder;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.TimeFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class TariffPayTab extends MainWindowTab {

	public static String ICON_NAME = "icon-control.png";
	public static String ICON_TEXT = Common.getStr("Misc.TariffPayTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("Misc.TariffPayTab.Title");

	/**
	 * Set by onFocusGet and cleared by onFocusLost; onKeyEvent drops every key while this is
	 * false, because the key post-processor is global and sees keys typed anywhere in the
	 * application.
	 */
	private boolean hasFocus = false;

	/**
	 * Key of the last accepted card; null means no card, which hides every row and the button and
	 * makes onAllowPressed do nothing.
	 */
	private byte[] key = null;
	private int empId = -1;

	private Date inDate = null;
	private Date outDate = null;
	/**
	 * Total and per-band costs use -1 for "not computed": costField then shows NoData, and the log
	 * writes each -1 part as 0.
	 */
	private double cost = -1;
	private double costS1 = -1;
	private double costS2 = -1;
	private double costS3 = -1;
	/**
	 * Selected tariff, compared by reference with the entries of tariffs both for highlighting and
	 * for detecting a reselection.
	 */
	private Tariff tariff = null;

	/**
	 * Background captured before the tariff labels become opaque, used to paint the rows that are
	 * not selected.
	 */
	private Color tariffValueLabelBgColor;
	
	private JLabel inLabel, inField;
	private JLabel outLabel, outField;
	private JLabel durationLabel, durationField;
	private JLabel costLabel, costField;
	private JLabel tariffLabel;
	/**
	 * Tariffs sorted by number; index i of tariffs and of tariffValueLabels always describe the
	 * same row.
	 */
	private Tariff tariffs[];
	private JLabel tariffValueLabels[];
	private JButton allowButton;

	/**
	 * Access point that receives the ALLOW command; a value of 0 or less makes onAllowPressed
	 * neither send nor log.
	 */
	private int apId;
	/**
	 * Access points whose IN passes count as an entry when updateInDate scans the log.
	 */
	private ApMask apMask;

	public TariffPayTab() {
		reinitComponents();

		apId = Configuration.get().getValueInt("Misc_StayPayTabAp");
		apMask = new ApMask();
		apMask.parseString(Configuration.get().getValue("Misc_StayPayTabPerimApList"));

		// The post-processor returns false so that further processing of the event continues; it
		// lets digits and space reach the tab even when a child component has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(
				new KeyEventPostProcessor() {
					@Override
					public boolean postProcessKeyEvent(KeyEvent e) {
						onKeyEvent(e);
						// return false to allow another call of processing
						return false; // before the default KeyboardFocusManager's postProcessKeyEvent
					}
				});
	}

	/**
	 * Rebuilds the whole panel: fixed rows for in, out, duration and cost, one row per tariff
	 * reloaded from the database, then the allow button, and finally renders the current per-card
	 * state. It runs at construction and on every focus gain, so tariff changes in the database
	 * appear next time the tab is shown.
	 */
	private void reinitComponents() {
		this.removeAll();

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		Font bigFont = new Font("SansSerif", Font.PLAIN, 28);

		Dimension paramNameDimension = new Dimension(400, 35);
		Dimension tariffParamNameDimension = new Dimension(200, 35);
		Dimension paramValueDimension = new Dimension(500, 35);
		Dimension tariffParamValueDimension = new Dimension(700, 35);
		int rowSpacing = 5;
		Dimension leftSpacingDimension = new Dimension(20, 35);
		int topSpacing = 20;
		Dimension buttonDimension = new Dimension(900, 35);

		this.add(Box.createVerticalStrut(topSpacing));

		JPanel rowPanel = new JPanel();
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.LINE_AXIS));
		this.add(rowPanel);
		{
			rowPanel.add(Box.createRigidArea(leftSpacingDimension));

			inLabel = new JLabel(Common.getStr("Misc.TariffPayTab.In"));
			inLabel.setFont(bigFont);
			inLabel.setPreferredSize(paramNameDimension);
			inLabel.setMinimumSize(paramNameDimension);
			inLabel.setMaximumSize(paramNameDimension);
			rowPanel.add(inLabel);

			inField = new JLabel(" ");
			inField.setFont(bigFont);
			inField.setBorder(new LineBorder(Color.BLACK));
			inField.setPreferredSize(paramValueDimension);
			inField.setMinimumSize(paramValueDimension);
			inField.setMaximumSize(paramValueDimension);
			rowPanel.add(inField);

			rowPanel.add(Box.createHorizontalGlue());
		}
		this.add(Box.createVerticalStrut(rowSpacing));

		rowPanel = new JPanel();
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.LINE_AXIS));
		this.add(rowPanel);
		{
			rowPanel.add(Box.createRigidArea(leftSpacingDimension));

			outLabel = new JLabel(Common.getStr("Misc.TariffPayTab.Out"));
			outLabel.setFont(bigFont);
			outLabel.setPreferredSize(paramNameDimension);
			outLabel.setMinimumSize(paramNameDimension);
			outLabel.setMaximumSize(paramNameDimension);
			rowPanel.add(outLabel);

			outField = new JLabel(" ");
			outField.setFont(bigFont);
			outField.setBorder(new LineBorder(Color.BLACK));
			outField.setPreferredSize(paramValueDimension);
			outField.setMinimumSize(paramValueDimension);
			outField.setMaximumSize(paramValueDimension);
			rowPanel.add(outField);

			rowPanel.add(Box.createHorizontalGlue());
		}
		this.add(Box.createVerticalStrut(rowSpacing));

		rowPanel = new JPanel();
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.LINE_AXIS));
		this.add(rowPanel);
		{
			rowPanel.add(Box.createRigidArea(leftSpacingDimension));

			durationLabel = new JLabel(Common.getStr("Misc.TariffPayTab.Duration"));
			durationLabel.setFont(bigFont);
			durationLabel.setPreferredSize(paramNameDimension);
			durationLabel.setMinimumSize(paramNameDimension);
			durationLabel.setMaximumSize(paramNameDimension);
			rowPanel.add(durationLabel);

			durationField = new JLabel(" ");
			durationField.setFont(bigFont);
			durationField.setBorder(new LineBorder(Color.BLACK));
			durationField.setPreferredSize(paramValueDimension);
			durationField.setMinimumSize(paramValueDimension);
			durationField.setMaximumSize(paramValueDimension);
			rowPanel.add(durationField);

			rowPanel.add(Box.createHorizontalGlue());
		}
		this.add(Box.createVerticalStrut(rowSpacing));

		rowPanel = new JPanel();
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.LINE_AXIS));
		this.add(rowPanel);
		{
			rowPanel.add(Box.createRigidArea(leftSpacingDimension));

			costLabel = new JLabel(Common.getStr("Misc.TariffPayTab.Cost"));
			costLabel.setFont(bigFont);
			costLabel.setPreferredSize(paramNameDimension);
			costLabel.setMinimumSize(paramNameDimension);
			costLabel.setMaximumSize(paramNameDimension);
			rowPanel.add(costLabel);

			costField = new JLabel(" ");
			costField.setFont(bigFont);
			costField.setBorder(new LineBorder(Color.BLACK));
			costField.setPreferredSize(paramValueDimension);
			costField.setMinimumSize(paramValueDimension);
			costField.setMaximumSize(paramValueDimension);
			rowPanel.add(costField);

			rowPanel.add(Box.createHorizontalGlue());
		}
		this.add(Box.createVerticalStrut(rowSpacing));

		// The holder is refreshed from the database before its count is read, so the arrays below
		// match the current tariff list.
		TariffDataHolder.get().updateFromDb();
		int tariffsCount = TariffDataHolder.get().getCount();

		tariffs = new Tariff[tariffsCount];
		tariffValueLabels = new JLabel[tariffsCount];

		tariffLabel = new JLabel(Common.getStr("Misc.TariffPayTab.Tariff"));
		tariffLabel.setFont(bigFont);
		tariffLabel.setPreferredSize(tariffParamNameDimension);
		tariffLabel.setMinimumSize(tariffParamNameDimension);
		tariffLabel.setMaximumSize(tariffParamNameDimension);

		for (int i = 0; i < tariffsCount; i++) {
			tariffs[i] = TariffDataHolder.get().getItem(i);
		}

		// Ascending order by number, so the rows read top to bottom in the same order as the digit
		// keys.
		Arrays.sort(tariffs, new Comparator<Tariff>() {
			@Override
			public int compare(Tariff o1, Tariff o2) {
				return o1.getNumber() - o2.getNumber();
			}
		});

		// Read before any label is made opaque, so it is the panel's own background.
		tariffValueLabelBgColor = getBackground();
		
		MouseListener tariffValueLabelMouseListener = new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				onClickOnTariffValueLabel(e);
			}
			@Override 
			public void mouseEntered(MouseEvent e) {
			}
			@Override
			public void mouseExited(MouseEvent e) {
			}
			@Override
			public void mousePressed(MouseEvent e) {
			}
			@Override
			public void mouseReleased(MouseEvent e) {
			}
		};

		for (int i = 0; i < tariffsCount; i++) {
			rowPanel = new JPanel();
			rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.LINE_AXIS));
			this.add(rowPanel);
			{
				rowPanel.add(Box.createRigidArea(leftSpacingDimension));
				// Only the first tariff row carries the caption; later rows get a rigid area of
				// the same size so all value labels line up in one column. With no tariffs the
				// caption is never added.
				rowPanel.add(i == 0 ? tariffLabel : Box.createRigidArea(tariffParamNameDimension));

				tariffValueLabels[i] = new JLabel(Integer.toString(tariffs[i].getNumber()) + ": " + tariffs[i].getName());
				tariffValueLabels[i].setFont(bigFont);
				tariffValueLabels[i].setBorder(new LineBorder(Color.BLACK));
				tariffValueLabels[i].setPreferredSize(tariffParamValueDimension);
				tariffValueLabels[i].setMinimumSize(tariffParamValueDimension);
				tariffValueLabels[i].setMaximumSize(tariffParamValueDimension);
				// A JLabel paints its background only when opaque, so without this the yellow
				// highlight would not show.
				tariffValueLabels[i].setOpaque(true);
				tariffValueLabels[i].addMouseListener(tariffValueLabelMouseListener);

				rowPanel.add(tariffValueLabels[i]);

				rowPanel.add(Box.createHorizontalGlue());
			}
		}
		this.add(Box.createVerticalStrut(rowSpacing));

		// Adds 15 pixels on top of the normal row gap to set the button apart from the tariff
		// list.
		this.add(Box.createVerticalStrut(rowSpacing*3));

		rowPanel = new JPanel();
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.LINE_AXIS));
		this.add(rowPanel);
		{
			rowPanel.add(Box.createRigidArea(leftSpacingDimension));

			allowButton = new JButton(Common.getStr("Misc.TariffPayTab.Allow"));
			allowButton.setFont(bigFont);
			allowButton.setPreferredSize(buttonDimension);
			allowButton.setMinimumSize(buttonDimension);
			allowButton.setMaximumSize(buttonDimension);
			allowButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent xEvent) {
					onAllowPressed();
				}
			});
			rowPanel.add(allowButton);

			rowPanel.add(Box.createHorizontalGlue());
		}
		this.add(Box.createVerticalStrut(rowSpacing));

		this.add(Box.createVerticalGlue());

		updateDisplayedData();
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		// Rebuilding before setting the flag means keys are ignored until the new components
		// exist.
		reinitComponents();
		hasFocus = true;
	}

	@Override
	public void onFocusLost() {
		hasFocus = false;
	}

	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}

	/**
	 * Visibility of every row and the button follows key alone; values fall back to NoData when an
	 * input is missing. Duration is the gap in whole seconds handed to TimeFormat, e.g. in
	 * 10:00:00 and out 11:30:00 give 5400.
	 */
	private void updateDisplayedData() {
		inLabel.setVisible(key != null);
		inField.setVisible(key != null);
		inField.setText(inDate == null ? Common.getStr("Misc.TariffPayTab.NoData") : Common.formatDatetime(inDate));
		outLabel.setVisible(key != null);
		outField.setVisible(key != null);
		outField.setText(outDate == null ? Common.getStr("Misc.TariffPayTab.NoData") : Common.formatDatetime(outDate));
		durationLabel.setVisible(key != null);
		durationField.setVisible(key != null);
		durationField.setText((inDate == null || outDate == null) ? Common.getStr("Misc.TariffPayTab.NoData") : TimeFormat.format((int)((outDate.getTime() - inDate.getTime())/1000)));
		costLabel.setVisible(key != null);
		costField.setVisible(key != null);
		// Cost shows only when both dates and a tariff exist and calculateCost has produced a
		// value.
		costField.setText((inDate == null || outDate == null || tariff == null || cost == -1) ? Common.getStr("Misc.TariffPayTab.NoData") : Double.toString(cost));
		tariffLabel.setVisible(key != null);
		for (int i = 0; i < tariffValueLabels.length; i++) {
			JLabel l = tariffValueLabels[i];
			Tariff t = tariffs[i];
			l.setVisible(key != null);
			l.setBackground(t == tariff ? Color.YELLOW : tariffValueLabelBgColor);
		}
		allowButton.setVisible(key != null);
		// The button stays visible with a card but is usable only after a tariff is chosen.
		allowButton.setEnabled(tariff != null);
	}

	/**
	 * Returns the ID from the first row of an available EMP record whose CODEKEY equals the card
	 * key, or -1 when there is no row or the query fails; the pooled connection is released in
	 * either case.
	 */
	private int getEmpId(byte[] bKey) {
		int r = -1;
		SqlConnection xSqlConnection = null;
		try {
			// Allocate SQL connection
			xSqlConnection = SqlPool.alloc();

			String sQuery = "SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?";
			ResultSet xSqlRes = xSqlConnection.query(sQuery, new Object[]{bKey});
			if (xSqlRes.next()) {
				r = xSqlRes.getInt("ID");
			}
		} catch (SQLException e) {
			return r;
		} finally {
			// Return SQL connection to the pool
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return r;
	}

	/**
	 * Clears inDate, then replays log passes from ten days before now up to now for this employee
	 * at the apMask access points. Only IN passes are kept, the latest winning; with none found
	 * inDate stays null and no cost can be computed. Parse errors are printed and whatever was
	 * found before the error is kept.
	 */
	private void updateInDate() {
		inDate = null;

		if (empId <= 0) {
			return;
		}

		Date date2 = new Date();
		Calendar cal = Common.createCalendar();
		cal.setTime(date2);
		cal.add(Calendar.DATE, -10);
		Date date1 = cal.getTime();

		Set<Integer> empSet = new HashSet<Integer>();
		empSet.add(empId);

		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(date1, date2);
		xDbLogParser.setFetchEmpIdSet(empSet);
		xDbLogParser.setFetchEmpId0(false);
		xDbLogParser.setFetchApIdSet(apMask);
		xDbLogParser.setFetchApId0(false);

		xDbLogParser.setEventDispatcher2(new LogEventAdapter() {
			@Override
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
				// The dispatcher may report events in any order, so only an IN later than the
				// one kept so far replaces it and the latest IN wins.
				if (apMask.get(iDev) && iEmp == empId && eDirection == LogEventDispatcher.Direction2.IN) {
					if (inDate == null || xDate.after(inDate)) {
						inDate = xDate;
					}
				}
			}
		});
		try {
			xDbLogParser.parse();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * An unknown card or one outside the special department only shows a message and leaves the
	 * previous card's state untouched. An accepted card resets every per-card field, so an earlier
	 * tariff choice is dropped.
	 */
	@Override
	public void onTabCardRead(String sKey, String sUid) {
		byte[] key = Common.strToKey(sKey);
		int empId = getEmpId(key);

		if (empId == -1) {
			Common.info(MainWindow.get(), Common.getStr("Misc.TariffPayTab.UnknownCard"));
			return;
		}

		if (!isEmpToProcess(empId)) {
			Common.info(MainWindow.get(), Common.getStr("Misc.TariffPayTab.WrongCard"));
			return;
		}

		this.key = key;
		this.empId = empId;
		this.inDate = null;
		this.outDate = null;
		this.cost = -1;
		this.costS1 = -1;
		this.costS2 = -1;
		this.costS3 = -1;
		this.tariff = null;
		// set 'inDate' also
		if (this.empId >= 1) {
			updateInDate();
		}
		// set 'outDate' also
		this.outDate = new Date();
		this.updateDisplayedData();
		// set focus to AllowButton
		this.allowButton.requestFocus();
	}

	/**
	 * Only KEY_TYPED is handled, so each keystroke acts once rather than also on press and
	 * release.
	 */
	private void onKeyEvent(KeyEvent e) {
		if (!hasFocus) {
			return;
		}
		if (e.getID() != KeyEvent.KEY_TYPED) {
			return;
		}
		if (e.getKeyChar() == ' ' || e.getKeyChar() == '\n') {
			// Space and Enter act like the button only while it is enabled, that is, once a tariff
			// is chosen.
			if (this.allowButton.isEnabled()) {
				onAllowPressed();
			}
		} else if (e.getKeyChar() >= '0' && e.getKeyChar() <= '9') {
			char c = e.getKeyChar();
			// Only one digit is read per key, so tariffs numbered above 9 can be chosen only by
			// clicking.
			onNumberEntered(c - '0');
		}
	}

	/**
	 * Selects the first tariff with the typed number; reselecting the current tariff skips
	 * recalculation, and a number with no tariff is ignored.
	 */
	private void onNumberEntered(int number) {
		for (int i = 0; i < this.tariffs.length; i++) {
			Tariff t = tariffs[i];
			if (t.getNumber() == number) {
				if (t != this.tariff) {
					this.tariff = t;
					calculateCost();
					updateDisplayedData();
				}
				return;
			}
		}
	}

	/**
	 * Charges in bands by the stay length t in seconds: below t1 the whole stay is billed at s1
	 * per started d1; from t1 up to t2 the whole stay at s2 per started d2; from t2 on, t2 at s2
	 * per d2 plus the rest at s3 per d3. Example with t1=3600, t2=10800, s1=2/d1=900,
	 * s2=5/d2=1800, s3=3/d3=3600: t=2000 gives 2*3=6; t=5400 gives 5*3=15; t=12000 gives
	 * 5*6+3*ceil(1200/3600)=30+3=33.
	 */
	private void calculateCost() {
		this.cost = -1;
		this.costS1 = -1;
		this.costS2 = -1;
		this.costS3 = -1;
		if (this.inDate == null || this.outDate == null || this.tariff == null) {
			return;
		}
		// Whole seconds; a negative gap, with entry after exit, falls into the zero-cost case
		// below.
		int t = (int)((this.outDate.getTime() - this.inDate.getTime())/1000);
		int t1 = this.tariff.getT1();
		int t2 = this.tariff.getT2();
		double s1 = this.tariff.getS1();
		double s2 = this.tariff.getS2();
		double s3 = this.tariff.getS3();
		int d1 = this.tariff.getD1();
		int d2 = this.tariff.getD2();
		int d3 = this.tariff.getD3();

		if (t < 0) {
			costS1 = 0;
			costS2 = 0;
			costS3 = 0;
		} else if (t < t1) {
			costS1 = s1 * Math.ceil(((double)t)/d1);
			costS2 = 0;
			costS3 = 0;
		} else if (t < t2) {
			costS1 = 0;
			costS2 = s2 * Math.ceil(((double)t)/d2);
			costS3 = 0;
		} else {
			costS1 = 0;
			costS2 = s2 * Math.ceil(((double)t2)/d2);
			costS3 = s3 * Math.ceil((((double)t)-t2)/d3);
		}

		this.cost = costS1 + costS2 + costS3;
	}

	/**
	 * Does nothing without an access point, a card or a server connection. A failed send is only
	 * printed and the stay is still logged. A failed log shows the error and keeps the current
	 * card state, otherwise every per-card field is cleared.
	 */
	private void onAllowPressed() {
		if (this.apId <= 0) {
			return;
		}
		if (this.key == null) {
			return;
		}
		if (!Server.get().isConnected()) {
			return;
		}
		/* send ALLOW command to AccessPoint */
		try {
			Message xMessage = new Message();
			// The payload is a count of one followed by the access point ID, the ALLOW and
			// PersPass flags, and the raw card key.
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_REMOTEKD2);
			xMessage.putInt(1); // count
			xMessage.putInt(this.apId);
			xMessage.putByte((byte)1); // ALLOW
			xMessage.putByte((byte)1); // PersPass
			xMessage.putBin(this.key, this.key.length);
			Server.get().sendAsync(xMessage);
		} catch (Exception e) {
			System.out.println(e);
		}
		/* log in database */
		SqlConnection xSqlConnection = null;
		try {
			// Allocate SQL connection
			xSqlConnection = SqlPool.alloc();

			// The null locale keeps the numbers unlocalized, so %f always writes a dot as decimal
			// separator. Missing dates become SQL null, a missing tariff becomes -1 and an
			// uncomputed cost part becomes 0.
			String sQuery = String.format((Locale) null,"INSERT INTO SP_SRT_LOG (LOGTIME,OBJID,TIME1,TIME2,TARIFFID,S1,S2,S3) VALUES "
					+ "('%s',%d,%s,%s,%d,%f,%f,%f)",
					Common.formatDatetime(new Date()),
					this.empId,
					this.inDate == null ? "null" : "'" + Common.formatDatetime(this.inDate) + "'",
					this.outDate == null ? "null" : "'" + Common.formatDatetime(this.outDate) + "'",
					this.tariff == null ? -1 : this.tariff.getId(),
					this.costS1 == -1 ? 0 : this.costS1,
					this.costS2 == -1 ? 0 : this.costS2,
					this.costS3 == -1 ? 0 : this.costS3);
			xSqlConnection.update(sQuery);
		} catch (Exception e) {
			System.out.println(e);
			Common.info(MainWindow.get(), e.toString());
			return;
		} finally {
			// Return SQL connection to the pool
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		/* init all info as in start window */
		this.key = null;
		this.empId = -1;
		this.inDate = null;
		this.outDate = null;
		this.cost = -1;
		this.costS1 = -1;
		this.costS2 = -1;
		this.costS3 = -1;
		this.tariff = null;
		this.updateDisplayedData();
	}

	/**
	 * Walks up the PERSONAL tree from the employee: at each step it reads the parent ID and
	 * returns false at a root (parent 0). Otherwise it returns true when the parent's decoded name
	 * equals the localized special-department name. The employee's own name is never tested, only
	 * its ancestors. Any exception is printed and yields false.
	 */
	private boolean isEmpToProcess(int empId) {
		SqlConnection xSqlConnection = null;
		try {
			// Allocate SQL connection
			xSqlConnection = SqlPool.alloc();

			int id = empId;
			while (id != 0) {

				String query = String.format((Locale) null, "SELECT PARENT_ID FROM PERSONAL WHERE ID=%d", id);
				ResultSet sqlRes = xSqlConnection.query(query);
				sqlRes.next();
				// The parent is read before any name check, so the starting record itself is
				// skipped.
				int parentId = sqlRes.getInt("PARENT_ID");
				if (parentId == 0) {
					return false;
				}

				query = String.format((Locale) null, "SELECT NAME FROM PERSONAL WHERE ID=%d", parentId);
				sqlRes = xSqlConnection.query(query);
				sqlRes.next();
				String depName = Common.bytesToStr(sqlRes.getBytes("NAME"));
				if (depName.equals(Common.getStr("Misc.TariffPayTab.SpecDep"))) {
					return true;
				}
				id = parentId;
			}			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		} finally {
			// Return SQL connection to the pool
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return false;
	}
	
	/**
	 * Finds the clicked row by comparing the event source with each label and selects the tariff
	 * at the same index; clicking the selected row again changes nothing.
	 */
	private void onClickOnTariffValueLabel(MouseEvent e) {
		for (int i = 0; i < this.tariffs.length; i++) {
			Tariff t = tariffs[i];
			JLabel l = tariffValueLabels[i];

			if (l == e.getSource()) {
				if (t != this.tariff) {
					this.tariff = t;
					calculateCost();
					updateDisplayedData();
				}
				return;
			}
		}		
	}
}
