/*
 * Immutable terminal-wide setting, built through Lombok or created with its default.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

@Builder
public record CommonTerminalConfig(
    boolean registerPassOnlyAfterSensorActivation //учитывать проезд только после срабатывания датчиков
) {
        public CommonTerminalConfig(){
            // Default false: passes count without waiting for the sensors to fire.
            this(
                    false
            );
        }
}
