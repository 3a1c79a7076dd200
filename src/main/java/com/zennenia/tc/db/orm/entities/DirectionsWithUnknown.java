package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.tools.editor.Locale;

/**
 * This class describes tree states of direction handle for some owner
 * entity.
 */
@Locale(value = "DirSetEditor.Dirs")
public class DirectionsWithUnknown {
    /**
     * Unlike Directions, out carries the DirB label and in carries DirA.
     */
    @Locale(value = "DirSetEditor.DirB")
    public final Boolean out;
    @Locale(value = "DirSetEditor.DirA")
    public final Boolean in;
    @Locale(value = "DirSetEditor.DirX")
    public final Boolean unknown;

    /**
     * All three flags are stored as given, and null stays null.
     */
    public DirectionsWithUnknown(Boolean out, Boolean in, Boolean unknown) {
        this.out = out;
        this.in = in;
        this.unknown = unknown;
    }
}
