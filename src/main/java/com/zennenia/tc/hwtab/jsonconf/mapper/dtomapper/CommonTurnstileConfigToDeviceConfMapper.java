/*
 * Writes the shared turnstile settings into the device configuration: the pass-wait and
 * control-pulse durations as whole parameter values, and the two vendor workaround flags as single
 * bits.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonTurnstileConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;

public class CommonTurnstileConfigToDeviceConfMapper {

    protected static void map(DeviceConf deviceConf, CommonTurnstileConfig config) {
        // No unit conversion or range check happens here; the record values go straight to
        // setValue.
        DeviceParam.TURNSTILE_PASS_WAIT_DURATION.setValue(deviceConf, config.turnstilePassWaitDuration());
        DeviceParam.TURNSTILE_CONTROL_PULSE_DURATION.setValue(deviceConf, config.turnstileControlPulseDuration());
        DeviceParam.ACTIVATE_PERCO_SPECIFIC_WORKAROUND.setBit(deviceConf, config.activatePercoSpecificWorkaround());
        DeviceParam.ACTIVATE_OMA_SPECIFIC_WORKAROUND.setBit(deviceConf, config.activateOmaSpecificWorkaround());
    }
}
