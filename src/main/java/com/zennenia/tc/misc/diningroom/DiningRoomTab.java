/*
 * Runs a Swing tab for a dining-room checkpoint that decides, on each card read, whether an
 * employee may take a meal now. Radio buttons at the top pick the current time mode through the
 * shared TimeModeManager, and a button opens a report for the current day. onTabCardRead resolves
 * the card key to an available employee. It checks that the employee holds the dining-room account
 * type and that both configured menu items exist, shows the employee's text and photo, then calls
 * decideDinner. decideDinner reads the selected shift from the buttons, checks two per-employee
 * side parameters and today's pay log, withdraws the item cost on success, and paints the
 * permission field with the verdict and its reason.
 */
package com.zennenia.tc.misc.diningroom;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.diningroom.TimeModeManager.TimeMode;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.pay.AccType;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.PayLogDetails;
import com.zennenia.tc.pay.PayMenu;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class DiningRoomTab extends MainWindowTab{
	//------------------------------------------------------------------------------
	public static String ICON_NAME = "icon-people.png";
	/**
	 * Resolved once, when the class loads, through Common.getStr.
	 */
	public static String ICON_TEXT = Common.getStr("DiningRoomTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("DiningRoomTab.ToolTip");

	private static final boolean debugOutput = true;

	private JLabel cardPromptLabel;
	private EmpTextPanel empTextPanel;
	private PhotoPanel photoPanel;
	
	/**
	 * The ButtonGroup keeps one of these three selected at a time, and getCurrentDinnerNumber maps
	 * that selection to 0, 1 or 2.
	 */
	private JRadioButton notDinnerTimeButton;
	private JRadioButton dinnerTimeShift1Button;
	private JRadioButton dinnerTimeShift2Button;
	
	/**
	 * Read-only verdict display; each verdict branch in decideDinner sets its text, background and
	 * foreground together.
	 */
	private JTextField permissionField;

	//------------------------------------------------------------------------------
	private enum Permission{
		ALLOW,
		DENY;
		
		@Override
	    public String toString() {
			return Common.getStr("DiningRoomTab.Permission." + this.name());
		}
	};

	//------------------------------------------------------------------------------
	public DiningRoomTab(){

		//----- Init layout -----
		setLayout(new BorderLayout());
		// With a null layout every child is placed by setBounds, so the 948x130 preferred size has
		// to cover the lowest button (94+32=126) and the right edge of the report button
		// (315+600=915).
		JPanel xTimePanel = new JPanel();
		xTimePanel.setLayout(null);
		xTimePanel.setPreferredSize(new Dimension(948, 130));
		add(xTimePanel, BorderLayout.NORTH);

		{// vvv Time mode vvv
			JLabel xTimeTitleLabel = new JLabel();
			xTimeTitleLabel.setFont(new Font("SansSerif", Font.PLAIN, 22));
			xTimeTitleLabel.setBounds(0, 0, 300, 30);
			xTimeTitleLabel.setText(Common.getStr("DiningRoomTab.TimeMode"));
			xTimePanel.add(xTimeTitleLabel);
			
			notDinnerTimeButton = new JRadioButton();
			notDinnerTimeButton.setFont(new Font("SansSerif", Font.PLAIN, 22));
			notDinnerTimeButton.setBounds(5, 30, 300, 32);
			notDinnerTimeButton.setText(TimeMode.NOT_DINNER.toString());
			xTimePanel.add(notDinnerTimeButton);
			// This default selection is replaced below once the persisted mode is read.
			notDinnerTimeButton.setSelected(true);
			notDinnerTimeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each handler writes the mode through to TimeModeManager, which also persists
					// it; decideDinner itself reads the buttons, not the manager.
					TimeModeManager.get().setTimeMode(TimeMode.NOT_DINNER);
				}
			});
			dinnerTimeShift1Button = new JRadioButton();
			dinnerTimeShift1Button.setFont(new Font("SansSerif", Font.PLAIN, 22));
			dinnerTimeShift1Button.setBounds(5, 62, 300, 32);
			dinnerTimeShift1Button.setText(TimeMode.DINNER_SHIFT1.toString());
			xTimePanel.add(dinnerTimeShift1Button);
			dinnerTimeShift1Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TimeModeManager.get().setTimeMode(TimeMode.DINNER_SHIFT1);
				}
			});
			dinnerTimeShift2Button = new JRadioButton();
			dinnerTimeShift2Button.setFont(new Font("SansSerif", Font.PLAIN, 22));
			dinnerTimeShift2Button.setBounds(5, 94, 300, 32);
			dinnerTimeShift2Button.setText(TimeMode.DINNER_SHIFT2.toString());
			xTimePanel.add(dinnerTimeShift2Button);
			dinnerTimeShift2Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TimeModeManager.get().setTimeMode(TimeMode.DINNER_SHIFT2);
				}
			});
			ButtonGroup xTimeButtonsGroup = new ButtonGroup();
			xTimeButtonsGroup.add(notDinnerTimeButton);
			xTimeButtonsGroup.add(dinnerTimeShift1Button);
			xTimeButtonsGroup.add(dinnerTimeShift2Button);
			
			// Only the comparison that matches the stored mode selects its button, and the group
			// then clears the default NOT_DINNER selection; a setSelected(false) on a grouped
			// button does not deselect it.
			dinnerTimeShift1Button.setSelected(TimeModeManager.get().getTimeMode() == TimeMode.DINNER_SHIFT1);
			dinnerTimeShift2Button.setSelected(TimeModeManager.get().getTimeMode() == TimeMode.DINNER_SHIFT2);
			notDinnerTimeButton.setSelected(TimeModeManager.get().getTimeMode() == TimeMode.NOT_DINNER);
			
			JButton xReportButton = new JButton();
			xReportButton.setBounds(315, 10, 600, 30);
			xReportButton.setText(Common.getStr("ReportTemplate.DiningRoom3.Title"));
			xReportButton.setFocusPainted(false);		
			xTimePanel.add(xReportButton);
			xReportButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){	
					try{
						// Any failure while building the report is logged and swallowed, so the
						// tab stays usable.
						DiningRoomReport xReport = new DiningRoomReport();
						xReport.invokeReport4ForCurrentDay();
					}catch(Exception xE){
						Common.logException(xE);
						xE.printStackTrace();
					}
				}
			});

		}// ^^^ Time mode ^^^
		
		{// Emp info
			JPanel xEmpInfoPanel = new JPanel();
			xEmpInfoPanel.setBorder(new TitledBorder(Common.getStr("PayDeskTab.Emp.Title")));
			xEmpInfoPanel.setLayout(new BorderLayout());
			add(xEmpInfoPanel, BorderLayout.CENTER);
			
			cardPromptLabel = new JLabel(Common.getStr("PayDeskTab.Emp.CardPrompt"));
			cardPromptLabel.setFont(new Font("SansSerif", Font.PLAIN, 24));
			cardPromptLabel.setHorizontalAlignment(SwingConstants.CENTER);
			cardPromptLabel.setPreferredSize(new Dimension(648, 150));
			xEmpInfoPanel.add(cardPromptLabel, BorderLayout.WEST);

			empTextPanel = new EmpTextPanel(false);
			empTextPanel.setTemplate(Common.getStr("PayDeskTab.EmpInfoText"));
			empTextPanel.setSession("DinningRoomTab.EmpTextPanel");
			xEmpInfoPanel.add(empTextPanel, BorderLayout.CENTER);
			empTextPanel.setFontSizeOnEmpTextPanel(30);
			
			photoPanel = new PhotoPanel();
			photoPanel.setPreferredSize(new Dimension(270, 270));
			xEmpInfoPanel.add(photoPanel, BorderLayout.EAST);
			// The photo stays hidden until a card is read; setDisplayedEmpForDinnerRoom toggles
			// the prompt, text panel and photo together.
			photoPanel.setVisible(false);
		}
		
		{// Permission
			JPanel xInfoPanel = new JPanel();
			xInfoPanel.setLayout(new BorderLayout());
			xInfoPanel.setPreferredSize(new Dimension(948, 120));
			add(xInfoPanel, BorderLayout.SOUTH);
			
			permissionField = new TextFieldWithContextMenu();
			permissionField.setFont(new Font("SansSerif", Font.PLAIN, 33));
			permissionField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
			permissionField.setEditable(false);
			permissionField.setHorizontalAlignment(JTextField.CENTER);
			xInfoPanel.add(permissionField, BorderLayout.CENTER);
		}
	}
	//------------------------------------------------------------------------------
	@Override public JPanel getTabPanel(){
		return this;
	}
	//------------------------------------------------------------------------------
	@Override public void onFocusGet(){
		//Проверка (правильность назначения параметров)
		if(getDinnerAccTypeId() == -1){
			// Setup is checked in order (dining-room account type, then the menu, then menu items
			// 1 and 2), and the first gap found gives the only message shown; the tab itself stays
			// usable either way.
			Common.info(this, Common.getStr("DiningRoom.DiningRoomPayAccNotAssigned", Common.getStr("DiningRoom.PayAccName")));
			return;
		}
		PayMenu menu = getDiningRoomMenu();
		if(menu == null){
			Common.info(this, Common.getStr("DiningRoom.MenuNameNotAssigned", Common.getStr("DiningRoom.MenuName")));
			return;
		}
		// Item numbers 1 and 2 match the two dinner shifts; each needs a menu item named by
		// DiningRoom.MenuItemName1 or DiningRoom.MenuItemName2.
		for(int i = 1; i <= 2; ++i){
			if(getDiningRoomMenuItem(menu, i) == null){
				Common.info(this, Common.getStr("DiningRoom.MenuItemNameNotAssigned", Common.getStr("DiningRoom.MenuItemName" + i)));
				return;
			}
		}
	}
	//------------------------------------------------------------------------------
	@Override public void onFocusLost(){
	}
	//------------------------------------------------------------------------------
	@Override public boolean isTabDataModified(){
		// The tab holds no editable data, so it never reports unsaved changes.
		return false;
	}
	//------------------------------------------------------------------------------
	@Override public void discardChanges(){
	}

	//------------------------------------------------------------------------------
	public static int getDinnerAccTypeId(){
		//Поиск типа счета столовой по имени
		AccTypesDataHolder accTypes = new AccTypesDataHolder();
		// Reloads every account type from the database on each call and returns the id of the
		// first one whose name equals the localized DiningRoom.PayAccName, or -1 when none
		// matches; callers treat -1 as not configured.
		accTypes.updateFromDb();
		for(int i = 0; i < accTypes.getCount(); ++i){
			AccType item = accTypes.getItem(i);
			if(item.getName().equals(Common.getStr("DiningRoom.PayAccName")))
				return item.getId();
		}
		return -1;
	}
	//------------------------------------------------------------------------------
	public static PayMenuItem getDiningRoomMenuItem(PayMenu menu, int dinnerNumber){
		// Accepts a null menu so callers can pass getDiningRoomMenu() directly. Returns the first
		// item whose name equals the localized name for that number (dinnerNumber 2 reads
		// DiningRoom.MenuItemName2), otherwise null.
		if(menu == null) return null;
		//Поиск блюда по имени
		for(PayMenuItem item : menu.getItems())
			if(item.getName().equals(Common.getStr("DiningRoom.MenuItemName" + dinnerNumber)))
				return item;
		return null;
	}
	//------------------------------------------------------------------------------
	public static PayMenu getDiningRoomMenu(){
		//Поиск меню по имени
		int id = -1;
		SqlConnection xSqlConnection = null;
		try{
			// Takes the first PAYMENUS row whose name matches the localized menu name under LIKE,
			// so % or _ in that name act as wildcards, and when several rows match, the first one
			// returned wins.
			xSqlConnection = SqlPool.alloc();

			String query = "SELECT ID FROM PAYMENUS WHERE NAME LIKE '" + Common.getStr("DiningRoom.MenuName") + "'";
			ResultSet xSqlRes = xSqlConnection.query(query);
			if(xSqlRes.next()){
				id = xSqlRes.getInt("ID");
			}

		}catch(Exception xE){
			Common.logException(xE);
			xE.printStackTrace();
		}finally{
			// Released in finally, so the pooled connection goes back even when the query throws;
			// id then stays -1.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		// -1 covers both "no row" and "query failed"; either one, like a failure in PayMenu.load,
		// yields null.
		if(id == -1) return null;
		try{
			return PayMenu.load(id);
		}catch(SQLException xE){
			Common.logException(xE);
			return null;
		}
	}
	//------------------------------------------------------------------------------
	@Override
	public void onTabCardRead(String sKey, String sUid){
		Common.log("-->onTabCardRead: " + sKey);
		//Получение сотрудника
		SqlConnection xSqlConnection = null;
		// The key bytes are bound as a parameter against CODEKEY, and only rows with STATUS
		// AVAILABLE and TYPE EMP qualify.
		byte[] bKey = Common.strToKey(sKey);
		int empId = - 1;
		try{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?", new Object[]{bKey});
			if(xSqlRes.next()){
				empId = xSqlRes.getInt("ID");
			}else{
				// An unknown card returns before the display changes, so the previous employee and
				// verdict stay on screen; the finally block still releases the connection.
				Common.info(this, Common.getStr("PayDeskTab.CardRead.CardNotFound"));
				return;
			}
		}catch(Exception xE){
			Common.logException(xE);
			Common.info(this, Common.getStr("Common.errorAccessingDb"));
			return;
		}finally{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		//Проверка (правильность назначения параметров)
		AccountSet accountSet = new AccountSet();
		// The employee must hold an account of the dining-room type; otherwise nothing is
		// displayed and no verdict is made.
		accountSet.loadForEmp(empId);
		Account empAccount = accountSet.findByType(getDinnerAccTypeId());
		if(empAccount == null){
			Common.info(this, Common.getStr("DiningRoom.DiningRoomPayAccNotAssigned", Common.getStr("DiningRoom.PayAccName")));
			return;
		}
		for(int i = 1; i <= 2; ++i){
			// getDiningRoomMenu queries the database on every iteration, so each read loads the
			// menu twice here and once more in decideDinner.
			PayMenuItem menuItem = getDiningRoomMenuItem(getDiningRoomMenu(), i);
			if(menuItem == null){
				Common.info(this, Common.getStr("DiningRoom.MenuParametersNotAssigned", Common.getStr("DiningRoom.MenuItemName" + i)));
				return;
			}
		}
		
		//Вывод информации о сотруднике
		setDisplayedEmpForDinnerRoom(empId);
		
		//Вынесение решения о выдаче еды
		decideDinner(empId);
		
		Common.log("<--onTabCardRead: " + sKey);
	}
	//------------------------------------------------------------------------------
	private void setDisplayedEmpForDinnerRoom(int empId){
		// -1 restores the waiting state with only the card prompt visible; otherwise the photo is
		// loaded for the current date.
		if(empId == -1){// no emp displayed
			cardPromptLabel.setVisible(true);
			empTextPanel.setVisible(false);
			photoPanel.setVisible(false);
		}else{// set emp
			cardPromptLabel.setVisible(false);

			BasicEmpInfo basicEmpInfo = new BasicEmpInfo();
			basicEmpInfo.setEmp(empId);
			empTextPanel.setValue(basicEmpInfo);
			empTextPanel.setVisible(true);

			photoPanel.setEmp(empId, new Date());
			photoPanel.setVisible(true);
		}
	}
	//------------------------------------------------------------------------------
	int getCurrentDinnerNumber(){
		// Reads the radio buttons: shift 1 gives 1, shift 2 gives 2, anything else gives 0,
		// meaning not dinner time. The number also picks the menu item suffix and which side
		// parameter grants the right.
		int dinnerNumber = 0;
		if(dinnerTimeShift1Button.isSelected())
			dinnerNumber = 1;
		else if(dinnerTimeShift2Button.isSelected())
			dinnerNumber = 2;
		return dinnerNumber;
	}
	//------------------------------------------------------------------------------
	private void decideDinner(int empId){
		int dinnerNumber = getCurrentDinnerNumber();
		Common.log("-->decideDinner: " + empId + "; dinnerNumber: " + dinnerNumber);
		//Выбрано не обеденное время
		if(dinnerNumber == 0){
			// Outside dinner time every card is denied without touching the database.
			permissionField.setText(Permission.DENY.toString() + " (" + Common.getStr("DiningRoomTab.NOT_DINNER") + ")");
			permissionField.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
			permissionField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			Common.log("<--decideDinner: " + empId + "; Permission: " + permissionField.getText());
			return;
		}
		
		SqlConnection xSqlConnection = null;
		try{
			xSqlConnection = SqlPool.alloc();
		
			//Проверка служебных полей 
			String sRequest =
				"SELECT " +
				"(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0," +
				"(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=1) AS SIDEPARAM1 " +
				"FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND ID=" + empId;
			// The two subqueries fetch side parameters 0 and 1 of the employee's PERSONAL row
			// (TABLE_ID 0); parameter 0 grants shift 1 and parameter 1 grants shift 2.
			ResultSet xSqlRes = xSqlConnection.query(sRequest);
			// When no employee row comes back, both values stay empty and the else branch below
			// denies for the wrong shift.
			String sSideParam0Value = "", sSideParam1Value = "";
			if(xSqlRes.next()){
				sSideParam0Value = Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM0"));
				sSideParam1Value = Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM1"));
			}
		
			// Only the exact string "1" in the parameter for the selected shift grants the right;
			// for example, dinnerNumber 2 with SIDEPARAM0 "1" and SIDEPARAM1 "0" is denied.
			if((sSideParam0Value.equals("1") && dinnerNumber == 1)
					|| (sSideParam1Value.equals("1") && dinnerNumber == 2)){//Право на получение
				//Проверка на счет
				AccountSet accountSet = new AccountSet();
				accountSet.loadForEmp(empId);
				// Checked again here because decideDinner repeats its own account lookup rather
				// than taking the account found by its caller.
				Account empAccount = accountSet.findByType(getDinnerAccTypeId());
				if(empAccount == null){
					permissionField.setText(Permission.DENY.toString() + " (" + Common.getStr("DiningRoom.DiningRoomPayAccNotAssignedShortVersion") + ")");
					permissionField.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
					permissionField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
					Common.log("<--decideDinner: " + empId + "; Permission: " + permissionField.getText());
					return;
				}

				// Проверка на уже получение
				PayMenuItem menuItem = getDiningRoomMenuItem(getDiningRoomMenu(), dinnerNumber);
				if(menuItem == null)
					Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
				//Вычисляем диапазон времени за сегодня
				Date xDateDayBegin = new Date();
				GregorianCalendar xCalTemp = Common.createCalendar();
				xCalTemp.setTime(xDateDayBegin);
				xCalTemp.set(GregorianCalendar.HOUR_OF_DAY, 0);
				xCalTemp.set(GregorianCalendar.MINUTE, 0);
				xCalTemp.set(GregorianCalendar.SECOND, 0);
				xDateDayBegin = xCalTemp.getTime();

				Date xDateDayEnd = new Date();
				xCalTemp = Common.createCalendar();
				xCalTemp.setTime(xDateDayEnd);
				xCalTemp.set(GregorianCalendar.HOUR_OF_DAY, 23);
				xCalTemp.set(GregorianCalendar.MINUTE, 59);
				xCalTemp.set(GregorianCalendar.SECOND, 59);
				xDateDayEnd = xCalTemp.getTime();

				sRequest =
						"SELECT PAYLOG.ID FROM PAYLOG JOIN PAYLOGDETAILS ON PAYLOG.ID = PAYLOGDETAILS.LOGID " +
						"WHERE PAYLOGDETAILS.ITEMID = " + menuItem.getId() + " AND PAYLOG.ACCID = " + empAccount.getId() + " " +
						"AND PAYLOG.LOGTIME>='" + Common.formatDatetime(xDateDayBegin) + "' AND PAYLOG.LOGTIME<='" + Common.formatDatetime(xDateDayEnd) + "'";
				// Any pay-log entry today for this item on this account counts as already fed for
				// this shift; a purchase of the other shift's item does not count.
				xSqlRes = xSqlConnection.query(sRequest);
				if(xSqlRes.next()){
					 permissionField.setText(Permission.DENY.toString() + " (" + Common.getStr("DiningRoomTab.AlreadyHadDinner") + ")");
					 permissionField.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
					 permissionField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
					 Common.log("<--decideDinner: " + empId + "; Permission: " + permissionField.getText());
					 return;
				}

				//Все в порядке - списываем с баланса
				PayLogDetails bill = new PayLogDetails();
				// Only FIXED items are charged their parsed first cost parameter; other cost
				// types, or a value that fails to parse, charge 0.0 and still record one row for
				// the item.
				double dItemCost = 0.0;
				if(menuItem.getCostType() == PayMenuItem.CostType.FIXED) try{
					dItemCost = Double.parseDouble(menuItem.getCostParam1());
				}catch(Exception xE){Common.logException(xE);}
				bill.add(new PayLogDetails.Row(menuItem.getId(), dItemCost, 1));
				// The verdict shows as allowed only after withdraw returns; if it throws, the
				// catch below shows the database-error denial instead.
				empAccount.withdraw(bill);
						
				//выводим сообщение на текстовое поле
				permissionField.setText(Permission.ALLOW.toString());
				permissionField.setBackground(ColorHandler.BackgroundColor.SUCCESS.getColor());
				permissionField.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
			}else{
				//не имеет права есть в это время суток
				//выводим сообщение на текстовое поле
				permissionField.setText(Permission.DENY.toString() + " (" + Common.getStr("DiningRoomTab.NotEatAtThisShift") + ")");
				permissionField.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
				permissionField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			}					
			xSqlRes.close();
		}catch(Exception xE){
			// On failure the permission field shows a denial, and the closing log shows that value.
			Common.logException(xE);
			xE.printStackTrace();
			permissionField.setText(Permission.DENY.toString() + " (" + Common.getStr("Common.errorAccessingDb") + ")");
			permissionField.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
			permissionField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		}finally{
			// The connection goes back to the pool on every path, including the early returns
			// inside the try.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		// The returns inside the try skip this line, so each of them logs its own closing line
		// first.
		Common.log("<--decideDinner: " + empId + "; Permission: " + permissionField.getText());
	}
	//------------------------------------------------------------------------------
}
