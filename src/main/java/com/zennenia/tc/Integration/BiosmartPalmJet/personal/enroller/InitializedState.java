/*
 * Moves the enroller from a loaded SDK library either to a connected scanner or back to an
 * unloaded library. connect asks the SDK for a USB device list and builds a scanner from it into
 * the enroller's device handle. It then opens the scanner, frees the list and installs
 * ConnectedState on the owning enroller. uninitialize releases the library handle and installs
 * UninitializedState. The SDK, library handle and device handle all belong to the enroller and are
 * shared with the other states. On a failed step, whatever was acquired so far is released in
 * reverse order before the exception propagates.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Setter;

final class InitializedState
implements EnrollerState {
    private final BiosmartPalmJetUSBEnroller biosmartPalmJetUsbEnroller;
    /**
     * Filled by the SDK in createDeviceList and released in freeDeviceList; the package-level
     * setter lets other code in this package replace the reference.
     */
    @Setter(AccessLevel.PACKAGE)
    private PointerByReference deviceList = new PointerByReference();
    /**
     * Receives the device count from the SDK; connect does not read it.
     */
    private final IntByReference deviceCount = new IntByReference();

    InitializedState(BiosmartPalmJetUSBEnroller biosmartPalmJetUsbEnroller) {
        this.biosmartPalmJetUsbEnroller = Objects.requireNonNull(biosmartPalmJetUsbEnroller);
    }

    @Override
    public void connect() throws EnrollerException {
        // The order is fixed: the scanner is created from the list, and it must exist before it
        // can be opened.
        this.createDeviceList();
        try {
            this.createDevice();
        }
        catch (EnrollerException ex) {
            // Scanner creation failed, so the list is the only thing acquired and the only thing
            // released.
            this.freeDeviceList();
            throw ex;
        }
        try {
            this.openDevice();
        }
        catch (EnrollerException ex) {
            // The scanner is released before the list it was created from, in the reverse of the
            // order they were acquired.
            this.freeDevice();
            this.freeDeviceList();
            throw ex;
        }
        // The list is needed only to create the scanner, so it is freed on success as well; the
        // device handle stays on the enroller for ConnectedState.
        this.freeDeviceList();
        this.biosmartPalmJetUsbEnroller.setState(new ConnectedState(this.biosmartPalmJetUsbEnroller));
    }

    @Override
    public void uninitialize() {
        // A failure here throws an unchecked exception and leaves this state installed.
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_uninit_library(this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue());
        if (errorCode != 0) {
            throw new IllegalStateException("Failed to uninitialize SDK: " + errorCode);
        }
        this.biosmartPalmJetUsbEnroller.setState(new UninitializedState(this.biosmartPalmJetUsbEnroller));
    }

    private void createDeviceList() throws EnrollerException {
        // 1 selects USB devices
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_get_device_list(this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue(), 1, this.deviceList, this.deviceCount);
        if (errorCode != 0) {
            throw new EnrollerException(errorCode);
        }
    }

    private void freeDeviceList() {
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_free_device_list(this.deviceList.getPointer());
        if (errorCode != 0) {
            throw new IllegalStateException("Failed to free device list: " + errorCode);
        }
    }

    private void createDevice() throws EnrollerException {
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_create(this.biosmartPalmJetUsbEnroller.getLibraryHandle().getValue(), this.deviceList.getValue(), this.biosmartPalmJetUsbEnroller.getDeviceHandle());
        if (errorCode != 0) {
            throw new EnrollerException(errorCode);
        }
    }

    private void freeDevice() {
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_free(this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue());
        if (errorCode != 0) {
            throw new IllegalStateException("Failed to free device: " + errorCode);
        }
    }

    private void openDevice() throws EnrollerException {
        int errorCode = this.biosmartPalmJetUsbEnroller.getSdk().pvsdk6_scanner_open(this.biosmartPalmJetUsbEnroller.getDeviceHandle().getValue());
        if (errorCode != 0) {
            throw new EnrollerException(errorCode);
        }
    }
}
