/*
 * Groups the shared settings for each kind of access point: door, turnstile, gate and terminal.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

@Builder
public record AccessPointsCommonConfig(
    CommonDoorConfig door,
    CommonTurnstileConfig turnstile,
    CommonGateConfig gate,
    CommonTerminalConfig terminal
) {
    /**
     * Default fills all four with fresh instances, so none is null.
     */
    public AccessPointsCommonConfig() {
        this(
            new CommonDoorConfig(),
            new CommonTurnstileConfig(),
            new CommonGateConfig(),
            new CommonTerminalConfig()
        );
    }
}
