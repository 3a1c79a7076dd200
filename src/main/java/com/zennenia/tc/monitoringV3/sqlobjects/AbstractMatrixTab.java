package com.zennenia.tc.monitoringV3.sqlobjects;

import java.util.List;

/**
 * One tab of a matrix monitoring item: its database id and the ids of the elements it shows.
 * The matrix editors list tabs in a table whose default renderer shows toString, i.e. the name.
 */
public abstract class AbstractMatrixTab {

    private int id;
    /**
     * The list is kept as passed in and getElementIds returns that same list, so callers that add
     * or remove ids change this tab directly.
     */
    private final List<Integer> elementIds;

    protected AbstractMatrixTab(int id, List<Integer> elementIds) {
        this.id = id;
        this.elementIds = elementIds;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Integer> getElementIds() {
        return elementIds;
    }

    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
