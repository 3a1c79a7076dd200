/*
 * Swing panel that shows a summary of which event types are kept and a "..." button that opens a
 * dialog to edit an int mask, where a set bit for a FilterFlags value excludes that type. Clicking
 * the button runs the dialog, stores a changed mask, refreshes the label and then notifies
 * listeners. setMask only refreshes the label. The static helpers turn any mask into a LogFilter
 * with one keep flag per event type.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.monitoringV3.dialogs.EventTypeFilterDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.FilterFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class EventTypeFilterPanel extends JPanel
{
	// Компоненты
	private JLabel label;
	private JButton button;

	/**
	 * Listeners are called in the order they were added, on every user-made mask change.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	// Выбранная маска
	private int mask = 0;

	// Конструктор
	public EventTypeFilterPanel()
	{
		// Корректируем конфигурацию
		setLayout(new BorderLayout());

		// Создаем лейбл
		label = new JLabel();
		label.setBorder(new LineBorder(Color.BLACK));
		add(label, BorderLayout.CENTER);

		// Создаем кнопку
		button = new JButton("...");
		// Fixed preferred size keeps the button small in the EAST slot while the label fills the
		// rest.
		button.setPreferredSize(new Dimension(28, 20));
		button.setFocusPainted(false);
		add(button, BorderLayout.EAST);

		// Связываем кнопку с событием нажатия
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onButtonClicked();
			}
		});

		// Обновляем текст
		updateLabelText();
	}

	// Обновить текст на лейбле
	private void updateLabelText()
	{
		// Counts flags whose bit is clear, meaning kept types. With three flags and one bit set,
		// count is 2 and the label shows the "some types" text with 2 and 3. With mask 0 every bit
		// is clear, so the "all types" text is shown.
		int count = 0;
		for (int i = 0; i < FilterFlags.values().length; i++)
		{
			if ((mask & FilterFlags.values()[i].getMask()) == 0)
				count++;
		}
		if (count == FilterFlags.values().length)
		{
			label.setText(Common.getStr("MonitoringViewParamPanel.KeepAllTypes"));
		}
		else
		{
			label.setText(Common.getStr("MonitoringViewParamPanel.KeepSomeTypes", count, FilterFlags.values().length));
		}
	}

	// Оповестить слушателей
	private void notifyListeners()
	{
		for (ActionListener l : listeners)
		{
			// The event argument is null, so listeners must read the new value through getMask
			// rather than from the event.
			l.actionPerformed(null);
		}
	}

	// Событие нажатия на кнопку
	private void onButtonClicked()
	{
		// Открываем диалог фильтра
		int newMask = EventTypeFilterDialog.execute(MainWindow.get(), mask);
		// An unchanged mask skips the label update and sends no notification.
		if (newMask == mask)
			return;

		// Обновляем значение маски
		mask = newMask;

		// Изменяем текст на лейбле
		updateLabelText();

		// Оповещаем слушателей
		notifyListeners();
	}

	// Установить значение
	public void setMask(int _mask)
	{
		// Listeners are not notified here, so programmatic changes do not trigger their handlers.
		mask = _mask;
		updateLabelText();
	}

	// Получить значение
	public int getMask()
	{
		return mask;
	}

	// Добавить слушателя
	public void addListener(ActionListener l)
	{
		listeners.add(l);
	}

	// Получить значени флага для передачи в фильтр
	public static boolean getFilterValue(int _mask, FilterFlags flag)
	{
		// True means the type is kept, because its bit is clear in the mask.
		return (_mask & flag.getMask()) == 0;
	}

	// Создать фильтр по маске
	public static LogFilter createLogFilter(int _mask)
	{
		LogFilter xFilter = new LogFilter();
		xFilter.setKeepPassDetected(getFilterValue(_mask, FilterFlags.PASS_DETECTED));
		xFilter.setKeepPassDeny(getFilterValue(_mask, FilterFlags.PASS_DENY));
		xFilter.setKeepPanelPassDetected(getFilterValue(_mask, FilterFlags.PANEL_PASS_DETECTED));
		xFilter.setKeepBreakingPass(getFilterValue(_mask, FilterFlags.BREAKING_PASS));
		xFilter.setKeepTrace(getFilterValue(_mask, FilterFlags.TRACE_LOGS));
		xFilter.setKeepFireUnlock(getFilterValue(_mask, FilterFlags.FIRE_UNLOCK));
		xFilter.setKeepBoxOpen(getFilterValue(_mask, FilterFlags.BOX_OPEN));
		xFilter.setKeepApOnlineStatus(getFilterValue(_mask, FilterFlags.AP_ONLINE_STATUS));
		xFilter.setKeepPassAllowed(getFilterValue(_mask, FilterFlags.PASS_ALLOWED));
		xFilter.setKeepDoorHoldBegin(getFilterValue(_mask, FilterFlags.DOOR_HOLD));
		// DOOR_HOLD controls both the hold-begin and hold-end keep flags, so they cannot differ.
		xFilter.setKeepDoorHoldEnd(getFilterValue(_mask, FilterFlags.DOOR_HOLD));
		xFilter.setKeepMngStateChanged(getFilterValue(_mask, FilterFlags.STATE_CHANGED));
		xFilter.setKeepLprNumberDetected(getFilterValue(_mask, FilterFlags.LPR_NUMBER_DETECTED));
		xFilter.setKeepAlarmEvents(getFilterValue(_mask, FilterFlags.ALARM_EVENT));
		// TRACE_LOGS also controls the texts flag, so traces and texts are kept or dropped
		// together.
		xFilter.setKeepTexts(getFilterValue(_mask, FilterFlags.TRACE_LOGS));
		xFilter.setKeepAlkoDingoRawReports(getFilterValue(_mask, FilterFlags.ALKORAWREPORTS));
		xFilter.setKeepVoltageStatus(getFilterValue(_mask, FilterFlags.VOLTAGESTATUS));
		return xFilter;
	}
}
