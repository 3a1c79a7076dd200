/*
 * Alarm matrix variant of the matrix editor: each tab is an AlarmMatrixTab holding a name and a
 * list of alarm ids, taken from the MonItem's alarm matrix tabs. Selecting a row shows a
 * properties panel. There the name field writes through to the tab on every change, and the "..."
 * button opens an alarm chooser whose confirmed result replaces the tab's ids, with the alarm
 * count shown beside it.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChooserFrameAlmMat;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.monitoringV3.sqlobjects.AlarmMatrixTab;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;

/**
 * Class for panel with alarm matrix settings
 */

public class AlarmMatrixEditPanel extends AbstractMatrixEditPanel<AlarmMatrixTab>
{
	/**
	 * Both fields are assigned in initializeTabPropertiesPanel, which runs from the superclass
	 * constructor, so they must keep no initializer.
	 */
	private RestrictedField nameField;

	private JLabel ObjNumberValue;

	public AlarmMatrixEditPanel(int panelWidth)
	{
		super(panelWidth);
	}

	@Override
	protected void initializeTabPropertiesPanel()
	{
		tabPropertiesPanel = new JPanel();
		tabPropertiesPanel.setBorder(BorderFactory.createTitledBorder(getTabsTitle()));
		tabPropertiesPanel.setLayout(null);
		tabPropertiesPanel.setBounds(0, 380, panelWidth - 5, 90);
		add(tabPropertiesPanel);

		JLabel tabNameLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.TabName"));
		tabNameLabel.setBounds(10, 20, 70, 20);
		tabNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		tabPropertiesPanel.add(tabNameLabel);

		nameField = new RestrictedField(90);
		nameField.setBounds(90, 20, 180, 20);
		// Each text change stores the stripped text as the selected tab's name and refreshes the
		// table. The selection listener is detached meanwhile because the refresh clears the
		// selection, and the listener would otherwise call nameField.setText from inside this
		// document notification. The row is reselected before the listener is reattached.
		nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e ->
		{
			int selectedRow = tabTable.getSelectedRow();

			tabTable.getSelectionModel().removeListSelectionListener(tableListSelectionListener);
			tabs.get(selectedRow).setName(nameField.getText().strip());
			tabTableModel.fireTableDataChanged();

			tabTable.setRowSelectionInterval(selectedRow, selectedRow);
			tabTable.getSelectionModel().addListSelectionListener(tableListSelectionListener);
		}));
		tabPropertiesPanel.add(nameField);

		JLabel objNumber = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.AlarmAmount"));
		objNumber.setBounds(10, 50, 140, 20);
		objNumber.setHorizontalAlignment(SwingConstants.RIGHT);
		tabPropertiesPanel.add(objNumber);

		ObjNumberValue = new JLabel("0");
		ObjNumberValue.setBounds(160, 50, 80, 20);
		ObjNumberValue.setHorizontalAlignment(SwingConstants.CENTER);
		tabPropertiesPanel.add(ObjNumberValue);

		selectElementPropButton = new JButton("...");
		selectElementPropButton.setBounds(240, 50, 30, 20);
		selectElementPropButton.addActionListener(e ->
		{
			int row = tabTable.getSelectedRow();
			if(row < 0)
				return;

			// Stored ids that the alarm data holder cannot resolve are left out of the list handed
			// to the chooser.
			List<Alarm> selectedAlarms = new ArrayList<Alarm>();
			for( Integer i : tabs.get(row).getAlarms())
			{
				Alarm alarm = Database.getAlarmDataHolder().getById(i);
				if(alarm != null)
					selectedAlarms.add(Database.getAlarmDataHolder().getById(i.intValue()));
			}

			boolean result = AlarmChooserFrameAlmMat.execute(MainWindow.get(),
					Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.AlarmChooserTitle"),
					selectedAlarms);

			// Only a true result changes the tab: its ids are rebuilt from what selectedAlarms
			// holds afterwards, so unresolved ids skipped above are dropped from the tab as well.
			if(result)
			{
				tabs.get(row).getAlarms().clear();
				for(Alarm a : selectedAlarms)
				{
					tabs.get(row).getAlarms().add(a.getId());
				}
			}

			// The count is refreshed whether or not the chooser was confirmed.
			ObjNumberValue.setText(String.valueOf(tabs.get(tabTable.getSelectedRow()).getAlarms().size()));
		});
		tabPropertiesPanel.add(selectElementPropButton);
	}

	@Override
	protected void setMonItemImpl(MonItem monItem)
	{
		// The table edits the list this getter returns; deletedTabs starts empty each time an item
		// is bound.
		tabs = monItem.getAlarmMatrixTabs();
		deletedTabs = new LinkedList<>();
	}

	@Override
	protected void onAddTab()
	{
		// New tabs get id 0, the default name and no alarms, and are appended at the end without
		// being selected.
		tabs.add(new AlarmMatrixTab(0, Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.DefaultTabName"), new ArrayList<>()));
		tabTableModel.fireTableDataChanged();
	}

	@Override
	protected ListSelectionListener createTableSelectionHandler()
	{
		return (e) ->
		{
			// Loading the name through setText also fires nameField's document listener, which
			// writes the text back to this same tab.
			if (tabTable.getSelectedRow() >= 0)
			{
				tabPropertiesPanel.setVisible(true);
				nameField.setText(tabs.get(tabTable.getSelectedRow()).getName());
				ObjNumberValue.setText(String.valueOf(tabs.get(tabTable.getSelectedRow()).getAlarms().size()));
			}
			else
			{
				tabPropertiesPanel.setVisible(false);
			}
		};
	}

	@Override
	protected String getMatrixPropertiesTitle()
	{
		return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.MatrixProp");
	}

	@Override
	protected String getFontSizeLabel()
	{
		return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.FontSize");
	}

	@Override
	protected String getCellNumberLabel()
	{
		return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.HrCellNumber");
	}

	@Override
	protected String getTabsTitle()
	{
		return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.Tabs");
	}
}
