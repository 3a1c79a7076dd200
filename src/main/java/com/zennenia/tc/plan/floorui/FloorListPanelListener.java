/*
 * Callbacks FloorListPanel calls when its selection changes and after an item is edited.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.plan.objects.PlanFloor;

public interface FloorListPanelListener {
    void onFloorSelectionChanged(PlanFloor selectedFloor);
    void onFloorModified(PlanFloor modifiedFloor);
}
