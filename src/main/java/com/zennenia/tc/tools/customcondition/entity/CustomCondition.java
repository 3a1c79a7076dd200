/*
 * Holds a custom condition as an ordered list of display-condition groups.
 */
package com.zennenia.tc.tools.customcondition.entity;

import java.util.List;

public record CustomCondition(List<DisplayCondGroup> groups) {
}
