/*
 * Declares a runtime-readable annotation for fields and types that carries a list of strings and
 * an optional method name, empty by default.
 */
package com.zennenia.tc.tools.editor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface VisibilityController {
    String[] value();
    String method() default "";
}
