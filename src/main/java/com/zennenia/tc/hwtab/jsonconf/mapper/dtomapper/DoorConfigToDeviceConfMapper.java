/*
 * Maps one door-type access point onto the device configuration: its control type bit, its
 * break-in reaction, and its input and output lines, each stored in the port map under a fixed
 * line index for access point ap.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.DoorConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DoorConfigToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, int ap, DoorConfig config) {
        // The same ap drives every call, so each line index gets a separate entry per access
        // point.
        ControlTypeToDeviceConfMapper.map(deviceConf, ap, config.doorControlType());
        BreakReactionTypeToDeviceConfMapper.map(deviceConf, DeviceParam.DOOR_BREAK_IN_REACTION.getParam(), ap, config.doorBreakInReaction());

        // third argument is the port map line index
        InputLineToDeviceConfMapper.map(deviceConf, ap, 58, config.inputHallSensor());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 12, config.inputOpeningSensor());
        // Indices 13 and 14 are also used by the gate mapper for the same two request buttons.
        InputLineToDeviceConfMapper.map(deviceConf, ap, 13, config.inputExitAccessRequestButton());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 14, config.inputEntryAccessRequestButton());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 15, config.inputAccessRequestButton());
        InputLineToDeviceConfMapper.map(deviceConf, ap, 16, config.inputBlockingButton());
        // Outputs work like the inputs above: a NOT_SET output removes the entry for this index
        // and ap.
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 41, config.outputHoldingSignalLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 17, config.outputBlockingControlLine());
        OutputLineToDeviceConfMapper.map(deviceConf, ap, 18, config.outputUnblockingControlLine());
    }
}
