/*
 * Pairs a non-null set of device ids with the firmware version to install on them, keeping the set
 * read-only.
 */
package com.zennenia.tc.hwtab.upgrade.ui;

import com.zennenia.tc.hwtab.upgrade.model.FwVersion;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

record DevicesFwVersionGroup(Set<Integer> devices, FwVersion version) {
    DevicesFwVersionGroup {
        Objects.requireNonNull(devices);
        devices = Collections.unmodifiableSet(devices);
        Objects.requireNonNull(version);
    }
}
