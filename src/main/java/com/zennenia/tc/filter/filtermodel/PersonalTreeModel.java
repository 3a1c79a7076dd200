/*
 * Forwards filter text to a StatefulTree that is set beforehand through the Lombok setter.
 */
package com.zennenia.tc.filter.filtermodel;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.presentation.FilterState;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTree;

import java.util.Objects;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class PersonalTreeModel implements FilterModel {
    private @Setter @Nullable StatefulTree<PersonalDataItem, FilterState> tree;

    @Override
    public void filter(@Nullable String text) {
        // Throws NullPointerException with this message if no tree was set; null text becomes "".
        Objects.requireNonNull(tree, "tree must be set before filtering")
                .setFilter(text == null ? "" : text);
    }
}
