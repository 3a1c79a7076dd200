/*
 * Pair of chosen modes; record equality detects an unchanged selection.
 */
package com.zennenia.tc.hwtab.confedit.settings.ui;

record SelectionState(Feature mainMode, Feature additionalMode) {
}
