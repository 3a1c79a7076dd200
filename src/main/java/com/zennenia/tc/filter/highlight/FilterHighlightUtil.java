package com.zennenia.tc.filter.highlight;

import com.zennenia.tc.filter.utils.PredicateUtil;

import java.awt.Color;
import java.util.Objects;

import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

/**
 * Helpers to decide whether a filter matches a field and to mark the field with a highlight
 * outline.
 */
@UtilityClass
public class FilterHighlightUtil {

    private static final Color BORDER_COLOR = UIManager.getColor("TabbedPane.underlineColor");

    /**
     * Blank or null filter, or null field, never matches; the filter is lower-cased before
     * matching, the field is passed as is.
     */
    public boolean matches(@Nullable String field, @Nullable String filter, boolean wholeWords) {
        // If filter is empty, don't highlight anything
        if (filter == null || filter.isBlank()) {
            return false;
        }
        // If field is missing, we can't match against it
        if (field == null) {
            return false;
        }
        return wholeWords ?
                PredicateUtil.matchWholeWords(field, filter.toLowerCase()) :
                PredicateUtil.safeContains(field, filter.toLowerCase());
    }

    /**
     * Changes only an outline this class set itself or none at all; an "error" outline is never
     * replaced or removed.
     */
    public void setHighlighted(@Nullable JTextComponent field, boolean highlighted) {
        // Input is invalid
        if (field == null) return;
        Object currentOutline = field.getClientProperty("JComponent.outline");
        if (highlighted) {
            // If the field already has an error, don't change the outline
            if (Objects.equals(currentOutline, "error")) return;
            field.putClientProperty("JComponent.outline", BORDER_COLOR);
        } else {
            // Remove the highlight outline, leaving any other outline in place
            if (Objects.equals(currentOutline, BORDER_COLOR)) {
                field.putClientProperty("JComponent.outline", null);
            }
        }
    }
}
