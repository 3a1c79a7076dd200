/*
 * Implements an incremental "find next" over a list of GuestApplOverviewData rows. Each call
 * resumes just after the previous hit and checks, case-insensitively, each row's number, then its
 * people names, document numbers and car numbers. When nothing is found after the previous hit,
 * the search wraps to the start of the list. The last hit and the search text are kept between
 * calls, and a new text or a stop() call resets them. isStopped is volatile, so a stop() from
 * another thread ends a running scan loop.
 */
package com.zennenia.tc.guestappl;

import com.zennenia.tc.guestappltab.GuestApplOverviewData;

import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class GuestApplSearch {

    private @Nullable SearchItem currentItem;
    private String currentSearchText;
    @Getter
    private volatile boolean isStopped = false;

    public GuestApplSearch() {
        this.currentItem = null;
        this.currentSearchText = "";
    }

    public void stop() {
        this.isStopped = true;
    }

    public @Nullable SearchItem findNext(String searchText, List<GuestApplOverviewData> data) {
        if (searchText.isEmpty() || data.isEmpty()) {
            return null;
        }

        // A changed search text, or a search that was stopped, restarts from the top with the flag
        // cleared.
        if (isStopped || !currentSearchText.equals(searchText)) {
            isStopped = false;
            currentItem = null;
            currentSearchText = searchText;
        }

        // Resumes from the row, position and field of the last hit. If nothing follows it, the
        // search restarts at row 0, so with hits in rows 2 and 5 successive calls return 2, 5, 2
        // and so on. A single hit is returned again on each call.
        if (currentItem != null) {
            var found = search(
                    searchText,
                    data,
                    currentItem.index(),
                    currentItem.innerIndex(),
                    currentItem.type());
            if (found != null) {
                currentItem = found;
                return found;
            }
        }

        var found = search(searchText, data, 0, -1, SearchType.NONE);
        currentItem = found;
        return found;
    }

    private @Nullable SearchItem search(String searchText,
                                        List<GuestApplOverviewData> data,
                                        int index,
                                        int innerIndex,
                                        SearchType type) {
        for (int i = index; i < data.size() && !isStopped; i++) {
            var item = data.get(i);
            var found = searchInItem(searchText, item, i, innerIndex, type);
            if (found != null) {
                return found;
            }
            // Only the first row scanned resumes partway through; every later row starts again at
            // its number field.
            innerIndex = -1;
            type = SearchType.NONE;
        }

        return null;
    }

    private @Nullable SearchItem searchInItem(String searchText,
                                              GuestApplOverviewData item,
                                              int index,
                                              int innerIndex,
                                              SearchType type) {
        // Walks the fields in getNext order, starting at type. Each list is resumed at innerIndex
        // + 1, and innerIndex is reset to -1 before the next field. For example, a previous PEOPLE
        // hit at innerIndex 1 resumes at name 2, then scans documents from 0, then cars.
        while (type != null) {
            switch (type) {
                case NONE -> {
                    if (containsIgnoreCase(item.getNumber(), searchText)) {
                        return new SearchItem(
                                index,
                                -1,
                                SearchType.NUMBER);
                    }
                }
                case NUMBER, PEOPLE -> {
                    for (int i = innerIndex + 1; i < item.getPeopleNamesForSearch().size(); i++) {
                        if (containsIgnoreCase(item.getPeopleNamesForSearch().get(i), searchText)) {
                            return new SearchItem(
                                    index,
                                    i,
                                    SearchType.PEOPLE);
                        }
                    }
                }
                case DOCUMENT -> {
                    for (int i = innerIndex + 1; i < item.getDocNumbersForSearch().size(); i++) {
                        // Null entries in the document list are skipped.
                        if (item.getDocNumbersForSearch().get(i) != null) {
                            if (containsIgnoreCase(item.getDocNumbersForSearch().get(i), searchText)) {
                                return new SearchItem(
                                        index,
                                        i,
                                        SearchType.DOCUMENT);
                            }
                        }
                    }
                }
                case CAR -> {
                    for (int i = innerIndex + 1; i < item.getCarNumbersForSearch().size(); i++) {
                        if (containsIgnoreCase(item.getCarNumbersForSearch().get(i), searchText)) {
                            return new SearchItem(
                                    index,
                                    i,
                                    SearchType.CAR);
                        }
                    }
                }
            }
            type = type.getNext();
            innerIndex = -1;
        }
        return null;
    }

    private boolean containsIgnoreCase(String text, String search) {
        return text.toLowerCase().contains(search.toLowerCase());
    }

    public enum SearchType {
        NONE,
        NUMBER,
        PEOPLE,
        DOCUMENT,
        CAR;

        /**
         * Gives the field after the one that the matching case in searchInItem scans. NONE checks
         * the number and is followed by PEOPLE. NUMBER and PEOPLE both scan people, so both lead
         * to DOCUMENT. Null ends the row.
         */
        private @Nullable SearchType getNext() {
            return switch (this) {
                case NONE -> PEOPLE;
                case NUMBER, PEOPLE -> DOCUMENT;
                case DOCUMENT -> CAR;
                case CAR -> null;
            };
        }
    }

    /**
     * index is the row in the list, innerIndex is the position within the matched field's list (-1
     * for the number), and type is the field matched.
     */
    public record SearchItem(int index, int innerIndex, SearchType type) {
    }
}
