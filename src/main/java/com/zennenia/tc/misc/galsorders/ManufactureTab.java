/*
 * A card-operated Swing tab in which an employee takes, pauses and completes manufacturing orders.
 * A card read sets currentEmp, and updateStatePanels then shows the employee panel, keypad, order
 * list and order details in place of the hold-card label. Keypad digits filter OrderListModel by
 * number prefix. The action buttons go through updateStatusOrder, which writes the new status and
 * a log row to the database and then rebuilds the whole state. A one-second timer counts
 * countdownValue down from 60; every user action resets it, and reaching zero or pressing exit
 * sets currentEmp back to 0.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Date;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ManufactureTab extends MainWindowTab
{
	static public String ICON_NAME = "icon-people.png";
	static public String ICON_TEXT = Common.getStr("Misc_Gals_Orders.ManufactureTab.IconText");
	static public String TOOLTIP_TEXT = Common.getStr("Misc_Gals_Orders.ManufactureTab.Title");

	/**
	 * Used as both width and height of the square photo panel.
	 */
	final int EMP_PANEL_HEIGHT = 150;
	// position definition
	// emp info
	private JLabel holdCard;
	private JPanel empInfoPanel;
	private JPanel numPadPanel;
	private JPanel listPanel;
	private JPanel orderInfoPanel;

	private EmpTextPanel empTextPanel;
	private PhotoPanel empPhotoPanel;
	// numPad
	private RestrictedField numberField;
	private final JButton[] numButtons;
	private JButton clearButton;
	private JButton backspaceButton;
	// list of orders
	private JList ordersList;
	private JButton scrollDownButton;
	private JButton scrollUpButton;
	private OrderListModel listModel;
	// order info
	private JPanel rightPanel;
	private JLabel invNumberLabel;
	private JTextField invNumberField;
	private JLabel commentLabel;
	private JTextArea commentArea;
	
	//bottom button panel
	private JPanel rightBottomPanel;
	private JButton pauseOrderButton;
	private JButton getOrderButton;
	private JButton completeOrderButton;
	private JButton exitButton;

	// counter
	private int currentEmp=0;
	/**
	 * Shared only by onTimer and setDefaultTimer, the two places that touch countdownValue.
	 */
	private final Object lock = new Object();
	/**
	 * Seconds left before the automatic logout; setDefaultTimer puts it back to 60.
	 */
	private Integer countdownValue = 60;
	
	/**
	 * Holds the order numbers shown in ordersList; its contents change only through
	 * fireGlobalUpdate, which rebuilds them from OrdersManager.
	 */
	private class OrderListModel extends AbstractListModel
	{
		private Vector<Integer> data = new Vector<>();
		
		public OrderListModel()
		{
			// empty constructor
		}

		@Override
		public Object getElementAt(int i)
		{
			return data.get(i);
		}

		@Override
		public int getSize()
		{
			return data.size();
		}
		
		public void fireGlobalUpdate()
		{
			// Keeps CREATED and PAUSED orders of anyone, and PERFORMED orders only when currentEmp
			// holds them, whose decimal number starts with the keypad text. Empty text keeps every
			// such order; the text "12" keeps 12, 123 and 1200 but not 312.
			data.clear();
			// Reloads the manager first, so the list reflects database changes made since the last
			// refresh, including those from updateStatusOrder.
			OrdersManager.get().reload();
			for(Order order : OrdersManager.get().getOrders())
			{
				if((order.getStatus()==Order.Status.CREATED || 
					order.getStatus()==Order.Status.PAUSED ||
					(order.getStatus()==Order.Status.PERFORMED && order.getEmpId()==currentEmp)) && 
					Integer.toString(order.getNumber()).startsWith(numberField.getText()))
				{
					data.add(order.getNumber());
				}
			}
			// Reports the whole range as changed, since the rebuild may have changed every row.
			fireContentsChanged(this, 0, getSize()-1);
		}
	};

	/**
	 * Create the tab.
	 */
	public ManufactureTab()
	{
		Font font;
		// main
		setLayout(new BorderLayout());

		// empInfo				
		empInfoPanel = new JPanel(new BorderLayout());
		empInfoPanel.setBorder(new TitledBorder(Common.getStr("Misc_Gals_Orders.ManufactureTab.Emp.Title")));
		empPhotoPanel = new PhotoPanel();
		empPhotoPanel.setPreferredSize(new Dimension(EMP_PANEL_HEIGHT, EMP_PANEL_HEIGHT));
		empInfoPanel.add(empPhotoPanel,BorderLayout.WEST);
		empTextPanel = new EmpTextPanel(false);
		empTextPanel.setTemplate(Common.getStr("Misc_Gals_Orders.ManufactureTab.EmpInfoText"));
		empTextPanel.setSession("Misc_Gals_Orders.ManufactureTab.EmpInfoText.Session");
		empTextPanel.setFontSizeOnEmpTextPanel(18);
		empInfoPanel.add(empTextPanel, BorderLayout.CENTER);
		add(empInfoPanel, BorderLayout.NORTH);
		
		// numPad
		ActionListener numPadListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onNumPadButtonsClick(e);
			}			
		};
		
		numButtons = new JButton[10];
		// The null layout makes the setBounds positions below the only placement of the keypad
		// components.
		numPadPanel = new JPanel(null); // null-layout - it's required
		font = getFont();		
		
		// numberField
		numberField = new RestrictedField(9);
		// Holds at most 9 digits; onNumPadButtonsClick stops appending once the text is 9 long.
		numberField.setBounds(0, 0, 300, 80);
		numberField.setFont(font.deriveFont(Font.BOLD,54.0f));
		numberField.setEditable(false);// for don`t show blinking cursor		
		numberField.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());		
		numPadPanel.add(numberField);

		// clearButton
		clearButton = new JButton("C");
		clearButton.setBounds(0, 380, 100, 100);
		clearButton.setFont(font.deriveFont(Font.BOLD,54.0f));
		clearButton.addActionListener(numPadListener);		
		numPadPanel.add(clearButton);

		// numButtons[0]
		numButtons[0] = new JButton();
		numButtons[0].setText("0");
		numButtons[0].setBounds(100, 380, 100, 100);
		numButtons[0].setFont(font.deriveFont(Font.BOLD,54.0f));
		numButtons[0].addActionListener(numPadListener);
		numPadPanel.add(numButtons[0]);

		// backspaceButton
		backspaceButton = new JButton(Common.createImageIcon("icon-left-arrow.gif"));
		backspaceButton.setBounds(200, 380, 100, 100);
		backspaceButton.addActionListener(numPadListener);
		numPadPanel.add(backspaceButton);

		// other 9 numButtons (numpad)
		for (int i = 1; i < 10; i++)
		{
			// j is the row counted from the bottom and k the column, so 1-3 sit at y=280, 4-6 at
			// y=180 and 7-9 at y=80, just below the 80-high field. For example, i=5 gives j=1, k=1
			// and bounds (100,180). C, 0 and backspace share the bottom row at y=380, within the
			// 300x480 panel.
			int j = (i-1) / 3;
			int k = (i-1) % 3;

			numButtons[i] = new JButton();
			numButtons[i].setText(Integer.toString(i));
			numButtons[i].setBounds(k * 100, 280 - j * 100, 100, 100);
			numButtons[i].setFont(font.deriveFont(Font.BOLD,54.0f));
			numButtons[i].addActionListener(numPadListener);
			numPadPanel.add(numButtons[i]);
		}
		numPadPanel.setPreferredSize(new Dimension(300, 480));
		add(numPadPanel, BorderLayout.WEST);

		// listPanel
		listPanel = new JPanel(new BorderLayout());
		listModel = new OrderListModel();
		// Must run after numberField exists, because fireGlobalUpdate reads its text as the
		// filter.
		listModel.fireGlobalUpdate();
		ordersList = new JList<Integer>(listModel);
		ordersList.setFont(font.deriveFont(Font.BOLD,54.0f));
		ordersList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				onSelectionChange();
			}			
		});
		JScrollPane listScrollPane = new JScrollPane(ordersList);
		// Zero-size scrollbars hide them; scrolling goes through the up and down buttons.
		listScrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
		listScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		listPanel.add(listScrollPane, BorderLayout.CENTER);
		
		scrollUpButton = new JButton(Common.createImageIcon("icon-common-up.gif"));
		scrollUpButton.setPreferredSize(new Dimension( 200, 80 ));
		scrollUpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onScrollUpButtonClick();
			}
		});
		listPanel.add(scrollUpButton, BorderLayout.NORTH);

		scrollDownButton = new JButton(Common.createImageIcon("icon-common-down.gif"));
		scrollDownButton.setPreferredSize(new Dimension( 200, 80 ));
		scrollDownButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onScrollDownButtonClick();
			}
		});
		listPanel.add(scrollDownButton, BorderLayout.SOUTH);
		
		// holdCard
		holdCard = new JLabel(Common.getStr("Misc_Gals_Orders.ManufactureTab.HoldCardLabel"));
		holdCard.setHorizontalAlignment(SwingConstants.CENTER);
		holdCard.setFont(font.deriveFont(Font.BOLD,54.0f));
		holdCard.setPreferredSize(new Dimension(1000,200));
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(holdCard, BorderLayout.NORTH);
		centerPanel.add(listPanel, BorderLayout.CENTER);

		add(centerPanel, BorderLayout.CENTER);
		
		// orderInfo
		rightPanel = new JPanel(new BorderLayout());
		// The null layout lets the labels, field and text area keep the setBounds positions given
		// below.
		orderInfoPanel = new JPanel(null); // null-layout - it's required
		orderInfoPanel.setBorder(new TitledBorder(Common.getStr("Misc_Gals_Orders.ManufactureTab.Order.Title")));
		
		// invNumberLabel
		invNumberLabel = new JLabel(Common.getStr("Misc_Gals_Orders.ManufactureTab.InvNumberLabel"));
		invNumberLabel.setBounds(10, 15, 320, 25);
		invNumberLabel.setFont(font.deriveFont(Font.BOLD,16.0f));
		orderInfoPanel.add(invNumberLabel);
		
		// invNumberField
		invNumberField = new RestrictedField(32);
		invNumberField.setBounds(10, 45, 320, 25);
		invNumberField.setFont(font.deriveFont(16.0f));
		invNumberField.setEditable(false);// for view only
		orderInfoPanel.add(invNumberField);

		// commentLabel
		commentLabel = new JLabel(Common.getStr("Misc_Gals_Orders.ManufactureTab.CommentLabel"));
		commentLabel.setBounds(10, 75, 320, 25);
		commentLabel.setFont(font.deriveFont(Font.BOLD,16.0f));
		orderInfoPanel.add(commentLabel);
		
		// commentArea
		commentArea = new RestrictedArea(0, 0, 1023);
		commentArea.setBounds(10, 105, 320, 120);
		commentArea.setFont(font.deriveFont(16.0f));
		commentArea.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		commentArea.setEditable(false);// for view only
		orderInfoPanel.add(commentArea);
		
		orderInfoPanel.setPreferredSize(new Dimension(340, 400));
		
		// Holds exit at SOUTH; updateButtonState puts either the get button or the pause and
		// complete buttons into the other slots.
		rightBottomPanel = new JPanel(new BorderLayout());
		rightBottomPanel.setMinimumSize(new Dimension(340, 160));
		rightBottomPanel.setMaximumSize(new Dimension(340, 240));
		
		// getOrderButton
		getOrderButton = new JButton(Common.getStr("Misc_Gals_Orders.ManufactureTab.GetOrderButton"));
		getOrderButton.setPreferredSize(new Dimension( 340, 80 ));
		getOrderButton.setFont(font.deriveFont(Font.BOLD,28.0f));
		getOrderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onGetOrderButtonClick();
			}
		});
				
		// pauseOrderButton
		pauseOrderButton = new JButton(Common.getStr("Misc_Gals_Orders.ManufactureTab.PauseOrderButton"));
		pauseOrderButton.setPreferredSize(new Dimension( 340, 80 ));
		pauseOrderButton.setFont(font.deriveFont(Font.BOLD,28.0f));
		pauseOrderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPauseOrderButtonClick();
			}
		});
		
		// completeOrderButton
		completeOrderButton = new JButton(Common.getStr("Misc_Gals_Orders.ManufactureTab.CompleteOrderButton"));
		completeOrderButton.setPreferredSize(new Dimension( 340, 80 ));
		completeOrderButton.setFont(font.deriveFont(Font.BOLD,28.0f));
		completeOrderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCompleteOrderButtonClick();
			}
		});
		
		// exitButton
		exitButton = new JButton(Common.getStr("Misc_Gals_Orders.ManufactureTab.Exit"));
		exitButton.setPreferredSize(new Dimension( 340, 80 ));
		exitButton.setFont(font.deriveFont(Font.BOLD,28.0f));
		exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExitButtonClick();
			}			
		});

		rightBottomPanel.add(exitButton, BorderLayout.SOUTH);
		
		rightPanel.add(rightBottomPanel,BorderLayout.SOUTH);

		rightPanel.setPreferredSize(new Dimension(340, 600));
		rightPanel.add(orderInfoPanel, BorderLayout.CENTER);
		
		add(rightPanel, BorderLayout.EAST);
		
		// set current visibility
		updateStatePanels();
		// Nothing is selected yet, so this hides the order details and the get button.
		onSelectionChange();
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				SwingUtilities.invokeLater(() -> onTimer());
			}
		};
		// Ticks once per second on the shared timer thread, which hands each tick to the Swing
		// event thread; onTimer drives the idle logout.
		Common.getTimer().scheduleAtFixedRate(timerTask, 1000, 1000);
	}
	
	/**
	 * Scrolls by one row by bringing the cell just above the first visible one into view; it does
	 * nothing when row 0 is already visible.
	 */
	private void onScrollUpButtonClick()
	{
		setDefaultTimer();
		if (ordersList.getFirstVisibleIndex() > 0) {
			int i = ordersList.getFirstVisibleIndex()-1;
			ordersList.scrollRectToVisible(ordersList.getCellBounds(i, i));
		}		
	}
	
	/**
	 * Scrolls by one row by bringing the cell below the last visible one into view; it does
	 * nothing once the last row shows.
	 */
	private void onScrollDownButtonClick()
	{
		setDefaultTimer();
		if (ordersList.getLastVisibleIndex() < listModel.getSize() - 1) {
			int i = ordersList.getLastVisibleIndex()+1;
			ordersList.scrollRectToVisible(ordersList.getCellBounds(i, i));
		}		
	}
	
	/**
	 * Clear and backspace take effect before the length check, so they still work when the field
	 * is full. The check uses the text from before the press: "123" plus the 4 button becomes
	 * "1234", while a tenth digit is dropped. Every path that reaches the end refreshes the list
	 * against the new prefix.
	 */
	private void onNumPadButtonsClick(ActionEvent e)
	{
		setDefaultTimer();
		// The cleared selection fires onSelectionChange, which hides the details of an order the
		// new filter may drop.
		ordersList.clearSelection();
		String oldText = numberField.getText();
		if (clearButton.equals(e.getSource()))
		{
			numberField.setText("");
			listModel.fireGlobalUpdate();
		}
		if (backspaceButton.equals(e.getSource()) && ! oldText.isEmpty())
		{
			numberField.setText(oldText.substring(0, oldText.length() - 1));
			listModel.fireGlobalUpdate();
		}
		// field is full
		if (oldText.length() == 9) return;
		// find the pressed button (there are no such methods to find out in the component)
		if (numButtons[0].equals(e.getSource()))
			numberField.setText(oldText + "0");
		else if (numButtons[1].equals(e.getSource()))
			numberField.setText(oldText + "1");
		else if (numButtons[2].equals(e.getSource()))
			numberField.setText(oldText + "2");
		else if (numButtons[3].equals(e.getSource()))
			numberField.setText(oldText + "3");
		else if (numButtons[4].equals(e.getSource()))
			numberField.setText(oldText + "4");
		else if (numButtons[5].equals(e.getSource()))
			numberField.setText(oldText + "5");
		else if (numButtons[6].equals(e.getSource()))
			numberField.setText(oldText + "6");
		else if (numButtons[7].equals(e.getSource()))
			numberField.setText(oldText + "7");
		else if (numButtons[8].equals(e.getSource()))
			numberField.setText(oldText + "8");
		else if (numButtons[9].equals(e.getSource()))
			numberField.setText(oldText + "9");
		listModel.fireGlobalUpdate();
	}
	
	/**
	 * Looks up the selected row's number in OrdersManager and shows that order's inventory number
	 * and comment. With no selection, the detail panel and get button are hidden.
	 */
	private void onSelectionChange()
	{		
		setDefaultTimer();
		if (ordersList.getSelectedIndex() != -1)
		{
			int number = (Integer) listModel.getElementAt(ordersList.getSelectedIndex());
			Order order = OrdersManager.get().getOrderByNumber(number);
			orderInfoPanel.setVisible(true);
			invNumberField.setText(order.getInvNumber());
			commentArea.setText(order.getComment());
			
			getOrderButton.setVisible(true);
		}
		else
		{
			orderInfoPanel.setVisible(false);
			getOrderButton.setVisible(false);
		}
	}
	
	/**
	 * Cards are ignored while an employee is logged in, so a second card cannot take over the
	 * session. The key is turned into an employee id by EmpTools.
	 */
	@Override
	public void onTabCardRead(String key, String uid)
	{
		// skip read another cards if we have current card
		if (currentEmp != 0) return;
				
		setDefaultTimer();
		// get employee
		currentEmp = EmpTools.getEmpIdByKey(key);
		updateStatePanels();
	}
	
	/**
	 * Has two modes keyed on currentEmp. At 0, everything but the hold-card label is hidden, and
	 * the selection and filter are cleared. Otherwise the list is rebuilt, the panels are shown,
	 * the buttons are set for the employee's current order, and the photo and text for currentEmp
	 * are loaded.
	 */
	private void updateStatePanels()
	{
		if(currentEmp == 0)
		{
			empInfoPanel.setVisible(false);
			numPadPanel.setVisible(false);
			rightPanel.setVisible(false);
			listPanel.setVisible(false);
			holdCard.setVisible(true);
			
			ordersList.clearSelection();
			numberField.setText("");
		}
		else
		{
			listModel.fireGlobalUpdate();
			
			empInfoPanel.setVisible(true);
			numPadPanel.setVisible(true);
			rightPanel.setVisible(true);
			listPanel.setVisible(true);
			holdCard.setVisible(false);
			
			updateButtonState();
			
			empPhotoPanel.setEmp(currentEmp, new Date());
			
			BasicEmpInfo basicEmpInfo = new BasicEmpInfo();
			basicEmpInfo.setEmp(currentEmp);
			empTextPanel.setValue(basicEmpInfo);
		}
	}
	
	/**
	 * OrdersManager returns the number of the order the employee is working on, or -1 if there is
	 * none. While one is held, the keypad and list are disabled, and only pause and complete are
	 * offered for it.
	 */
	private void updateButtonState()
	{
		int number = OrdersManager.get().getOrderNumberByEmpId(currentEmp);
		boolean busy = number != -1;
		
		clearButton.setEnabled(!busy);
		backspaceButton.setEnabled(!busy);
		for(int i=0; i<10; i++)
		{
			numButtons[i].setEnabled(!busy);
		}
		ordersList.setEnabled(!busy);
		
		pauseOrderButton.setVisible(busy);
		completeOrderButton.setVisible(busy);
		getOrderButton.setVisible(!busy);
		
		if (busy)
		{
			// Each button is removed before its replacement is added, so the get button and the
			// pause and complete buttons never sit in the panel together.
			rightBottomPanel.remove(getOrderButton);
			rightBottomPanel.add(pauseOrderButton, BorderLayout.NORTH);
			rightBottomPanel.add(completeOrderButton, BorderLayout.CENTER);
			// Typing the held number as the filter narrows the list to numbers starting with it.
			// The held PERFORMED order passes the filter, and the first row is then selected: for
			// held order 42, rows 42 and 420 would both match.
			numberField.setText(String.valueOf(number));
			listModel.fireGlobalUpdate();
			ordersList.setSelectedIndex(0);
		}
		else
		{
			rightBottomPanel.remove(pauseOrderButton);
			rightBottomPanel.remove(completeOrderButton);
			rightBottomPanel.add(getOrderButton, BorderLayout.CENTER);
			numberField.setText("");
			listModel.fireGlobalUpdate();
			ordersList.clearSelection();
		}		
	}
	
	/**
	 * Changes are written at once by the action buttons, so there is never pending data to save or
	 * discard.
	 */
	@Override
	public boolean isTabDataModified()
	{
		return false;
	}

	@Override
	public void discardChanges()
	{
	}

	@Override
	public JPanel getTabPanel()
	{
		return this;
	}

	@Override
	public void onFocusGet()
	{
		// nothing
	}

	@Override
	public void onFocusLost()
	{
		// nothing
	}
	
	/**
	 * Runs on the Swing event thread, handed over by the timer. It counts down once per second,
	 * and reaching 0 logs the employee out once; it stays at 0 until the next user action resets
	 * it.
	 */
	private void onTimer()
	{
		synchronized (lock)
		{
			// The lock guards countdownValue, which setDefaultTimer also changes.
			if (countdownValue > 0)
			{
				countdownValue--;
				// It takes 60 ticks without any user action to get from 60 to 0.
				if (countdownValue == 0)
				{
					// Logs out through the same path as the exit button.
					currentEmp = 0;
					updateStatePanels();
				}
			}			
		}
	}
	
	/**
	 * Called by each user-action handler and by a card read, to restart the 60-second idle window.
	 */
	private void setDefaultTimer()
	{
		synchronized (lock)
		{
			countdownValue = 60; // set default value
		}		
	}
	
	/**
	 * Logs the employee out; the hold-card label shows until the next card is read.
	 */
	private void onExitButtonClick()
	{
		currentEmp = 0;
		updateStatePanels();
	}
	
	/**
	 * Takes the selected order for currentEmp by marking it PERFORMED; it does nothing without a
	 * selection.
	 */
	private void onGetOrderButtonClick()
	{
		if (ordersList.getSelectedIndex() != -1)
		{
			updateStatusOrder(Order.Status.PERFORMED);
			setDefaultTimer();
		}
	}
	
	/**
	 * Marks the selected order PAUSED, which lets any employee pick it up again from the list.
	 */
	private void onPauseOrderButtonClick()
	{
		if (ordersList.getSelectedIndex() != -1)
		{
			updateStatusOrder(Order.Status.PAUSED);
			setDefaultTimer();
		}
	}
	
	/**
	 * Marks the selected order COMPLETED; the list filter does not keep COMPLETED orders, so the
	 * order leaves the list.
	 */
	private void onCompleteOrderButtonClick()
	{
		if (ordersList.getSelectedIndex() != -1)
		{
			updateStatusOrder(Order.Status.COMPLETED);
			setDefaultTimer();
		}
	}
	
	/**
	 * Reads the number from the selected row and looks the order up again in OrdersManager. If the
	 * order is gone, the tab rebuilds its state and shows a message. Otherwise the order's status
	 * and EMP_ID are set, and a log row with its inventory number and a timestamp is added. SQL
	 * errors are printed and go no further, and the tab is rebuilt either way.
	 */
	private void updateStatusOrder(Order.Status status)
	{
		int number = (Integer) listModel.getElementAt(ordersList.getSelectedIndex());
		Order order = OrdersManager.get().getOrderByNumber(number);
		if (order == null) // recreate all state
		{
			updateStatePanels();
			Common.info(this, Common.getStr("Misc_Gals_Orders.ManufactureTab.ErrorOrder"));
			return;
		}
		// Declared outside the try block so the finally block can hand it back to the pool on both
		// success and error.
		SqlConnection sqlConnection = null;
		try
		{
			sqlConnection = SqlPool.alloc();
			String query = "UPDATE MISC_GALS_ORDERS SET STATUS = ?, EMP_ID = ? WHERE ID = ?";
			// The status is stored by enum name rather than its localized toString, matching
			// Status.valueOf in Order's ResultSet constructor.
			sqlConnection.update(query, status.name(), currentEmp, number);
			
			query = "INSERT INTO MISC_GALS_ORDER_LOGS (ORDER_ID,INV_ID,STATUS,EMP_ID,LOG_TIME) VALUES (?,?,?,?,?)";
			sqlConnection.update(query, number, order.getInvNumber(), status.name(), currentEmp, Common.formatDatetime(new Date()));
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			SqlPool.release(sqlConnection);
		}
		updateStatePanels();		
	}
	
}
