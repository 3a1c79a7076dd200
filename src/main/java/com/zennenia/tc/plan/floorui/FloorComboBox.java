/*
 * Provides a filterable drop-down of plan floors, leaving out catalogs, sorted by name, for one
 * monitoring item. The list is rebuilt from the shared plan data holder whenever its floor list
 * changes, because the box registers itself as a listener in init. Callers must call release to
 * unregister it. Floors are narrowed first by the item's catalog access setting and then by the
 * user's floor visibility. Both setSelectedFloor variants apply the same visibility rule.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanDataHolderListener;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.users.ActiveUser;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FloorComboBox extends FilterableComboBox implements PlanDataHolderListener {
    private final MonItem item;

    public FloorComboBox(MonItem item) {
        super();
        this.item = item;
        init();
    }

    private void init() {
        updateListContent();
        Database.getPlanDataHolder().addListener(this);
    }

    @Override
    public void onPlanSelectionChanged() {
    }

    @Override
    public void onPlanDataPossiblyChanged() {
    }

    @Override
    public void onPlanFloorListDataChanged() {
        updateListContent();
    }

    public PlanFloor getSelectedFloor() {
        return (PlanFloor) getSelectedItem();
    }

    /**
     * Returns false and leaves the selection unchanged when floor restrictions apply and the user
     * cannot see the floor's catalog.
     */
    public boolean setSelectedFloor(PlanFloor value) {
        boolean isSelected = false;
        if (ActiveUser.getUser().isPlanFloorsRestriction()) {
            if (ActiveUser.getUser().canSeePlanFloor(value.getCatalogId())) {
                setSelectedItem(value);
                isSelected = true;
            }
        } else {
            setSelectedItem(value);
            isSelected = true;
        }
        return isSelected;
    }

    /**
     * Scans the holder linearly by id. An unknown id changes nothing and reports nothing.
     */
    public void setSelectedFloor(int floorId) {
        PlanFloor floor = null;
        PlanDataHolder pdh = Database.getPlanDataHolder();
        int floorsCount = pdh.getFloorsCount();
        for (int i = 0; i < floorsCount && floor == null; i++) {
            PlanFloor f = pdh.getFloor(i);
            if (f.getId() == floorId) {
                floor = f;
            }
        }
        if (floor != null) {
            setSelectedFloor(floor);
        }
    }

    /**
     * Remembers the current selection, clears the box, refills it, and then reselects the
     * remembered item.
     */
    private void updateListContent() {
        final Object selectedItem = getSelectedItem();
        removeAllItems();
        PlanDataHolder pdh = Database.getPlanDataHolder();
        final Set<Integer> catalogsIds;
        try {
            catalogsIds = new HashSet<>(item.getPlanCatalogsIds());
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // On a read failure the error is shown and the box stays empty.
            return;
        }
        // Restricted mode applies only when param1 equals the name of SELECTED. With catalogs {5},
        // a floor whose parent is 5 is kept and one under 7 is dropped. An empty set in this mode
        // leaves the box empty.
        final boolean isCatalogRestricted = item.getParam1()!=null && item.getParam1().equals(MonItem.PlanCatalogAccess.SELECTED.name());
        if (catalogsIds.isEmpty() && isCatalogRestricted) {
            return;
        }
        final List<PlanFloor> planFloors = pdh.getFloors().stream()
                .filter(planFloor ->
                        !planFloor.isCatalog() &&
                                (!isCatalogRestricted || catalogsIds.contains(planFloor.getParentId()))
                )
                .sorted(Comparator.comparing(PlanFloor::getName)).toList();

        for (PlanFloor f : planFloors) {
            if (ActiveUser.getUser().isPlanFloorsRestriction()) {
                if (ActiveUser.getUser().canSeePlanFloor(f.getCatalogId())) {
                    addItem(f);
                }
            } else {
                addItem(f);
            }
        }
        if (selectedItem != null) {
            setSelectedItem(selectedItem);
        }
    }

    public void release() {
        Database.getPlanDataHolder().removeListener(this);
    }
}
