/*
 * Row for a stored sound whose audio is not held in the row but read on demand through an
 * InputStreamFactory. Id, name, factory and read-only flag are fixed at construction, and an id of
 * ID_CREATED marks an unsaved sound with no defined primary key. Equality and hashing rest on the
 * id and name, and equals also checks the memory id.
 */
package com.zennenia.tc.param.ind.repos.rows;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class IndicationSound extends Row {

    public static final int ID_CREATED = -1;

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_DATA = "DATA";
    public static final String COLUMN_READONLY = "READONLY";

    /**
     * Each call to the row's openStream calls this factory again, so the same audio can be read
     * more than once.
     */
    public interface InputStreamFactory {
        InputStream openStream() throws IOException;
    }

    private final int mId;
    private final String mName;
    private final InputStreamFactory mFactory;
    private final boolean mIsReadonly;

    public IndicationSound(long memoryId, int id, String name, InputStreamFactory factory, boolean isReadOnly) {
        super(memoryId);
        mId = id;
        mName = name;
        mFactory = Objects.requireNonNull(factory);
        mIsReadonly = isReadOnly;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public InputStreamFactory getFactory() {
        return mFactory;
    }

    public boolean isIsReadonly() {
        return mIsReadonly;
    }

    public InputStream openStream() throws IOException {
        // Returns whatever stream the factory opens; any IOException from the factory passes
        // straight to the caller.
        return mFactory.openStream();
    }

    @Override
    public Object[] primaryKey() {
        return mId == ID_CREATED ? PRIMARY_KEY_UNDEFINED : new Object[] {mId};
    }

    @Override
    public Object[] changes(Row compared) {
        ArrayList<Object> changes = new ArrayList<>();

        if (!(compared instanceof IndicationSound))
            return changes.toArray();

        if (!((IndicationSound) compared).mName.equals(mName))
            changes.add(COLUMN_NAME);

        return changes.toArray();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof IndicationSound
                && ((IndicationSound) obj).memoryId() == memoryId()
                && ((IndicationSound) obj).mId == mId
                && ((IndicationSound) obj).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mName);
    }

    @Override
    public String toString() {
        return mName;
    }
}
