package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;

/**
 * Group of the event type tree (EVENT_TREE): the names of its child groups and of its event
 * types.
 */
public class TreeNode {
    public final String name;
    /**
     * Child groups and event types are held by name, not as nodes. The arrays are kept as passed,
     * without a copy.
     */
    public final String[] groups;
    public final String[] types;

    public TreeNode(String name, String[] groups, String[] types) {
        this.name = name;
        this.groups = groups;
        this.types = types;
    }

    /**
     * The display name is looked up as "EventTree.<name>.name", like EventType does; the plain
     * name when there is no such string.
     */
    @Override
    public String toString() {
        String id = "EventTree." + name + ".name";
        return Common.isStrAvailable(id) ? Common.getStr(id) : name;
    }
}
