package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;

import java.awt.Font;
import java.util.function.Predicate;

import javax.swing.JLabel;

/**
State view making specified items bold. Used for example to make catalogs bold.
 */
public class AbstractCatalogStateView<T> extends EntityAccessStateView<T> {
    private final Predicate<? super T> isCatalog;

    /**
     * Instantiates new {@link AbstractCatalogStateView} with specified catalog detector.
     * @param isCatalog Catalog detector telling which item is catalog and which is not
     */
    public AbstractCatalogStateView(Predicate<? super T> isCatalog) {
        this.isCatalog = isCatalog;
    }

    @Override
    public void draw(JLabel label, T object, EntityAccessType state) {
        // The base icon is drawn first so that only the font is changed afterwards.
        super.draw(label, object, state);

        // Both branches set the font explicitly, so a label reused for another item does not stay
        // bold from a previous catalog item.
        if (isCatalog.test(object)) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        } else {
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
        }
    }
}
