/*
 * Runtime-retained annotation for fields and types with one required string and an optional help
 * string defaulting to empty.
 */
package com.zennenia.tc.tools.editor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Locale {
    String value();
    String help() default "";
}
