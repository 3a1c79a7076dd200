package com.zennenia.tc.tools.editor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is to set a widget which will be used as an editor of
 * an annotated entity\field
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ComponentEditor {
    // Identifier of the widget to use as the editor.
    String value();
}
