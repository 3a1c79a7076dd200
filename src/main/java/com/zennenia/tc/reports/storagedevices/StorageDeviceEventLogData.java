/*
 * Holds one report row as display-ready strings: formatted date and time, event label, device and
 * object text with their address or slot suffix, and the employee name.
 */
package com.zennenia.tc.reports.storagedevices;

class StorageDeviceEventLogData {
    public String date;
    public String time;
    public String event;
    public String storageDevice;
    public String storageDeviceObject;
    public String emp;

    public StorageDeviceEventLogData(String date, String time, String event, String storageDevice,
            String storageDeviceObject, String emp) {
        this.date = date;
        this.time = time;
        this.event = event;
        this.storageDevice = storageDevice;
        this.storageDeviceObject = storageDeviceObject;
        this.emp = emp;
    }
}
