/*
 * Compares an old and a new collection under a caller-given matching rule and sorts the
 * differences into items to add, remove or change. Matching uses the comparator, while change
 * detection uses equals.
 */
package com.zennenia.tc.tools;

import java.util.ArrayList;
import java.util.Collection;

public class Changes<T> {

    public ArrayList<T> toAdd = new ArrayList<>();
    public ArrayList<T> toRemove = new ArrayList<>();
    public ArrayList<T> toChange = new ArrayList<>();

    private Changes() {
    }

    /**
     * Uses nested loops over both collections. Example: old {A1, B1} and new {A2, C1} matched by
     * letter give change A2, remove B1 and add C1, provided A1 does not equal A2.
     */
    public static <T> Changes<T> getChanges(Collection<T> oldData, Collection<T> newData, Comparator<T> comparator) {
        Changes<T> changes = new Changes<>();

        for (T oldDatum : oldData) {
            boolean isFind = false;
            for (T newDatum : newData) {
                if (!comparator.compare(oldDatum, newDatum)) {
                    continue;
                }

                isFind = true;

                if (!oldDatum.equals(newDatum)) {
                    changes.toChange.add(newDatum);
                }
                // For each old item, only the first matching new item counts.
                break;
            }
            if (!isFind) {
                changes.toRemove.add(oldDatum);
            }
        }

        for (T newDatum : newData) {
            boolean isFind = false;
            for (T oldDatum : oldData) {
                if (comparator.compare(oldDatum, newDatum)) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                changes.toAdd.add(newDatum);
            }
        }
        return changes;
    }

    public interface Comparator<T> {

        boolean compare(T first, T second);
    }
}
