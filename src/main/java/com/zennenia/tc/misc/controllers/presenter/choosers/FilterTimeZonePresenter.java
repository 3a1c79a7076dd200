/*
 * Time zone filter: the chooser lists every time zone known to SpnxTimezoneProvider under one
 * localized root and returns the picks as SpnxTimezone objects; no database access is involved, so
 * no chooser exception is thrown.
 */
package com.zennenia.tc.misc.controllers.presenter.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.controllers.view.chooserfilter.ChooserFilterPanelView;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.tools.time.SpnxTimezoneProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class FilterTimeZonePresenter extends BaseFilterWithChooserPresenter<SpnxTimezone> {

    public FilterTimeZonePresenter(ChooserFilterPanelView view) {
        super(view);
    }

    private ObjectsChooser createObjectChooser(Collection<Object> selected) {
        Map<Object, Collection<Object>> map = new HashMap<>();
        map.put(Common.getStr("TimeZoneChooserFrame.Root"), getAllTimeZone());
        return new ObjectsChooser(Common.getStr("TimeZoneChooserFrame.DefaultTitle"), map, selected);
    }

    /**
     * Zones are read by index from 0 up to the provider's count, keeping the provider's order; for
     * a count of 3 the list holds entries 0, 1 and 2.
     */
    private List<Object> getAllTimeZone() {
        List<Object> timezones = new ArrayList<>();
        for (int i = 0; i < SpnxTimezoneProvider.get().getTimezonesCount(); i++) {
            timezones.add(SpnxTimezoneProvider.get().getTimezoneAt(i));
        }
        return timezones;
    }

    @Override
    protected @Nullable Set<SpnxTimezone> getChooserResult() {
        ObjectsChooser chooser = createObjectChooser(new HashSet<>(setItems));
        chooser.setVisible(true);
        if (chooser.getCloseAction() == ObjectsChooser.CloseAction.OK) {
            return chooser.getSelectedObjects().stream().map(obj -> ((SpnxTimezone) obj)).collect(Collectors.toSet());
        }
        return null;
    }
}
