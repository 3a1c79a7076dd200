package com.zennenia.tc.db.orm.entities.systemlog;

import com.zennenia.tc.Common;

/**
 * Group of the system log type tree (SYSTEM_LOG_TREE): ids of its child groups and of its log
 * types.
 */
public class SystemLogTypeTreeNode {
    public final int id;
    public final String name;
    /**
     * Child groups and log types are referenced by numeric id, unlike the event tree, which uses
     * names.
     */
    public final int[] groups;
    public final int[] types;

    public SystemLogTypeTreeNode(int id, String name, int[] groups, int[] types) {
        this.id = id;
        this.name = name;
        this.groups = groups;
        this.types = types;
    }

    /**
     * The display name is looked up as "SystemLogTree.<name>"; the plain name when there is no
     * such string.
     */
    @Override
    public String toString() {
        String strId = "SystemLogTree." + name;
        return Common.isStrAvailable(strId) ? Common.getStr(strId) : name;
    }
}
