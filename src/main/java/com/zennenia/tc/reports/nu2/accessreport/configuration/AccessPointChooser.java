/*
 * Lets the user pick access points from the hardware tree. The repository turns the current ids
 * into preselected tree items, a generic chooser shows the tree, and the returned items are turned
 * back into ids.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportLocalization;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.util.Objects;
import java.util.Set;

class AccessPointChooser {
    private final AccessPointRepository accessPointRepository;
    private final AccessReportLocalization localization;

    AccessPointChooser(AccessPointRepository accessPointRepository, AccessReportLocalization localization) {
        this.accessPointRepository = Objects.requireNonNull(accessPointRepository);
        this.localization = Objects.requireNonNull(localization);
    }

    Set<Integer> execute(Set<Integer> currentSelection) {
        Set<HwDataItem> accessPointSet = ObjectsChooser.execute(localization.accessPointSelectTitle(),
                accessPointRepository.getTreeData(), accessPointRepository.getSelectedHwDataSet(currentSelection));

        // Group nodes picked in the tree are dropped during this conversion.
        return accessPointRepository.toAccessPointIdSet(accessPointSet);
    }
}
