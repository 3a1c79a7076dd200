package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.personal.filtertree.PersonalChooserFilterTreeDialog;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Editor for a CHANGE_EMP_LOCATION action: the employees (a personal filter tree selection), the
 * zones they have to be in now (none chosen = any zone) and the zone they are moved to.
 */
public class CondActionChangeEmpsLocationEditor extends CondActionEditor<CondActionChangeEmpsLocation> {

    private final PersonalChooserFilterTreeDialog personalChooser;
    private final JTextField filterZonesField;
    private final JComboBox<Zone> zoneCombo;

    public CondActionChangeEmpsLocationEditor() {
        int y = 10;

        JLabel empsLabel = new JLabel(Common.getStr("ActionEditor.ChangeEmpsLocation.Emps"));
        empsLabel.setBounds(0, y, 200, 20);
        add(empsLabel);
        // One chooser is created here and reused on every click. setSelectionData reloads it from
        // data before each use.
        personalChooser = new PersonalChooserFilterTreeDialog(MainWindow.get(), true);
        JButton empsButton = new JButton("...");
        empsButton.setBounds(200, y, 50, 20);
        add(empsButton);
        empsButton.addActionListener(e -> onEmpsClick());

        y += 25;
        JLabel filterZonesLabel = new JLabel(Common.getStr("ActionEditor.ChangeEmpsLocation.FilterZones"));
        filterZonesLabel.setBounds(0, y, 200, 20);
        add(filterZonesLabel);
        filterZonesField = new JTextField();
        filterZonesField.setEditable(false);
        filterZonesField.setBounds(200, y, 250, 20);
        add(filterZonesField);
        JButton filterZonesButton = new JButton("...");
        filterZonesButton.setBounds(450, y, 50, 20);
        add(filterZonesButton);
        filterZonesButton.addActionListener(e -> onFilterZonesClick());

        y += 25;
        JLabel zoneLabel = new JLabel(Common.getStr("ActionEditor.ChangeEmpsLocation.Zone"));
        zoneLabel.setBounds(0, y, 200, 20);
        add(zoneLabel);
        // Filled once from the zones known at construction. Zones added later appear only in a new
        // editor.
        zoneCombo = new JComboBox<>(ZonesProvider.getInstance().getAll().toArray(new Zone[0]));
        zoneCombo.setBounds(200, y, 250, 20);
        add(zoneCombo);

        // Three rows of 25 pixels starting at y 10 give a height of 85.
        setSize(580, y + 25);

        // Added after the combo is filled, so its initial selection never writes into data.
        zoneCombo.addActionListener(e -> onZoneChanged());
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Suppresses onZoneChanged while the combo is set from data. Otherwise loading would write
        // the zone back and notify listeners as if the user had edited it.
        restrictEditor = true;
        zoneCombo.setSelectedItem(ZonesProvider.getInstance().get(this.data.getZone()));
        restrictEditor = false;
        showFilterZones();
    }

    private void onEmpsClick() {
        if (data == null) return;
        personalChooser.setSelectionData(data.getSelectionData());
        if (personalChooser.execute()) {
            data.setSelectionData(personalChooser.getSelectionData());
            notifyListeners();
        }
    }

    private void onFilterZonesClick() {
        if (data == null) return;
        Set<Zone> chosen = ObjectsChooser.execute(ZonesProvider.getInstance().getAll(),
                ZonesProvider.getInstance().get(data.getFilterZoneId()));
        // Comparing ids as sets makes the order in which zones were chosen irrelevant.
        Set<Integer> chosenIds = chosen.stream().map(zone -> zone.id).collect(Collectors.toCollection(HashSet::new));
        // A cancelled chooser gives back the old selection, which changes nothing.
        if (chosenIds.equals(data.getFilterZoneId())) return;
        data.setFilterZoneId(chosenIds);
        showFilterZones();
        notifyListeners();
    }

    private void onZoneChanged() {
        if (data == null || restrictEditor) return;
        Zone zone = (Zone) zoneCombo.getSelectedItem();
        // The selection is null only when no zones exist. In that case data keeps its zone.
        if (zone != null) {
            data.setZone(zone.id);
            notifyListeners();
        }
    }

    /**
     * data must already be set. An empty filter set shows nothing, which means any zone.
     */
    private void showFilterZones() {
        filterZonesField.setText(ZonesProvider.getInstance().get(data.getFilterZoneId()).stream()
                .map(Zone::toString).collect(Collectors.joining(", ")));
    }
}
