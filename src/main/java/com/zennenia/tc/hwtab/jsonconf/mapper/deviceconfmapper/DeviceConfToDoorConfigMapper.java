/*
 * Builds the door settings of one access point: its control type, its break-in reaction read from
 * a device parameter, and its input and output lines. Each line is looked up in the device's port
 * map by the access point index and a fixed logical line number.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.DoorConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToDoorConfigMapper {
    protected static DoorConfig map(DeviceConf deviceConf, int ap) {
        return DoorConfig.builder()
                .doorControlType(DeviceConfToControlTypeMapper.map(deviceConf, ap))
                .doorBreakInReaction(DeviceConfToBreakReactionTypeMapper.map(deviceConf, DeviceParam.DOOR_BREAK_IN_REACTION.getParam(), ap))
                .inputHallSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 58))
                .inputOpeningSensor(DeviceConfToInputLineMapper.map(deviceConf, ap, 12))
                .inputExitAccessRequestButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 13))
                .inputEntryAccessRequestButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 14))
                .inputAccessRequestButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 15))
                .inputBlockingButton(DeviceConfToInputLineMapper.map(deviceConf, ap, 16))
                .outputHoldingSignalLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 41))
                .outputBlockingControlLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 17))
                .outputUnblockingControlLine(DeviceConfToOutputLineMapper.map(deviceConf, ap, 18))
                .build();
    }
}
