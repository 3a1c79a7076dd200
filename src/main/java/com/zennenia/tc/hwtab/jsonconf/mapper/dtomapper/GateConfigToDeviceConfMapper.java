/*
 * Maps one gate-type access point onto the device configuration. The gate control type becomes a
 * numeric code stored through setGateSm, then each sensor, button and control line is written into
 * the port map under a fixed line index for access point ap, with NOT_SET lines removed by the
 * line mappers.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.GateControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.records.GateConfig;

public class GateConfigToDeviceConfMapper {
    protected static void map(DeviceConf deviceConf, int ap, GateConfig config) {
        // setGateSm gets no access point index, unlike the port map calls below.
        deviceConf.setGateSm(mapGateControlType(config.gateControlType()));
        // third argument is the port map line index
        InputLineToDeviceConfMapper.map(deviceConf, ap, 19, config.inputExitSideVehiclePresenceSensor());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 20, config.inputEntrySideVehiclePresenceSensor());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 21, config.inputGateOpeningVehiclePresenceSensor());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 22, config.inputControlPanelStartButton());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 23, config.inputControlPanelStopButton());
        // Indices 13 and 14 are the same ones the door mapper uses for its exit and entry request
        // buttons.
        InputLineToDeviceConfMapper.map(deviceConf, ap, 13, config.inputExitAccessRequestButton());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 14, config.inputEntryAccessRequestButton());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 66, config.inputClosedSensor());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 67, config.inputOpenedSensor());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 61, config.outputOpenControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 62, config.outputCloseControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 63, config.outputStopControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 64, config.outputOpenSecondGateLeafLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 65, config.outputCloseSecondGateLeafLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 51, config.outputExitGreenTrafficLight());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 52, config.outputEntryGreenTrafficLight());
    }

    /**
     * Turns the enum into codes 11 to 16; for example LOGIC_E gives 14. A null value makes the
     * switch throw NullPointerException.
     */
    private static int mapGateControlType(GateControlType gateControlType) {
        return switch (gateControlType) {
            case DIRECT_DRIVE -> 11;
            case LOGIC_B -> 12;
            case LOGIC_C -> 13;
            case LOGIC_E -> 14;
            case PULSE -> 15;
            case LOGIC_F -> 16;
        };
    }
}
