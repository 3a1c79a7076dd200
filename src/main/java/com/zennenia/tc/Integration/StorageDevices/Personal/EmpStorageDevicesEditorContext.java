/*
 * Editor state and change notification that the storage device panels use, implemented by
 * EmpStorageDevicesEditor.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

interface EmpStorageDevicesEditorContext {
    boolean isSuppressMod();

    boolean isMultiMode();

    AssociatedStorageDevicesTablePanel getAssociatedTablePanel();

    void notifyParentListener();

    void setSuppressMod(boolean suppressMod);
}
