package com.zennenia.tc.Integration.Iris.hw.validation;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioType;
import com.zennenia.tc.Integration.BiometricValidator;
import com.zennenia.tc.Integration.LinkedBioDeviceReaders;
import com.zennenia.tc.db.orm.repository.DeviceRepository;

import java.sql.SQLException;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Validates IRIS reader IP configuration for each device.
 *
 * <p>Ensures that:
 * - Same reader IP is not used for both directions of the same device
 * - Reader IP is unique across all configured IRIS devices
 */
@RequiredArgsConstructor
public class IrisReaderValidator implements BiometricValidator {

    /**
     * The same warning text is shown for a reader used by another device and for one used by the
     * other direction of this device.
     */
    private static final String WARNING_LINKED_READER_LOCALE = "HwTab.ParamPanel.Iris.DeviceAB.Warning.LinkedReader";

    private static final String WARNING_READER_NOT_SELECTED = "HwTab.ParamPanel.Iris.DeviceAB.Warning.ReaderNotSelected";

    private static final String WARNING_SAME_READERS_LOCALE = "HwTab.ParamPanel.Iris.DeviceAB.Warning.SameReaders";

    private final DeviceRepository deviceRepository;

    /**
     * Holds the message from the last failed check and is overwritten on each failure; it is not
     * cleared when a check passes.
     */
    @Getter
    private @Nullable String textInfo;

    /**
     * Validates that a reader IP is unique across all IRIS devices.
     *
     * @param ip        Reader IP to validate
     * @param direction Direction to check ('A' or 'B')
     * @param deviceId  ID of the current device being edited
     * @return true if IP is not used by any other device nor by the other direction of this device
     */
    @Override
    public boolean validateOneDirection(String ip, String direction, int deviceId) {
        try {
            // Reads every linked IRIS reader on each call; a database failure is logged and
            // rethrown unchecked, so callers get no false result.
            List<LinkedBioDeviceReaders> allIps = deviceRepository.getLinkedBioDevices(BioType.IRIS);

            for (LinkedBioDeviceReaders reader : allIps) {
                // The same reader on the same device and direction is allowed, so re-saving an
                // unchanged device passes.
                if (deviceId == reader.deviceId() && reader.identifier().equals(ip) && !direction.equals(reader.direction())) {
                    textInfo = Common.getStr(WARNING_LINKED_READER_LOCALE);
                    return false;
                }
                if (deviceId != reader.deviceId() && reader.identifier().equals(ip)) {
                    textInfo = Common.getStr(WARNING_LINKED_READER_LOCALE);
                    return false;
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new RuntimeException(e);
        }

        return true;
    }

    @Override
    public boolean validateTwoDirection(@Nullable String ipA, @Nullable String ipB, int deviceId) {
        // Both directions must have a reader before anything else is checked.
        if (ipA == null || ipB == null) {
            textInfo = Common.getStr(WARNING_READER_NOT_SELECTED);
            return false;
        }

        // Checked before the database lookups so the more specific message wins and no query runs.
        if (ipA.equals(ipB)) {
            textInfo = Common.getStr(WARNING_SAME_READERS_LOCALE);
            return false;
        }

        // Short-circuits: if direction A fails, B is not checked and textInfo describes A.
        return validateOneDirection(ipA, "A", deviceId) && validateOneDirection(ipB, "B", deviceId);
    }
}
