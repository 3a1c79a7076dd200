/*
 * Contract for vendor-specific panels that load one employee's device settings and save them back.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import javax.swing.JPanel;

public abstract class StorageDevicesUserSettingsPanel extends JPanel {

    public abstract void dbToPanel(int krId, int empId);
    public abstract void panelToDb(int krId, int empId);
}
