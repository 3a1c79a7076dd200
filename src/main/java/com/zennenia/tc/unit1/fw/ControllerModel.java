/*
 * Enumerates controller models, pairing each display name with the branch ids that DevVar returns
 * for that same name when the enum is initialized. UNKNOWN takes its display name from the
 * localized text in Common and has an empty branch set. toString returns the display name, so
 * string conversion shows "E2 Pro" rather than E2PRO.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

public enum ControllerModel {
    E2("E2", DevVar.getBranchIdsByModelName("E2")),
    E4("E4", DevVar.getBranchIdsByModelName("E4")),
    E2LITE("E2 Lite", DevVar.getBranchIdsByModelName("E2 Lite")),
    E4LITE("E4 Lite", DevVar.getBranchIdsByModelName("E4 Lite")),
    E2PRO("E2 Pro", DevVar.getBranchIdsByModelName("E2 Pro")),
    E4PRO("E4 Pro", DevVar.getBranchIdsByModelName("E4 Pro")),
    E210("E210", DevVar.getBranchIdsByModelName("E210")),
    E310("E310", DevVar.getBranchIdsByModelName("E310")),
    E510("E510", DevVar.getBranchIdsByModelName("E510")),
    E510PRO("E510 Pro", DevVar.getBranchIdsByModelName("E510 Pro")),
    E510ML("E510ML", DevVar.getBranchIdsByModelName("E510ML")),
    E510SL("E510SL", DevVar.getBranchIdsByModelName("E510SL")),

    /**
     * Its empty set means no branch id maps to UNKNOWN through branchIds.
     */
    UNKNOWN(Common.getStr("ReportTemplate.Controllers.UnknownModel"), new HashSet<>());

    @Getter
    private final String name;

    @Getter
    private final Set<Integer> branchIds;

    ControllerModel(final String name, final Set<Integer> branchIds) {
        this.name = name;
        this.branchIds = branchIds;
    }

    /**
     * Returns the display name, not the constant name, so valueOf cannot parse this output back.
     */
    @Override
    public String toString() {
        return name;
    }
}
