/*
 * Drives the touch alarm screen as a CardLayout with three cards: welcome, deny and main. A card
 * read looks up the employee by key, collects the alarm lines that employee may see, sorts them by
 * name and hands their ids to the zone panel before showing the main card. A shared countdown in
 * seconds, ticked once per second by a timer task, returns the screen to the welcome card when it
 * reaches zero. Activity in the zone table resets it to 10 seconds, the deny card sets it to 5,
 * and the back button clears it. Two static checks read settings and licence fields to decide
 * whether the feature is enabled.
 */
package com.zennenia.tc.misc.touchalm;

import com.zennenia.tc.Common;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TouchAlmPanel extends JPanel {

	private Font bigFont;
	private CardLayout cardLayout;
	
	private JPanel welcomePanel;
	private JLabel welcomeLabel;
	
	private JPanel denyPanel;
	private JLabel denyLabel;
	
	private JPanel mainPanel;
	private TouchAlmZonePanel zonePanel;
	private JButton backButton;

	/**
	 * Seconds left before returning to the welcome card; 0 means no countdown is running. Guarded
	 * by hideTimerSync because the timer thread and UI callbacks both write it.
	 */
	private int hideTimer = 0;
	private Object hideTimerSync = new Object();
	
	
	public TouchAlmPanel() {
		
		this.bigFont = getFont().deriveFont(42f);
		
		this.welcomePanel = new JPanel();
		welcomePanel.setLayout(new BorderLayout());
		this.welcomeLabel = new JLabel(Common.getStr("Misc.TouchAlm.WelcomeLabel"));
		welcomePanel.add(welcomeLabel, BorderLayout.CENTER);
		welcomeLabel.setFont(this.bigFont);
		welcomeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		this.denyPanel = new JPanel();
		denyPanel.setLayout(new BorderLayout());
		this.denyLabel = new JLabel(Common.getStr("Misc.TouchAlm.DenyLabel"));
		denyPanel.add(denyLabel, BorderLayout.CENTER);
		denyLabel.setFont(this.bigFont);
		denyLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		denyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		this.mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		this.zonePanel = new TouchAlmZonePanel();
		mainPanel.add(zonePanel, BorderLayout.CENTER);
		zonePanel.addActivityListener(() -> setHideTimer(10) );

		this.backButton = new JButton(Common.getStr("Misc.TouchAlm.BackButton"));
		mainPanel.add(backButton,BorderLayout.SOUTH);
		backButton.setFont(this.bigFont);
		backButton.addActionListener((e) -> {
			// cancel hide timer
			setHideTimer(0);
			// show welcome panel -> allow user to switch card
			cardLayout.show(this, "welcome");
		});

		cardLayout = new CardLayout();
		setLayout(cardLayout);
			
		add(welcomeLabel, "welcome");
		add(denyLabel, "deny");
		add(mainPanel, "main");
		
		// Ticks every 1000 ms after a 1000 ms delay, so a value of 5 returns to the welcome card
		// after about five ticks.
		Common.getTimer().scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		}, 1000, 1000);
		
	}
	
	private void onTimer() {
		boolean fired = false;
		synchronized(hideTimerSync) {
			// A zero countdown is left alone, so clearing it to 0 stops the switch back to
			// welcome.
			if (hideTimer > 0) {
				hideTimer--;
				if (hideTimer <= 0) {
					fired = true;
				}
			}
		}
		// The card switch happens outside the lock, so the lock is held only for the counter
		// update.
		if (fired) {
			cardLayout.show(this, "welcome");
		}
	}
	
	private void setHideTimer(int secs) {
		synchronized(hideTimerSync) {
			hideTimer = secs;
		}
	}
	
	/**
	 * The deny message stays up for 5 seconds, then the timer shows the welcome card.
	 */
	private void showDenyPanel() {
		setHideTimer(5);
		cardLayout.show(this, "deny");
	}
	

	/**
	 * Resolves the key to an enabled, available employee and shows either the deny card or the
	 * main card with the lines that employee may see.
	 */
	public void onCardRead(String keyStr) {

		int empId = -1;
		HashSet<Integer> almRestrSet = null;
		
		byte[] key = Common.strToKey(keyStr);
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			// The key is bound twice, and the LEFT JOIN lets it match either the employee's own
			// code key or any extra key in PERSONAL_KEYS. Only the first matching row is used.
			ResultSet xSqlRes = xSqlConnection.query("SELECT PERSONAL.ID AS PERSONAL_ID,PERSONAL.USER_ALMRESTRICTION AS PERSONAL_ALMRESTR FROM PERSONAL LEFT JOIN PERSONAL_KEYS ON PERSONAL.ID=PERSONAL_KEYS.EMP_ID WHERE PERSONAL.TYPE='EMP' AND PERSONAL.STATUS='AVAILABLE' AND PERSONAL.USER_ENABLED=1 AND (PERSONAL.CODEKEY=? OR PERSONAL_KEYS.CODEKEY=?)",key,key);
			boolean empAlmRestriction = false;
			if (xSqlRes.next()) {
				empId = xSqlRes.getInt("PERSONAL_ID");
				empAlmRestriction = xSqlRes.getBoolean("PERSONAL_ALMRESTR");
				// With the restriction flag set, only the line ids in ALMBINDUSER are allowed. If
				// none are bound, the set stays empty, every line is filtered out and the deny
				// card is shown. A null set means no restriction.
				if (empAlmRestriction) {
					almRestrSet = new HashSet<>();
					xSqlRes = xSqlConnection.query("SELECT ALM_ID FROM ALMBINDUSER WHERE USER_ID="+empId);
					while(xSqlRes.next()) {
						almRestrSet.add(xSqlRes.getInt("ALM_ID"));
					}
				}
			} else {
				showDenyPanel();
				return;
			}

		} catch (Exception xE) {
			// On a database error the current card is left as it is.
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
			return;
		} finally {
			// Runs on every path, including the early return for an unknown key, so the pooled
			// connection is always released.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		ArrayList<Alarm> linesToShow = new ArrayList<>();
		
		Database.get();
		// The alarm data is reloaded from the database before filtering, so the list reflects the
		// current lines.
		Database.getAlarmDataHolder().updateFromDb();

		for (int i = 0;i < Database.getAlarmDataHolder().getCount();i++) {
			Database.get();
			Alarm alarm = Database.getAlarmDataHolder().getItem(i);
			if (!alarm.isLine()) {
				continue;
			}
			if (almRestrSet!=null && !almRestrSet.contains(alarm.getId())) {
				continue;
			}
			linesToShow.add(alarm);
		}
		
		if (linesToShow.size()<1) {
			showDenyPanel();
			return;
		}
		
		Collections.sort(linesToShow, new Comparator<Alarm>(){
			@Override
			public int compare(Alarm o1, Alarm o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		ArrayList<Integer> linesToShowIds = new ArrayList<>();
		for (Alarm x:linesToShow) {
			linesToShowIds.add(x.getId());
		}
		
		zonePanel.setLines(linesToShowIds);
		zonePanel.setEmp(empId);
		// Starts the 10 second countdown. Touch activity in the zone table restarts it through the
		// activity listener.
		setHideTimer(10);
		cardLayout.show(this, "main");
	}
	
	public void onCardReadError(String errorMessage) {
		Common.error(this, errorMessage);
	}


	/**
	 * True if the global MISC_TOUCHALM setting is above zero, or the licence field is, or the
	 * licence count is above zero and the active user's login is exactly "touchalm".
	 */
	public static boolean isFuncEnabled() {

		if (Globals.get().getInt("MISC_TOUCHALM") > 0) {
			return true;
		}

		if (ModuleManager.get().getInt(LicenceField.MISC_TOUCHALM) > 0) {
			return true;
		}

		if (ModuleManager.get().getInt(LicenceField.MISC_TOUCHALM_COUNT) > 0
				&& "touchalm".equals(ActiveUser.getUser().getLogin())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Same checks as isFuncEnabled, except that a positive licence count is enough on its own,
	 * with no login check.
	 */
	public static boolean isProfileAlmEditorEnabled() {
		
		if (Globals.get().getInt("MISC_TOUCHALM") > 0) {
			return true;
		}

		if (ModuleManager.get().getInt(LicenceField.MISC_TOUCHALM) > 0) {
			return true;
		}

		if (ModuleManager.get().getInt(LicenceField.MISC_TOUCHALM_COUNT) > 0) {
			return true;
		}

		return false;
	}

}
