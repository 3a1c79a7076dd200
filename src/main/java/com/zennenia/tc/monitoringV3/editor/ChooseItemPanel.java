/*
 * Vertical palette of toggle buttons, one per editor action, held in a single ButtonGroup so that
 * only one is selected at a time. Pressing a button records its ActionType as the current action,
 * or NO_ACTION if it ends up unselected, and notifies Notifier listeners, which read it back
 * through getActionType. addSelectActionButton places buttons in columns of 15 slots, where a null
 * slot is a half-height spacer. The constructor ends by selecting the SELECT button, so a current
 * action is set from the start.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.monitoringV3.editor.MonitorFrameEditor.ActionType;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.ui.ToolToggleButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ChooseItemPanel extends JPanel implements Notifier
{

	//размерные константы
	private static final int buttonsSizeX = 35;
	private static final int buttonsSizeY = 35;
	private static final int buttonsDeltaX = 5;
	private static final int buttonsDeltaY = 5;
	/**
	 * Slots per column, spacers included; slot 15 starts the second column.
	 */
	private static final int maxButtonRows = 15;//для вертикального расположения групп кнопок по колонкам

	/**
	 * Slots placed so far, spacers included; it drives both the column and the row position.
	 */
	private int buttonCount = 0;

	private class SelectActionButton extends ToolToggleButton implements ActionListener
	{
		private ActionType _action;

		public SelectActionButton (ActionType action, String iconName)
		{
			super(iconName);
			setToolTipText(action.getToolTip());
			setFocusPainted(false);
			_action = action;

			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent xEvent)
		{
			updatePanel(this);
		}

		public ActionType getActionType()
		{
			return _action;
		}
	}

	//кнопки
	private ButtonGroup itemButtonGroup;
	/**
	 * Position of the last placed slot, carried between calls to addSelectActionButton.
	 */
	private int x = buttonsDeltaX;
	private int y = buttonsDeltaY;


	//действие кнопок
	private ActionType currentAction;

	private SelectActionButton selectButton;

	//...................................................................................

	public ChooseItemPanel()
	{
		setLayout(null);
		setSize(85,450);
		setPreferredSize(new Dimension(85,450));

		itemButtonGroup = new ButtonGroup();

		SelectActionButton button = null;

		selectButton = new SelectActionButton(ActionType.SELECT, "cursor");
		addSelectActionButton(selectButton);

		button = new SelectActionButton(ActionType.PUT_ARROW, "link");
		addSelectActionButton(button);

		// Null adds a half-height gap instead of a button.
		addSelectActionButton(null);

		button = new SelectActionButton(ActionType.PUT_EVENTS_LIST, "event-list");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_PHOTO, "photo");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_EMP_INFO, "empcard");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_TEXT_PANEL, "textblock");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_ACCESS_POINT_LIST, "ap-list");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_MAP, "plan");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_VIDEO, "camera");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_WAYBILL, "wbcard");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_EMPLOCATION_TABLE, "location");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_IMAGE, "image");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_CLOCK, "clock");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_ALARM_MATRIX, "alm-matrix");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.REMOVE, "delete");
		addSelectActionButton(button);

		addSelectActionButton(null);

		addSelectActionButton(null);

		addSelectActionButton(null);

		button = new SelectActionButton(ActionType.PUT_BUTTON, "button");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_COUNT_EMPS_ZONE, "count-emps-zone");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_LOCATION_EMPS_ZONE, "location-emps-zone");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_KEY_LOCKER, "keylocker");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_PASS_COUNTER, "allowpass");
		addSelectActionButton(button);

		button = new SelectActionButton(ActionType.PUT_ECOS_EQUIPMENT, "ecos");
		addSelectActionButton(button);

		// This button appears only when the global setting is positive, and when present it shifts
		// every later button down one slot.
		if (Globals.get().getInt("MISC_ENABLE_MON_FG_PHOTO") > 0) {
			button = new SelectActionButton(ActionType.PUT_FG_PHOTO, "camera");
			addSelectActionButton(button);
		}

		button = new SelectActionButton(ActionType.PUT_MAGNETIC_BOARD, "magboard");
		addSelectActionButton(button);

		//по умолчанию выбрана первая кнопка
		resetButtons();
	}

	private void addSelectActionButton(SelectActionButton button)
	{
		// The first slot of each column resets y to the top; other slots add 40 to the previous
		// position, or 20 for a spacer. For example, SELECT at slot 0 sits at (5, 5) and PUT_ARROW
		// at (5, 45), the spacer moves y to 65, and PUT_EVENTS_LIST lands at (5, 105). Slot 15
		// (REMOVE) starts column 1 at (45, 5), and with 35-pixel buttons that column ends at x 80,
		// inside the 85-pixel panel.
		int column = buttonCount / maxButtonRows;

		if ( buttonCount % maxButtonRows == 0)
		{
			y = buttonsDeltaY;
		}
		else
		{
			y += button == null? (buttonsSizeY + buttonsDeltaY)/2 :buttonsSizeY + buttonsDeltaY;
		}

		x = buttonsDeltaX + column*(buttonsSizeX + buttonsDeltaX);

		if (button != null)
		{
			button.setBounds(x, y, buttonsSizeX, buttonsSizeY);
			add(button);
		}

		buttonCount += 1;

		itemButtonGroup.add(button);
	}

	private void updatePanel(SelectActionButton notUpdate)
	{
		// A toggle that ends up unselected clears the action to NO_ACTION rather than keeping its
		// own type.
		if ( notUpdate.isSelected() )
		{
			currentAction = notUpdate.getActionType();
		}
		else
		{
			currentAction = ActionType.NO_ACTION;
		}

		notifyNotifierListeners();
	}

	public ActionType getActionType()
	{
		return currentAction;
	}

	public void resetButtons()
	{
		// setSelected fires no ActionEvent, so actionPerformed is called directly to set
		// currentAction to SELECT and notify listeners; the null event is not read.
		selectButton.setSelected(true);
		selectButton.actionPerformed(null);
	}


}
