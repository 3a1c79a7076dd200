package com.zennenia.tc.badges.base;

import java.util.ArrayList;
import java.util.List;

/**
 * What one badge item writes to its BADGEITEMS row: the "COLUMN=value" or "COLUMN=?" fragments of
 * the SET clause, in order, and the values of the '?' placeholders, in the same order.
 */
public class BadgeSqlUpdateData {
    /**
     * Each getParam override appends after calling super.getParam, so a subclass's columns follow
     * its parent's.
     */
    public final List<String> queryStr = new ArrayList<>();
    public final List<Object> queryParams = new ArrayList<>();
}
