package com.zennenia.tc.hwtab.confedit.portmap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The logic lines a port map may hold: ConfEdit drops entries whose line is not valid, and the
 * editor offers only the available lines.
 */
class LogicLineTest {

    @Test
    void theFireAndCaseOpeningInputsAreValidLines() {
        // If either line stops being valid, ConfEdit drops its port map entries when loading a
        // configuration.
        assertTrue(LogicLine.isLineValid(LogicLine.LI_FIRE));
        assertTrue(LogicLine.isLineValid(LogicLine.LI_OPD));
    }
}
