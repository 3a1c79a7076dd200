/*
 * Runtime-retained annotation for types and fields holding a string array, so reflection can read
 * it while running.
 */
package com.zennenia.tc.tools.editor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface IsEditable {
    String[] value();
}
