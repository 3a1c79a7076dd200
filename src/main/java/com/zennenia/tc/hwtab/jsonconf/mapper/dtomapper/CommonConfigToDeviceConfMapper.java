/*
 * Writes the controller-wide settings from a CommonConfig into DeviceConf. map walks the record
 * field by field, writing numbers with setValue and flags with setBit. It converts the few values
 * whose stored form differs: delegation mode becomes two flags, click buffer size and iButton
 * format become codes, the breathalyzer multiplier is scaled by ten, and the Alcoframe host string
 * is split into address bytes and a port. Line mappings called from here use access point index 0.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DelegationMode;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.IbuttonCodeFormat;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class CommonConfigToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, CommonConfig config) {
        mapDelegationModeToDeviceConf(deviceConf, config.delegationMode());
        DeviceParam.SANCTION_TIMER.setValue(deviceConf, config.sanctionTimer());
        InputLineToDeviceConfMapper.map(deviceConf, 0, 68, config.inputResetZoneCounter());
        DeviceParam.RESTRICT_PEOPLE_NUMBER_IN_ZONE.setValue(deviceConf, config.restrictPeopleNumberInZone());
        ReaderIndicationToDeviceConfMapper.map(deviceConf, 0, config.readersIndicationControlLed1());
        ReaderIndicationToDeviceConfMapper.map(deviceConf, 1, config.readersIndicationControlLed2());
        ReaderIndicationToDeviceConfMapper.map(deviceConf, 2, config.readersIndicationControlLed3());
        DeviceParam.CARD_HOLD_MINIMUM_TIME.setValue(deviceConf, config.cardHoldMinimumTime());
        DeviceParam.CARD_HOLD_MAXIMUM_TIME.setValue(deviceConf, config.cardHoldMaximumTime());
        DeviceParam.HOLD_DELAY_AFTER_CARD_REMOVED.setValue(deviceConf, config.holdDelayAfterCardRemoved());
        DeviceParam.DISABLE_WIEGAND_PARITY_CHECK.setBit(deviceConf, config.disableWiegandParityCheck());
        DeviceParam.IGNORE_FACILITY.setBit(deviceConf, config.ignoreFacility());
        DeviceParam.GENERATE_EVENTS_ON_HOLD_CARD.setBit(deviceConf, config.generateEventsOnHoldCard());
        DeviceParam.ACCEPT_REJECT_CARD_PULSE_DURATION.setValue(deviceConf, config.acceptRejectCardPulseDuration());
        DeviceParam.CLICK_ACCUMULATION_BUFFER_SIZE.setValue(deviceConf, mapClickAccumulationBufferSize(config.clickAccumulationBufferSize()));
        // The multiplier is scaled by 10 and truncated toward zero, so 1.25 is stored as 12 and
        // only one decimal place survives.
        DeviceParam.DINGO_BREATHALYZER_RESULT_MULTIPLIER.setValue(deviceConf, (int) (config.dingoBreathalyzerResultMultiplier() * 10));
        mapBreathalyzerAlcoframeHostToDeviceConf(deviceConf, config.breathalyzerAlcoframeHost());
        DeviceParam.BREATHALYZER_WAITING_TIME.setValue(deviceConf, config.breathalyzerWaitingTime());
        DeviceParam.IBUTTON_CODE_FORMAT.setBit(deviceConf, mapIbuttonCodeFormat(config.ibuttonCodeFormat()));
        DeviceParam.ANTIBRUTFORCE_ENABLE.setBit(deviceConf, config.antibrutforceEnable());
        DeviceParam.CASTING_LONG_IDENTIFIERS_TO_W58.setBit(deviceConf, config.castingLongIdentifiersToW58());
        DeviceParam.DETERMINE_DIRECTION_BY_IL99_BUTTON.setBit(deviceConf, config.determineDirectionByIl99Button());
        DeviceParam.DENY_SANCTION_FROM_GUARD_BOOTH.setBit(deviceConf, config.denySanctionFromGuardBooth());
        DeviceParam.ACCESS_ALLOW_DENY_PULSE_LENGTH.setValue(deviceConf, config.accessAllowDenyPulseLength());
        DeviceParam.ESCORT_CARD_WAITING_TIME.setValue(deviceConf, config.escortCardWaitingTime());
        DeviceParam.INPUT_FILTERING_TIME.setValue(deviceConf, config.inputFilteringTime());
        DeviceParam.HOUSING_OPENING_SENSOR.setBit(deviceConf, config.housingOpeningSensor());
        DeviceParam.FIRE_ALARM_SENSOR.setBit(deviceConf, config.fireAlarmSensor());
        // The flag parameter, port-map line and port value are fixed for each sensor. When the
        // sensor is unchecked, only the flag is cleared and the port-map entry is removed.
        BoolInputLineToDeviceConfMapper.map(deviceConf, DeviceParam.POWER_SUPPLY_CONTROL_SENSOR, 0, 42, 12, config.powerSupplyControlSensor());
        BoolInputLineToDeviceConfMapper.map(deviceConf, DeviceParam.BATTERY_STATUS_SENSOR, 0, 69, 38, config.batteryStatusSensor());
        DeviceParam.USE_RS485_RESISTOR.setBit(deviceConf, config.useRs485Resistor());
        AlarmLineDeviceConf alarmLine1 = AlarmLineToDeviceConfMapper.map(config.alarmLine1());
        AlarmLineDeviceConf alarmLine2 = AlarmLineToDeviceConfMapper.map(config.alarmLine2());
        // Alarm lines are stored as whole records through DeviceConf setters rather than as bit
        // writes.
        deviceConf.setAlarmLine1(alarmLine1);
        deviceConf.setAlarmLine2(alarmLine2);
    }

    /**
     * ALL sets only the first flag, UNKNOWN_ONLY sets only the second, and any other mode clears
     * both. Both flags are written on every call, so changing mode never leaves an earlier flag
     * set.
     */
    private static void mapDelegationModeToDeviceConf(DeviceConf deviceConf, DelegationMode mode) {
        DeviceParam.DELEGATION_MODE_ALL.setBit(deviceConf, mode == DelegationMode.ALL);
        DeviceParam.DELEGATION_MODE_UNKNOWN.setBit(deviceConf, mode == DelegationMode.UNKNOWN_ONLY);
    }

    /**
     * Expects the form a.b.c.d:p. The first parameter gets a in its high byte and b in its low
     * byte, the next gets c and d, and p goes to the port parameter. An empty string returns early
     * and leaves the stored address and port unchanged.
     */
    private static void mapBreathalyzerAlcoframeHostToDeviceConf(DeviceConf deviceConf, String alcoframeHost) {
        if (alcoframeHost.isEmpty()) return;
        // Input without a colon, with fewer than four dotted parts, or with non-numeric parts
        // throws ArrayIndexOutOfBoundsException or NumberFormatException partway through. In that
        // case some address bytes may already have been written.
        String[] hostAndPort = alcoframeHost.split(":");
        String[] stringBytes = hostAndPort[0].split("\\.");
        // Each parameter holds two octets, so two consecutive parameters hold all four.
        for (int i = 0; i < 2; i++) {
            int byte1 = Integer.parseInt(stringBytes[i * 2]);
            int byte2 = Integer.parseInt(stringBytes[i * 2 + 1]);
            deviceConf.setBitsInParam(DeviceParam.ALCOFRAME_IP.getParam() + i, 8, 8, byte1);
            deviceConf.setBitsInParam(DeviceParam.ALCOFRAME_IP.getParam() + i, 0, 8, byte2);
        }
        deviceConf.setParam(DeviceParam.ALCOFRAME_PORT.getParam(), Integer.parseInt(hostAndPort[1]));

    }

    /**
     * W26 clears the flag and W34 sets it.
     */
    private static boolean mapIbuttonCodeFormat(IbuttonCodeFormat format) {
        return switch (format) {
            case W26 -> false;
            case W34 -> true;
        };
    }

    /**
     * Only sizes 5, 6 and 7 get codes, 1 to 3. Any other size, including one out of range, writes
     * 0.
     */
    private static int mapClickAccumulationBufferSize(int value) {
        return switch (value) {
            case 5 -> 0x01;
            case 6 -> 0x02;
            case 7 -> 0x03;
            default -> 0x00;
        };
    }
}
