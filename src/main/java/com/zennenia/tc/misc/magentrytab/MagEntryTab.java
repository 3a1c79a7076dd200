/*
 * Shows a swipe-card check-in screen. MagEntryTab registers as a listener of the MagReader
 * singleton, and looks up each card string it receives in the PERSONAL table. It then shows the
 * holder's name, last pass time and photo, and gives a verdict in the bottom label. A pass is
 * recorded only when the holder has no last pass or the last pass is more than one calendar month
 * old; recording writes a binary LOGS row and stamps PERSONAL.LOCATIONACT. After each card result
 * a countdown guarded by lock is set, and a once-per-second timer task returns the screen to the
 * idle prompt when it runs out.
 */
package com.zennenia.tc.misc.magentrytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class MagEntryTab extends MainWindowTab implements MagReaderListener {
	public static String ICON_NAME = "icon-people.png";
	public static String ICON_TEXT = "";
	public static String TOOLTIP_TEXT = Common.getStr("Misc.MagEntryTab.Title");

	JSplitPane leftRightSplitPane;
	JPanel leftPanel;
	JScrollPane descScroll;
	JTextArea descField;
	PhotoPanel photoPanel;

	JLabel bottomLabel;
	Font fontPlain;
	
	/**
	 * Guards countdownValue, which is changed both by the shared timer's thread and by the thread
	 * that delivers card reads.
	 */
	private final Object lock = new Object();
	/**
	 * Seconds left before the screen resets to idle; 0 means no reset is pending, so the timer
	 * task leaves the display alone.
	 */
	Integer countdownValue = 0;	// in seconds

	public MagEntryTab() {
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());
		
		// One 40-point font derived from the panel's font is shared by the description area and
		// the bottom label.
		this.fontPlain = this.getFont().deriveFont(40.0f);

		leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
		add(leftRightSplitPane, BorderLayout.CENTER);

		// Every divider move, including the one made by the restore below, is saved to the session
		// through onLeftRightSplitMove.
		leftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String propName = evt.getPropertyName();
				if (propName.equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
					onLeftRightSplitMove();
				}
			}
		});

		leftPanel = new JPanel();
		leftRightSplitPane.setLeftComponent(leftPanel);
		leftPanel.setLayout(new BorderLayout());
		
		descField = new TextAreaWithContextMenu();
		descField.setFont(fontPlain);
		descField.setEditable(false);
		descField.setLineWrap(true);
		descField.setWrapStyleWord(true);
		descField.setBackground(leftPanel.getBackground());
		descScroll = new JScrollPane(descField);
		leftPanel.add(descScroll, BorderLayout.CENTER);

		photoPanel = new PhotoPanel();
		leftRightSplitPane.setRightComponent(photoPanel);

		this.bottomLabel = new JLabel();
		bottomLabel.setPreferredSize(new Dimension(100, 100));
		bottomLabel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
		bottomLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		bottomLabel.setFont(fontPlain);
		bottomLabel.setOpaque(true);
		bottomLabel.setVerticalAlignment(SwingConstants.CENTER);
		bottomLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(bottomLabel, BorderLayout.SOUTH);

		// restore parameters
		int iValue = Session.getParamI("MagEntryTab.dividerLocation");
		// A negative stored value leaves the split pane at its default divider position.
		if (iValue >= 0) {
			leftRightSplitPane.setDividerLocation(iValue);
		}
		
		displayNoCard();
		
		// After this, card reads arrive on MagReader's read thread and call onMagCardRead
		// directly; the first get() also starts that thread.
		MagReader.get().addListener(this);
		MagReader.get().setPortName(Configuration.get().getValue("Misc.MagEntryTab.ComPort"));
		
		// run timer
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		};
		// First tick after one second, then one every second, each driving the countdown in
		// onTimer.
		Common.getTimer().scheduleAtFixedRate(timerTask, 1000, 1000);
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		displayNoCard();
	}

	@Override
	public void onFocusLost() {
	}
	
	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}

	private void onLeftRightSplitMove() {
		int iValue = leftRightSplitPane.getDividerLocation();
		Session.setParam("MagEntryTab.dividerLocation", iValue);
	}

	/**
	 * Idle state: empty description, gray default prompt, and the photo panel set to employee -1,
	 * the same value used for an unknown card.
	 */
	private void displayNoCard() {
		descField.setText("");
		bottomLabel.setText(Common.getStr("Misc.MagEntryTab.BottomLine.Default"));
		bottomLabel.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
		bottomLabel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
		photoPanel.setEmp(-1, null);
	}
	
	/**
	 * Records a pass in two independent steps: a LOGS row whose LOGDATA is an 18-byte record, then
	 * PERSONAL.LOCATIONACT set to the same timestamp. An exception in the first step does not stop
	 * the second, and dir is copied into the record unchanged.
	 */
	private void regPass(int emp, int dir) {
		Date now = new Date();

		SqlConnection xSqlConnection = null;
		try {
			// write to log
			xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
			
			// Only LOGDATA is a bound parameter; the time and emp are formatted into the SQL text.
			final String query = String.format("INSERT INTO LOGS (LOGTIME,AREA,LOGDATA,EMPHINT,DEVHINT)" +
					" VALUES ('"+Common.formatDatetime(now)+"',0,?,%d,1)", emp);
			
			// 23-5 gives an 18-byte buffer, indices 0 to 17, all of which are filled below.
			byte[] bData = new byte[23-5];
			bData[0] = (byte)0xfe;	//header
			bData[1] = 6;	// code
			bData[2] = 0;	// data size
			bData[3] = 1;	// data size
			bData[4] = (byte)dir;	// direction
			bData[5] = 3;		// terminal type (3=mag)
			
			// employee id
			bData[6] = (byte)((emp >>24)&0xff);
			bData[7] = (byte)((emp >>16)&0xff);
			bData[8] = (byte)((emp >>8)&0xff);
			bData[9] = (byte)(emp &0xff);
			
			bData[10] = 0;
			bData[11] = 0;
			bData[12] = 0;
			bData[13] = 0;
			
			// none
			bData[14] = 0;
			bData[15] = 0;
			bData[16] = 0;
			bData[17] = 0;
			
			xSqlConnection.update(query, new Object[] {bData});
			
		} catch (Exception xE) {
		} finally {
			if (xSqlConnection != null) {
				xSqlConnection.close();
				xSqlConnection = null;
			}
		}

		// update Personal table
		try {
			// Uses a pooled connection, unlike the log write, which opens its own TC-DB-LOG
			// connection and closes it.
			xSqlConnection = SqlPool.alloc();
			xSqlConnection.update("UPDATE PERSONAL SET LOCATIONACT='"+Common.formatDatetime(now)+"' WHERE ID="+emp);
		} catch (Exception xE) {
			Common.log("Error: " + xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	@Override
	public void onMagCardRead(String data) {
		// Cancels any pending reset first, so the previous card's countdown cannot clear this
		// card's result; setTimer restarts it once the result is shown.
		synchronized (lock) {
			countdownValue = 0;
		}
		// check data in DB 
		SqlConnection xSqlConnection = null;

		int id = -1;
		String name = "";
		Date locationAct = null;
		
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,NAME,LOCATIONACT FROM PERSONAL WHERE"
					+" STATUS='AVAILABLE' AND TYPE='EMP' AND TABID=?", data);
			// Only the first AVAILABLE EMP row whose TABID equals the card string is used.
			if (xSqlRes.next()) {
				id = xSqlRes.getInt("ID");
				name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				locationAct = xSqlRes.getTimestamp("LOCATIONACT");
			} else {
				// Not found
				descField.setText(Common.getStr("Misc.MagEntryTab.Text.Number")+" "+data);
				bottomLabel.setText(Common.getStr("Misc.MagEntryTab.BottomLine.UnknownCard"));
				bottomLabel.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
				bottomLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
				photoPanel.setEmp(-1,  null);
				setTimer();
				Common.log("Card is not found");
				return;
			}
		} catch (Exception xE) {
			Common.log("Error: " + xE);
			displayNoCard();
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		Common.log("Card data: ID="+id+", name=["+name+"], locationAct="+locationAct);
		
		final String lastPassStr = locationAct==null ? Common.getStr("common.noInBrackets") : Common.formatDatetime(locationAct);

		descField.setText(Common.getStr("Misc.MagEntryTab.Text.Number")+" "+data+"\n"+
				Common.getStr("Misc.MagEntryTab.Text.Name")+" "+name+"\n"+
				Common.getStr("Misc.MagEntryTab.Text.LastPass")+" "+lastPassStr);

		// A holder with no recorded pass is always admitted and recorded.
		if (locationAct == null) {
			bottomLabel.setText(Common.getStr("Misc.MagEntryTab.BottomLine.CheckSucc"));
			bottomLabel.setBackground(ColorHandler.BackgroundColor.SUCCESS.getColor());
			bottomLabel.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
			regPass(id, 2);
		} else {
			// check if time is elapsed
			GregorianCalendar xCalTemp = Common.createCalendar();
			xCalTemp.setTime(locationAct);
			xCalTemp.add(GregorianCalendar.MONTH, 1);

			final Date now = new Date();
			if (xCalTemp.getTime().before(now)) {
				bottomLabel.setText(Common.getStr("Misc.MagEntryTab.BottomLine.CheckSucc"));
				bottomLabel.setBackground(ColorHandler.BackgroundColor.SUCCESS.getColor());
				bottomLabel.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
				regPass(id, 2);
			} else {
				bottomLabel.setText(Common.getStr("Misc.MagEntryTab.BottomLine.AlreadyInside"));
				bottomLabel.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
				bottomLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			}
		}
		
		// Admitted and refused known cards alike show the photo for id and start the 6-second
		// reset.
		photoPanel.setEmp(id, null);
		setTimer();
	}
	
	/**
	 * Counts down only while positive, so the idle screen is redrawn once per card result: the 6
	 * set by setTimer reaches 0 on the sixth tick, and later ticks do nothing.
	 */
	private void onTimer() {
		synchronized (lock) {
			if (countdownValue > 0) {
				countdownValue--;
				if (countdownValue == 0) {
					displayNoCard();
				}
			}
		}
	}
	
	/**
	 * Restarts the countdown at 6 even if one is already running.
	 */
	private void setTimer() {
		synchronized (lock) {
			// 6 seconds
			countdownValue = 6;
		}
	}

}
