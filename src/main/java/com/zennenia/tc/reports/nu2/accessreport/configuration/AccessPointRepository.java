/*
 * Converts between access point ids and hardware tree items through ApMask, and supplies the
 * hardware tree held by the database's hardware data holder.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class AccessPointRepository {
    Map<Object, Collection<Object>> getTreeData() {
        return Objects.requireNonNull(Database.getHwDataHolder().getTreeData());
    }

    Collection<Object> getSelectedHwDataSet(Set<Integer> accessPointIdSet) {
        // Builds a mask from the ids and expands it into the hardware items to preselect; a null
        // result fails here.
        return Objects.requireNonNull(new ApMask(accessPointIdSet).toHwDataSet());
    }

    Set<Integer> toAccessPointIdSet(Set<HwDataItem> accessPointSet) {
        Objects.requireNonNull(accessPointSet);

        // The copy keeps the chooser's returned set unchanged when groups are removed.
        Set<HwDataItem> pointOnlySet = new HashSet<>(accessPointSet);

        // Groups are only tree nodes, not access points
        pointOnlySet.removeIf(HwDataItem::isGroup);

        ApMask newApMask = new ApMask((Collection<HwDataItem>) pointOnlySet);
        Set<Integer> newSelection = new HashSet<>();

        // Merges the mask's access point ids into the empty set, which becomes the returned
        // selection.
        newApMask.orToSet(newSelection);

        return newSelection;
    }
}
