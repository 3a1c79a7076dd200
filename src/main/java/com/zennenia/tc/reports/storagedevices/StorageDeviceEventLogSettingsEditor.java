/*
 * Swing panel that edits StorageDeviceEventLogSettings, stacking four rows in one GridBag column:
 * a start/end date and time period, an event-type filter, a storage-device id filter and an
 * employee id filter. setDataImplementation loads a settings object into the widgets, and getData
 * builds a new one from them. The two IdFilter fields are handed by reference to their
 * IdFilterParamPanels, so edits made in those panels land in these objects. Device selection works
 * by equipment name, and editStorageDeviceIdSet turns names into ids through itemNames, which it
 * fills before resolving.
 */
package com.zennenia.tc.reports.storagedevices;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.EcosEquipmentRepo;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.tools.EventTypeFilterPanel;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class StorageDeviceEventLogSettingsEditor extends SwingPanelDataEditor<StorageDeviceEventLogSettings> {

	private final EventTypeFilterPanel eventTypeFilterPanel;
	private final IdFilter deviceFilter;
	private final IdFilter empFilter;
	private final SpnxDatePicker date1;
	private final SpnxDatePicker date2;
	private final SpnxTimePicker time1;
	private final SpnxTimePicker time2;

	/**
	 * Maps equipment name to equipment id. Each editStorageDeviceIdSet call adds to it and nothing
	 * clears it. If two devices have equipment with the same name, the id read last wins.
	 */
	private final Map<String, Integer> itemNames = new HashMap<>();

	public StorageDeviceEventLogSettingsEditor() {
		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		JPanel periodPanel = new JPanel();
		periodPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Param.Period")));
		periodPanel.setLayout(new BoxLayout(periodPanel, BoxLayout.Y_AXIS));

		JPanel fromPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		JLabel date1Label = new JLabel(Common.getStr("ReportsTab.Param.Period.Start"));
		date1Label.setPreferredSize(new Dimension(30, 25));
		fromPanel.add(date1Label);
		date1 = new SpnxDatePicker(true, false);
		date1.setPreferredSize(new Dimension(120, 25));
		fromPanel.add(date1);
		time1 = new SpnxTimePicker(true, false);
		// Start time defaults to 00:00 and end time to 23:59, so untouched pickers cover whole
		// days.
		time1.setSelectedTime(0, 0);
		time1.setPreferredSize(new Dimension(75, 25));
		fromPanel.add(time1);

		JPanel toPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		JLabel date2Label = new JLabel(Common.getStr("ReportsTab.Param.Period.End"));
		date2Label.setPreferredSize(new Dimension(30, 25));
		toPanel.add(date2Label);
		date2 = new SpnxDatePicker(true, false);
		date2.setPreferredSize(new Dimension(120, 25));
		toPanel.add(date2);
		time2 = new SpnxTimePicker(true, false);
		time2.setSelectedTime(23, 59);
		time2.setPreferredSize(new Dimension(75, 25));
		toPanel.add(time2);

		periodPanel.add(fromPanel);
		periodPanel.add(toPanel);

		JPanel periodWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
		periodWrapper.add(periodPanel);
		// A 400-pixel minimum width stops GridBagLayout from squeezing the period block below that
		// width when space is short.
		periodWrapper.setMinimumSize(new Dimension(400, periodPanel.getPreferredSize().height));

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		// With REMAINDER and weightx 1.0, every row spans the full width. Later rows reuse these
		// constraints and change only gridy, and from the device row on also the insets.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(periodWrapper, gbc);

		eventTypeFilterPanel = new EventTypeFilterPanel(true, new HashSet<>(), "ECOS_EVENTS");
		JPanel eventWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
		eventWrapper.add(eventTypeFilterPanel);
		eventWrapper.setMinimumSize(new Dimension(400, eventTypeFilterPanel.getPreferredSize().height));

		gbc.gridy = 1;
		add(eventWrapper, gbc);

		deviceFilter = new IdFilter();
		// Starts with an empty, mutable id set, which editStorageDeviceIdSet clears and refills in
		// place.
		deviceFilter.setIdSet(new HashSet<>());
		// The last argument gives the panel editStorageDeviceIdSet, which edits a Set<Integer> in
		// place, as its editing action.
		IdFilterParamPanel deviceFilterPanel = new IdFilterParamPanel(
				Common.getStr("StorageDeviceEventLogSettingsEditor.StorageDeviceIdFilter.Title"),
				Common.getStr("StorageDeviceEventLogSettingsEditor.StorageDeviceIdFilter.Off"),
				Common.getStr("StorageDeviceEventLogSettingsEditor.StorageDeviceIdFilter.On"),
				Common.getStr("StorageDeviceEventLogSettingsEditor.StorageDeviceIdFilter.Id0"),
				this::editStorageDeviceIdSet);
		deviceFilterPanel.setIdFilter(deviceFilter);
		JPanel deviceFilterWrapper = new JPanel(new BorderLayout());
		deviceFilterWrapper.add(deviceFilterPanel, BorderLayout.CENTER);
		deviceFilterWrapper.setPreferredSize(deviceFilterPanel.getPreferredSize());

		// A 10-pixel left inset indents the two id-filter rows relative to the period and event
		// rows.
		gbc.insets = new Insets(2, 10, 2, 2);
		gbc.gridy = 2;
		add(deviceFilterWrapper, gbc);

		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<>());
		IdFilterParamPanel empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(true);
		empFilterPanel.setIdFilter(empFilter);
		JPanel empFilterWrapper = new JPanel(new BorderLayout());
		empFilterWrapper.add(empFilterPanel, BorderLayout.CENTER);
		empFilterWrapper.setPreferredSize(empFilterPanel.getPreferredSize());

		gbc.gridy = 3;
		add(empFilterWrapper, gbc);
	}

	/**
	 * Builds a two-level tree for ObjectsChooser. A root entry under the system name lists the
	 * device names, and each device lists its equipment names, sorted; devices without equipment
	 * are omitted. Names whose ids are in deviceIds are preselected, then deviceIds is replaced by
	 * the ids of the chosen names. Chosen device or root names have no itemNames entry and are
	 * dropped. Example: device D1 with equipment A (id 7) and B (id 9), and deviceIds {9}: B is
	 * preselected, and picking A and D1 leaves deviceIds as {7}.
	 */
	protected void editStorageDeviceIdSet(Set<Integer> deviceIds) {
		// A TreeMap keeps devices ordered by name, so the root list built from its keySet is
		// alphabetical.
		Map<Object, Collection<Object>> ecosDevices = new TreeMap<>();
		RepositoryProvider.getInstance().getRepository(EcosStorageDeviceRepo.class).findAll().forEach(device -> {
			List<Object> objectNames = RepositoryProvider.getInstance().getRepository(EcosEquipmentRepo.class)
					.findByDeviceId(device.getId()).stream()
					.map(equipment -> {
						itemNames.put(equipment.getName(), equipment.getId());
						return equipment.getName();
					}).sorted().collect(Collectors.toList());
			if (!objectNames.isEmpty()) {
				ecosDevices.put(device.getName(), objectNames);
			}
		});

		Map<Object, Collection<Object>> data = new HashMap<>();
		data.put(Common.getStr("OperatorRightsEditTab.RestrictAccessToEcosObjects.SystemName"), new ArrayList<>(ecosDevices.keySet()));
		data.putAll(ecosDevices);

		// itemNames is keyed by name, so finding names for the current ids takes a scan of every
		// entry.
		Set<Object> preSelectedNames = new HashSet<>();
		for(Map.Entry<String, Integer> entry: itemNames.entrySet()) {
			if(deviceIds.contains(entry.getValue())) {
				preSelectedNames.add(entry.getKey());
			}
		}

		Set<Object> selectedNames = ObjectsChooser.execute(Common.getStr("ReportParamPanel.StorageDeviceIdFilter.EditorTitle"), data, preSelectedNames );
		// The caller's set is changed in place rather than replaced, so anyone holding that set
		// sees the new selection.
		deviceIds.clear();
		for(Object selectedName: selectedNames){
			if(itemNames.containsKey(String.valueOf(selectedName))) {
				deviceIds.add(itemNames.get(String.valueOf(selectedName)));
			}
		}
	}

	@Override
	protected void setDataImplementation(StorageDeviceEventLogSettings data) {
		date1.setSelectedDate(data.startDate);
		time1.setSelectedTime(data.startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalTime());
		date2.setSelectedDate(data.endDate);
		time2.setSelectedTime(data.endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalTime());
		if(data.eventFilter != null) {
			eventTypeFilterPanel.setMask(data.eventFilter);
		}
		empFilter.setIdSet(data.empFilter.getIdSet());
		deviceFilter.setIdSet(data.objectFilter.getIdSet());
		empFilter.setFilterId0(data.includeEventsNotRelatedToEmps);
		deviceFilter.setFilterId0(data.includeEventsNotRelatedToObjects);
	}

	@Override
	public StorageDeviceEventLogSettings getData() {
		return new StorageDeviceEventLogSettings(
				Common.createDate(date1.getSelectedDate(), time1.getSelectedTimeAsString(), false),
				Common.createDate(date2.getSelectedDate(), time2.getSelectedTimeAsString(), false),
				empFilter,
				deviceFilter,
				eventTypeFilterPanel.getMask(),
				deviceFilter.getFilterId0(),
				empFilter.getFilterId0());
	}
}
