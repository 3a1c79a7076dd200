/*
 * Groups four access point configurations in fixed slots, built through Lombok or through the
 * constructor that fills in defaults.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

@Builder
public record FullAccessPointsConfig(
        AccessPointConfig ap1, AccessPointConfig ap2, AccessPointConfig ap3, AccessPointConfig ap4
)
{
        public FullAccessPointsConfig(){
                // Each slot gets its own default instance, so no slot starts out null.
                this(
                        new AccessPointConfig(),
                        new AccessPointConfig(),
                        new AccessPointConfig(),
                        new AccessPointConfig()
                );
        }
}
