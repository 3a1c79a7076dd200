/*
 * Checks that a reader serial chosen for a device is not already linked elsewhere, by fetching
 * every linked reader from the repository on each call. validateTwoDirection rejects missing or
 * identical readers, then checks reader A and then reader B through validateOneDirection. Each
 * rejection stores a localized warning in textInfo for callers to read through the getter; success
 * does not clear it, so it only means something after a false result.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.DeviceRepository;

import java.sql.SQLException;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

public class PalmJetReaderValidator {
    private final DeviceRepository deviceRepository;
    @Getter
    @Nullable
    private String textInfo;

    public PalmJetReaderValidator(DeviceRepository deviceRepository) {
        this.deviceRepository = deviceRepository;
    }

    public boolean validateOneDirection(String reader, String direction, int deviceId) {
        try {
            List<LinkedReaders> readers = deviceRepository.getLinkedBioSmartPalmJetReaders();
            for (LinkedReaders r : readers) {
                // On the same device a serial conflicts only when it is linked under the other
                // direction; e.g. reader 77 linked to device 5 as A passes for device 5 direction
                // A but fails for direction B.
                if (deviceId == r.deviceId()) {
                    if (r.serial().equals(reader) && !direction.equals(r.direction())) {
                        this.textInfo = Common.getStr("HwTab.ParamPanel.BS_PJ.DeviceAB.Warning.LinkedReader");
                        return false;
                    }
                } else if (r.serial().equals(reader)) {
                    this.textInfo = Common.getStr("HwTab.ParamPanel.BS_PJ.DeviceAB.Warning.LinkedReader");
                    return false;
                }
            }
            return true;
        } catch (SQLException e) {
            Common.logException(e);
            // A database failure is logged and rethrown unchecked instead of being reported as an
            // invalid choice.
            throw new RuntimeException(e);
        }
    }

    public boolean validateTwoDirection(@Nullable String readerA, @Nullable String readerB, int deviceID) {
        if (readerA == null || readerB == null) {
            this.textInfo = Common.getStr("HwTab.ParamPanel.BS_PJ.DeviceAB.Warning.ReaderNotSelected");
            return false;
        }

        if (readerA.equals(readerB)) {
            this.textInfo = Common.getStr("HwTab.ParamPanel.BS_PJ.DeviceAB.Warning.SameReaders");
            return false;
        }

        if (!validateOneDirection(readerA, "A", deviceID)) return false;

        return validateOneDirection(readerB, "B", deviceID);
    }
}
