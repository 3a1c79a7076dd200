/*
 * Immutable value grouping a controller model, a microcontroller board model and a hardware
 * version string, each annotated non-null.
 */
package com.zennenia.tc.unit1.fw;

import org.jspecify.annotations.NonNull;

public record ControllerDetails(@NonNull ControllerModel devModel, @NonNull MicrocontrollerModel boardModel,
                                @NonNull String hwVer) {
}
