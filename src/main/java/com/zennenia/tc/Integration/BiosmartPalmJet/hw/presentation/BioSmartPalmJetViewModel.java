/*
 * Keeps the serials from the latest server reply and notifies UI observers only when that set
 * differs from the one they last received. When constructed, it registers with the sender
 * singleton and immediately requests the device list. The giveResponse callback rebuilds the set,
 * and a non-zero response code leaves it empty. actualSerials remembers the set that was last
 * passed on, and it is updated after the observers have been called.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.presentation;

import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.PalmJetServerSender;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.RequestPalmJetObserver;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response.PalmJetResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class BioSmartPalmJetViewModel implements PalmJetUISubject, RequestPalmJetObserver {

    private final List<PalmJetUIObserver> observers = new ArrayList<>();
    @Getter
    private final Set<String> serialsFromServer = new HashSet<>();
    private final Set<String> actualSerials = new HashSet<>();
    @Setter
    @Getter
    @Nullable
    private String linkedSerial;

    public BioSmartPalmJetViewModel() {
        PalmJetServerSender serverSingletonWrapper = PalmJetServerSender.getInstance();
        serverSingletonWrapper.registerListener(this);
        serverSingletonWrapper.getDevicesFromServer();
    }

    @Override
    public void giveResponse(PalmJetResponse response) {
        serialsFromServer.clear();
        // An error reply still notifies observers, with the serial set emptied, so the editor's
        // list is cleared.
        if (response.responseCode() != 0) {
            notifyObservers();
            return;
        }
        // Numeric device serials are turned into strings, so they can be compared with the serial
        // strings stored in the editor.
        serialsFromServer.addAll(response.devices().stream().map(d -> String.valueOf(d.serial())).toList());
        notifyObservers();
    }

    @Override
    public void registerObserver(PalmJetUIObserver observer) {
        observers.add(observer);
    }

    @Override
    public void notifyObservers() {
        // Equal sets skip notification; e.g. two replies listing {1, 2} in a row call the
        // observers only once.
        if (serialsFromServer.equals(actualSerials)) {
            return;
        }
        observers.forEach(PalmJetUIObserver::update);
        actualSerials.clear();
        actualSerials.addAll(serialsFromServer);
    }
}
