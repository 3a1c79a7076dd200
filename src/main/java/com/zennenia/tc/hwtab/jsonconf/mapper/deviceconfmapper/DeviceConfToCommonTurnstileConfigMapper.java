/*
 * Builds the turnstile settings shared by all access points from the device configuration: the
 * pass wait and control pulse durations are read as stored parameter values, and the two
 * vendor-specific workaround switches are read as single bits.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonTurnstileConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class DeviceConfToCommonTurnstileConfigMapper {
    protected static CommonTurnstileConfig map(DeviceConf deviceConf) {
        return CommonTurnstileConfig.builder()
                .turnstilePassWaitDuration(DeviceParam.TURNSTILE_PASS_WAIT_DURATION.getValue(deviceConf))
                .turnstileControlPulseDuration(DeviceParam.TURNSTILE_CONTROL_PULSE_DURATION.getValue(deviceConf))
                .activatePercoSpecificWorkaround(DeviceParam.ACTIVATE_PERCO_SPECIFIC_WORKAROUND.getBit(deviceConf))
                .activateOmaSpecificWorkaround(DeviceParam.ACTIVATE_OMA_SPECIFIC_WORKAROUND.getBit(deviceConf))
                .build();
    }
}
