/*
 * Lists the two Quasar terminal models, each displayed by its label through toString. fromName
 * looks a model up by its exact constant name and returns null when none matches, for example for
 * the label "Quasar 7".
 */
package com.zennenia.tc.Integration.BiosmartQuasar.hw;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public enum TerminalModel {
    BS_QUASAR("Quasar"),

    BS_QUASAR_7("Quasar 7");

    private final String terminalModel;

    TerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }

    @Override
    public String toString() {
        return terminalModel;
    }

    public static @Nullable TerminalModel fromName(String name) {
        for (TerminalModel t : TerminalModel.values()) {
            if (t.name().equals(name)) return t;
        }
        return null;
    }
}
