/*
 * Edits a date-time period with a begin chooser and an end chooser, where an "unlimited" checkbox
 * stands for a null end. The constructor lays out two left-aligned rows and passes change events
 * from the checkbox and both choosers on to this editor's notifier listeners.
 * setDataImplementation fills the controls from a period, getData builds a new period from them,
 * and setEnabled also greys the titled border.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.DateTimeChooser;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.entity.DateTimePeriod;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class AccessPeriodEditor extends SwingPanelDataEditor<DateTimePeriod> {
	
	/**
	 * Kept as a field so setEnabled can change its title color.
	 */
	private TitledBorder panelBorder;
	private final DateTimeChooser beginDateChooser = new DateTimeChooser();
	private final JCheckBox undefinedEndDate = new JCheckBox(Common.getStr("Common.unlimited"));
	private final DateTimeChooser endDateChooser = new DateTimeChooser();
	private boolean isCallback = false;

	public AccessPeriodEditor() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		panelBorder = BorderFactory.createTitledBorder(Common.getStr("ReportsTab.Param.Period"));
		setBorder(panelBorder);

		// метки
		JLabel beginLabel = new JLabel(Common.getStr("DateTimePeriodEditor.begin"));
		JLabel endLabel = new JLabel(Common.getStr("DateTimePeriodEditor.end"));
		beginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		endLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		// установка размеров для dateChooser'ов
		Dimension dateChooserSize = new Dimension(163, 25);
		beginDateChooser.setMaximumSize(dateChooserSize);
		endDateChooser.setMaximumSize(dateChooserSize);

		// панель с компонентами для ввода даты начала
		JPanel beginDatePanel = new JPanel();
		// Both rows share left alignment so the vertical BoxLayout keeps them flush with each
		// other.
		beginDatePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		beginDatePanel.setLayout(new BoxLayout(beginDatePanel, BoxLayout.X_AXIS));
		beginDatePanel.add(Box.createHorizontalStrut(5));
		beginDatePanel.add(beginLabel);
		beginDatePanel.add(Box.createHorizontalStrut(5));
		beginDatePanel.add(beginDateChooser);

		// панель с компонентами для ввода даты окончания
		JPanel endDatePanel = new JPanel();
		endDatePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		endDatePanel.setLayout(new BoxLayout(endDatePanel, BoxLayout.X_AXIS));
		endDatePanel.add(Box.createHorizontalStrut(5));
		endDatePanel.add(endLabel);
		endDatePanel.add(Box.createHorizontalStrut(1));
		endDatePanel.add(undefinedEndDate);
		endDatePanel.add(endDateChooser);

		// добавляем компоненты на панель
		add(beginDatePanel);
		add(endDatePanel);

		// Toggling the checkbox changes the period's end, so visibility is updated and listeners
		// are notified just as for chooser edits.
		undefinedEndDate.addActionListener(e -> {
			updateControlsState();
			notifyNotifierListeners();
		});
		
		beginDateChooser.addNotifierListener(this::notifyNotifierListeners);
		endDateChooser.addNotifierListener(this::notifyNotifierListeners);

	}

	private void updateControlsState() {
		// если флажок установлен, то компоненты ввода даты конца периода скрываем
		endDateChooser.setVisible(!undefinedEndDate.isSelected());
	}

	@Override
	protected void setDataImplementation(DateTimePeriod data) {
		beginDateChooser.setData(data.beginDateTime);
		// A null end means an open-ended period; endDateChooser keeps its old value, which getData
		// ignores while the box is checked.
		if (data.endDateTime == null) {
			undefinedEndDate.setSelected(true);
		} else {
			undefinedEndDate.setSelected(false);
			endDateChooser.setData(data.endDateTime);
		}
		// Needed because setSelected fires no action event, so the listener above would not update
		// visibility here.
		updateControlsState();
	}

	@Override
	public DateTimePeriod getData() throws IncompleteEntityException {
		// For example, with a begin date set and the box ticked, the result is a period whose end
		// is null.
		return new DateTimePeriod(
				beginDateChooser.getData(),
				undefinedEndDate.isSelected() ? null : endDateChooser.getData()
				);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		undefinedEndDate.setEnabled(enabled);
		beginDateChooser.setEnabled(enabled);
		endDateChooser.setEnabled(enabled);
		// A disabled panel takes the look-and-feel's disabled label color for its title, and
		// repaint makes the change show at once.
		if(panelBorder!=null) {
			Color titleColor = enabled?UIManager.getColor("TitledBorder.titleColor"):UIManager.getColor("Label.disabledForeground");
			panelBorder.setTitleColor(titleColor);
			repaint();
		}
	}

}
