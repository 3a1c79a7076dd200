/*
 * Accepts exactly the items that TreeUtils.filterTree keeps when the global alarm holder's tree is
 * walked with the given predicate. The kept set is recomputed after every global data change in
 * that holder, so membership follows reloads that create new item objects.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class AlarmSavePathFilter implements AlarmFilter
{
    private final Predicate<Alarm> filter;
    private Set<Alarm> filtered;

    public AlarmSavePathFilter(Predicate<Alarm> filter) {
        this.filter = filter;
        // Runs before any call to isFiltered, so the set is never null there.
        applyFilter();

        Database.getAlarmDataHolder().addChangeListener(new AlarmChangeListener() {
            @Override
            public void onGlobalDataChange() {
                applyFilter();
            }

            @Override
            public void onAlarmLineStateChanged(Alarm line) {

            }
        });
    }

    @Override
    public synchronized boolean isFiltered(Alarm item) {
        return filtered.contains(item);
    }

    /**
     * Synchronized with isFiltered, so readers never see the set halfway through being replaced.
     */
    private synchronized void applyFilter() {
        Alarm root = Database.getAlarmDataHolder().getRoot();
        Function<Alarm, List<Alarm>> childrenProvider = Database.getAlarmDataHolder()::getChildren;

        filtered = TreeUtils.filterTree(root, childrenProvider, filter);
    }


}
