/*
 * Builds the controller-wide configuration record from a DeviceConf. Most fields are plain
 * parameter values or bits read through DeviceParam. Line-based settings go through the input line
 * and bool input line mappers with access point 0 and fixed port map line ids, and the three
 * reader LED settings use indices 0 to 2. Private helpers decode the fields whose stored form
 * differs from the record's form.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DelegationMode;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.IbuttonCodeFormat;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToCommonConfigMapper {
    protected static CommonConfig map(DeviceConf deviceConf) {
        return CommonConfig.builder()
                .delegationMode(mapDeviceConfToDelegationMode(deviceConf))
                .sanctionTimer(DeviceParam.SANCTION_TIMER.getValue(deviceConf))
                .inputResetZoneCounter(DeviceConfToInputLineMapper.map(deviceConf, 0, 68))
                .restrictPeopleNumberInZone(DeviceParam.RESTRICT_PEOPLE_NUMBER_IN_ZONE.getValue(deviceConf))
                .readersIndicationControlLed1(DeviceConfToReaderIndicationMapper.map(deviceConf, 0))
                .readersIndicationControlLed2(DeviceConfToReaderIndicationMapper.map(deviceConf, 1))
                .readersIndicationControlLed3(DeviceConfToReaderIndicationMapper.map(deviceConf, 2))
                .cardHoldMinimumTime(DeviceParam.CARD_HOLD_MINIMUM_TIME.getValue(deviceConf))
                .cardHoldMaximumTime(DeviceParam.CARD_HOLD_MAXIMUM_TIME.getValue(deviceConf))
                .holdDelayAfterCardRemoved(DeviceParam.HOLD_DELAY_AFTER_CARD_REMOVED.getValue(deviceConf))
                .disableWiegandParityCheck(DeviceParam.DISABLE_WIEGAND_PARITY_CHECK.getBit(deviceConf))
                .ignoreFacility(DeviceParam.IGNORE_FACILITY.getBit(deviceConf))
                .generateEventsOnHoldCard(DeviceParam.GENERATE_EVENTS_ON_HOLD_CARD.getBit(deviceConf))
                .acceptRejectCardPulseDuration(DeviceParam.ACCEPT_REJECT_CARD_PULSE_DURATION.getValue(deviceConf))
                .clickAccumulationBufferSize(mapDeviceConfToClickAccumulationBufferSize(deviceConf))
                .dingoBreathalyzerResultMultiplier((double) DeviceParam.DINGO_BREATHALYZER_RESULT_MULTIPLIER.getValue(deviceConf)/10d)
                .breathalyzerAlcoframeHost(mapDeviceConfToBreathalyzerAlcoframeHost(deviceConf))
                .breathalyzerWaitingTime(DeviceParam.BREATHALYZER_WAITING_TIME.getValue(deviceConf))
                .ibuttonCodeFormat(mapDeviceConfToIbuttonCodeFormat(deviceConf))
                .antibrutforceEnable(DeviceParam.ANTIBRUTFORCE_ENABLE.getBit(deviceConf))
                .castingLongIdentifiersToW58(DeviceParam.CASTING_LONG_IDENTIFIERS_TO_W58.getBit(deviceConf))
                .determineDirectionByIl99Button(DeviceParam.DETERMINE_DIRECTION_BY_IL99_BUTTON.getBit(deviceConf))
                .denySanctionFromGuardBooth(DeviceParam.DENY_SANCTION_FROM_GUARD_BOOTH.getBit(deviceConf))
                .accessAllowDenyPulseLength(DeviceParam.ACCESS_ALLOW_DENY_PULSE_LENGTH.getValue(deviceConf))
                .escortCardWaitingTime(DeviceParam.ESCORT_CARD_WAITING_TIME.getValue(deviceConf))
                .inputFilteringTime(DeviceParam.INPUT_FILTERING_TIME.getValue(deviceConf))
                .housingOpeningSensor(DeviceParam.HOUSING_OPENING_SENSOR.getBit(deviceConf))
                .fireAlarmSensor(DeviceParam.FIRE_ALARM_SENSOR.getBit(deviceConf))
                .powerSupplyControlSensor(DeviceConfToBoolInputLineMapper.map(deviceConf, DeviceParam.POWER_SUPPLY_CONTROL_SENSOR, 0, 42))
                .batteryStatusSensor(DeviceConfToBoolInputLineMapper.map(deviceConf, DeviceParam.BATTERY_STATUS_SENSOR, 0, 69))
                .useRs485Resistor(DeviceParam.USE_RS485_RESISTOR.getBit(deviceConf))
                .alarmLine1(DeviceConfToAlarmLineMapper.map(deviceConf.getAlarmLine1()))
                .alarmLine2(DeviceConfToAlarmLineMapper.map(deviceConf.getAlarmLine2()))
                .build();
    }


    /**
     * Two separate bits select the mode; when both are set the all bit wins and ALL is returned,
     * and with neither set delegation is DISABLE.
     */
    private static DelegationMode mapDeviceConfToDelegationMode(DeviceConf deviceConf) {
        boolean all = DeviceParam.DELEGATION_MODE_ALL.getBit(deviceConf);
        boolean unknown = DeviceParam.DELEGATION_MODE_UNKNOWN.getBit(deviceConf);
        if (all)
            return DelegationMode.ALL;
        else if (unknown)
            return DelegationMode.UNKNOWN_ONLY;
        else return DelegationMode.DISABLE;
    }

    /**
     * Assembles a four-byte address from two consecutive parameters starting at ALCOFRAME_IP, each
     * giving two address bytes, and adds the port, which is read from its own parameter.
     */
    private static String mapDeviceConfToBreathalyzerAlcoframeHost(DeviceConf deviceConf) {
        byte[] ip = new byte[4];
        for (int i = 0; i < 2; i++) {
            // The 8-bit field at offset 8 gives the earlier byte and the one at offset 0 the later
            // byte, so parameter i fills ip[2i] and ip[2i+1].
            ip[i*2] = (byte) deviceConf.getBitsFromParam(DeviceParam.ALCOFRAME_IP.getParam()+i, 8, 8);
            ip[i*2+1] = (byte) deviceConf.getBitsFromParam(DeviceParam.ALCOFRAME_IP.getParam()+i, 0, 8);
        }
        int port = DeviceParam.ALCOFRAME_PORT.getValue(deviceConf);
        // The host counts as set only if at least one address byte is non-zero and the port lies
        // between 1 and 65534; an all-zero address or port 0 gives an empty string instead of
        // address:port.
        boolean enabled = !(ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] == 0) && port > 0 && port < 65535;
        return (enabled) ? EthTools.formatIp(ip) + ":" + port : "";
    }

    private static IbuttonCodeFormat mapDeviceConfToIbuttonCodeFormat(DeviceConf deviceConf) {
        // A set bit means W34 and a clear bit means W26.
        return DeviceParam.IBUTTON_CODE_FORMAT.getBit(deviceConf) ?  IbuttonCodeFormat.W34 : IbuttonCodeFormat.W26;
    }

    /**
     * Stored codes 1 to 3 give a buffer size of code plus four, and code 0 or any other value
     * gives the default of 4; for example, 2 gives 6 and 9 gives 4.
     */
    private static int mapDeviceConfToClickAccumulationBufferSize(DeviceConf deviceConf) {
        return switch (DeviceParam.CLICK_ACCUMULATION_BUFFER_SIZE.getValue(deviceConf)) {
            case 1 -> 5;
            case 2 -> 6;
            case 3 -> 7;
            default -> 4;
        };
    }
}
