/*
 * Shows, as a centred number, how many employees are in the item's zones, using the item's font
 * size. The block listens for updates to those zones and recounts on every update, and release
 * stops listening. With no zones the count is 0. With no employee filter every employee in the
 * zones is counted, otherwise only the selected employees.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.personal.PersonalLocationData;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JLabel;

public class CountEmpsZoneBlock extends MonItemBlock implements PersonalLocationData.ZoneListener {
    private JLabel label;

    @Override
    protected void init() {
        setLayout(new BorderLayout());

        int fontSize = item.getFontSize();
        // Font sizes below 1 are raised to 1, so a size of 0 becomes 1.
        if (fontSize < 1) {
            fontSize = 1;
        }

        label = new JLabel();
        label.setFont(label.getFont().deriveFont((float) fontSize));
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label, BorderLayout.CENTER);

        Set<Integer> zones = item.getMonItemZones();
        // With null zones no listener is added, so the label keeps the 0 set by the first
        // updateLabel.
        if (zones != null) {
            PersonalLocationData.get().addZoneListener(zones, this);
        }

        // Sets the initial count before any zone update arrives.
        updateLabel();
    }

    @Override
    public void release() {
        PersonalLocationData.get().delZoneListener(this);
        super.release();
    }

    @Override
    public void onEmpLocationZonesUpdated(Set<Integer> zones) {
        updateLabel();
    }

    private void updateLabel() {
        Set<Integer> zones = item.getMonItemZones();
        Set<Integer> emps = item.getMonItemEmps();

        int count = 0;
        if (zones != null && !zones.isEmpty()) {
            if (emps == null || emps.isEmpty()) {
                // count all emps
                count = PersonalLocationData.get().getEmpsCountInZones(zones);
            } else {
                // count only selected emps
                count = PersonalLocationData.get().getEmpsCountInZones(zones, emps);
            }
        }

        label.setText(Integer.toString(count));
    }

    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        return true;
    }

    @Override
    protected String getBlockBorderName() {
        return null;
    }

}
