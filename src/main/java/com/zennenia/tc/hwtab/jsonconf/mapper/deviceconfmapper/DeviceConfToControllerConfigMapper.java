/*
 * Builds the top-level controller configuration from a device configuration. Each section
 * (readers, common settings, access-point common settings and per-access-point settings) is handed
 * to its own mapper, and the result also gets a fixed version number and a list of branch ids. The
 * ids are the positions that are true in a boolean availability array.
 */
package com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;

import java.util.ArrayList;
import java.util.List;

public class DeviceConfToControllerConfigMapper {
    private static final int CONFIG_VERSION = 2;

    /**
     * For callers that know no branch availability (stored configurations): no branch ids.
     */
    public static ControllerConfig map(DeviceConf deviceConf) {
        // An empty availability array makes the branch id list empty.
        return map(deviceConf, new boolean[0]);
    }

    public static ControllerConfig map(DeviceConf deviceConf, boolean[] branchAvail) {
        return ControllerConfig.builder()
                .version(CONFIG_VERSION)
                .branchIds(mapBranchIds(branchAvail))
                .readers(DeviceConfToFullReadersConfigMapper.map(deviceConf))
                .common(DeviceConfToCommonConfigMapper.map(deviceConf))
                .accessPointsCommon(DeviceConfToAccessPointsCommonConfigMapper.map(deviceConf))
                .accessPoints(DeviceConfToFullAccessPointsConfigMapper.map(deviceConf))
                .build();
    }

    /**
     * Collects the indices of true entries in ascending order, so {true, false, true} gives [0, 2]
     * and all-false input gives an empty array.
     */
    private static int[] mapBranchIds(boolean[] branchAvail) {
        final List<Integer> branchIds = new ArrayList<>();
        for (int i = 0; i < branchAvail.length; i++) {
            if (branchAvail[i]) {
                branchIds.add(i);
            }
        }

        return branchIds.stream()
                .mapToInt(Integer::intValue)
                .toArray();
    }
}
