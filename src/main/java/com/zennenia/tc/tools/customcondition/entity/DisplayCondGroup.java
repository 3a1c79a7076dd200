/*
 * Wraps one list of DisplayCond entries as a single group value.
 */
package com.zennenia.tc.tools.customcondition.entity;

import com.zennenia.tc.tools.DisplayCond;

import java.util.List;

public record DisplayCondGroup(List<DisplayCond> conditions) {
}
