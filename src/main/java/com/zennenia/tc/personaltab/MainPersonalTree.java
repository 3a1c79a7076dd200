/*
 * A multi-select personal data tree that, on every selection change, sorts the selected items into
 * counters held in a SelectionKind and keeps the classification from before the change for
 * comparison. onSelectionChange takes a snapshot of the current kind into previousSelectionKind,
 * reads the new selection, and calls updateSelectionKind. That method clears the counters and
 * increments one root, department or object counter for each item. The predicates on SelectionKind
 * then answer whether the selection is single, multiple, limited to one kind, or mixed.
 * setSelection turns items into tree paths and selects them from code.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalTree;
import com.zennenia.tc.users.ActiveUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.tree.RowMapper;
import javax.swing.tree.TreePath;

import lombok.Getter;
import lombok.Setter;

public class MainPersonalTree extends PersonalTree {

    /**
     * Holds the items from the last selection change; it is null before the first change or when
     * no selection was returned.
     */
    private PersonalDataItem[] currentItems;
    /**
     * selectionKind is cleared and reused in place, while previousSelectionKind is replaced by a
     * fresh copy on each change.
     */
    private SelectionKind selectionKind = new SelectionKind();
    private SelectionKind previousSelectionKind = new SelectionKind();

    public MainPersonalTree(PersonalDataFiltered personalDataFiltered) {
        super(personalDataFiltered, true, false);
        setMultiplySelectionAllowed(true);
        setSession("PersonalTab.PersonalTree");
        // Every selection change, whether made by the user or by setSelection, recomputes the
        // kinds through this listener.
        addSelectionListener(this::onSelectionChange);
    }

    @Override
    public void setSelection(PersonalDataItem... items) {
        // A null or empty input, or input in which no item resolves to a tree path, clears the
        // selection. Items with a null or empty path are skipped.
        if (items != null && items.length != 0) {
            TreePath[] paths = new TreePath[items.length];
            int pathsUsed = 0;
            for (PersonalDataItem item : items) {
                PersonalDataItem[] path = model.getTreePath(item);
                if (path != null && path.length >= 1) {
                    paths[pathsUsed++] = new TreePath(path);
                }
            }
            if (pathsUsed == 0) {
                tree.clearSelection();
            } else {
                // The array is trimmed to the resolved count so that setSelectionPaths gets no
                // null entries; for example, three items of which two resolve give an array of
                // length 2.
                if (pathsUsed < paths.length) {
                    TreePath[] paths2 = new TreePath[pathsUsed];
                    System.arraycopy(paths, 0, paths2, 0, pathsUsed);
                    paths = paths2;
                }
                // The row mapper is removed while the paths are set and then restored, and
                // resetRowSelection recomputes the row selection once after all paths are in
                // place.
                RowMapper rowMapper = tree.getSelectionModel().getRowMapper();
                tree.getSelectionModel().setRowMapper(null);
                tree.setSelectionPaths(paths);
                tree.getSelectionModel().setRowMapper(rowMapper);
                tree.getSelectionModel().resetRowSelection();
                // The lowest selected row is only correct after the reset above, so this scroll
                // must come last.
                tree.scrollRowToVisible(tree.getSelectionModel().getMinSelectionRow());
            }
        } else {
            tree.clearSelection();
        }
    }

    /**
     * Counters that describe one selection. Every inc method raises totalCount, one group count
     * (roots, deps or objs) and, for deps and objs, one kind count, each by one.
     */
    public class SelectionKind {
        /**
         * clear() does not reset this set; only setSelectionSet replaces it.
         */
        private Set<PersonalDataItem> selectionSet = new HashSet<>();
        private int totalCount = 0;
        private int rootsCount = 0;
        private int depsCount = 0;
        private int depsEmpCount = 0;
        private int depsAutoCount = 0;
        private int depsGuestCount = 0;
        private int depsQrCount = 0;
        private int objsCount = 0;
        private int objsEmpCount = 0;
        private int objsAutoCount = 0;
        private int objsGuestCount = 0;
        private int objsQrCount = 0;
        @Getter
        @Setter
        private Predicate<PersonalDataItem> filter;

        /**
         * Resets only the counters; the selection set and filter keep their values until
         * updateSelectionKind sets them after counting.
         */
        public void clear() {
            totalCount = 0;
            rootsCount = 0;
            depsCount = 0;
            depsEmpCount = 0;
            depsAutoCount = 0;
            depsGuestCount = 0;
            depsQrCount = 0;
            objsCount = 0;
            objsEmpCount = 0;
            objsAutoCount = 0;
            objsGuestCount = 0;
            objsQrCount = 0;
        }

        /**
         * A null array gives an empty set, and duplicate items in the array collapse into one
         * entry.
         */
        public void setSelectionSet(PersonalDataItem[] selList) {
            if (selList == null) {
                selectionSet = new HashSet<>();
            } else {
                selectionSet = Stream.of(selList)
                        .collect(Collectors.toCollection(HashSet::new));
            }
        }

        /**
         * Returns a read-only view, so a later setSelectionSet is not reflected in views that were
         * handed out earlier, because the field then points to a new set.
         */
        public Set<PersonalDataItem> getSelectionSet() {
            return Collections.unmodifiableSet(selectionSet);
        }


        public void incRoot() { totalCount++; rootsCount++; }
        public void incEmpDeps() { totalCount++; depsCount++; depsEmpCount++; }
        public void incAutoDeps() { totalCount++; depsCount++; depsAutoCount++; }
        public void incGuestDeps() { totalCount++; depsCount++; depsGuestCount++; }
        public void incQrDeps() { totalCount++; depsCount++; depsQrCount++; }
        public void incEmp() { totalCount++; objsCount++; objsEmpCount++; }
        public void incAuto() { totalCount++; objsCount++; objsAutoCount++; }
        public void incGuest() { totalCount++; objsCount++; objsGuestCount++; }
        public void incQr() { totalCount++; objsCount++; objsQrCount++; }

        public boolean isNothing() { return totalCount == 0; }

        /**
         * Counts every selected item, including roots.
         */
        public boolean isMultSelection() { return totalCount > 1; }
        public boolean isSingleRoot() { return totalCount == 1 && rootsCount == 1; }
        public boolean isRootPresent() { return rootsCount > 0; }

        public boolean isSingleDep() { return totalCount == 1 && depsCount == 1; }
        /**
         * The "Mult" predicates need more than one item, all of a single kind; for example,
         * totalCount 3 with depsCount 3 is true, while 3 with depsCount 2 is false.
         */
        public boolean isMultDeps() { return totalCount > 1 && totalCount == depsCount; }
        public boolean isOnlyDeps() { return totalCount > 0 && totalCount == depsCount; }
        public boolean isSingleEmpDep() { return totalCount == 1 && depsEmpCount == 1; }
        public boolean isMultEmpDeps() { return totalCount > 1 && totalCount == depsEmpCount; }
        /**
         * Requires at least two items, each an employee department or an employee object; a single
         * employee item returns false.
         */
        public boolean isOnlyEmpDepsAndEmpObjs() { return totalCount > 1 && totalCount == depsEmpCount + objsEmpCount; }
        public boolean isSingleAutoDep() { return totalCount == 1 && depsAutoCount == 1; }
        public boolean isMultAutoDeps() { return totalCount > 1 && totalCount == depsAutoCount; }
        public boolean isSingleQrDep() { return totalCount == 1 && depsQrCount == 1; }
        public boolean isSingleGuestDep() { return totalCount == 1 && depsGuestCount == 1; }
        public boolean isMultGuestDeps() { return totalCount > 1 && totalCount == depsGuestCount; }

        public boolean isSingleObj() { return totalCount == 1 && objsCount == 1; }
        public boolean isMultObjs() { return totalCount > 1 && totalCount == objsCount; }
        public boolean isOnlyObjs() { return totalCount > 0 && totalCount == objsCount; }
        public boolean isSingleEmpObj() { return totalCount == 1 && objsEmpCount == 1; }
        public boolean isMultEmpObjs() { return totalCount > 1 && totalCount == objsEmpCount; }
        public boolean isSingleAutoObj() { return totalCount == 1 && objsAutoCount == 1; }
        public boolean isMultAutoObjs() { return totalCount > 1 && totalCount == objsAutoCount; }
        public boolean isSingleQrObj() { return totalCount == 1 && objsQrCount == 1; }
        public boolean isSingleGuestObj() { return totalCount == 1 && objsGuestCount == 1; }
        public boolean isMultGuestObjs() { return totalCount > 1 && totalCount == objsGuestCount; }

        // mixed when no single kind covers the whole selection
        public boolean isMixedTypes() {
            // Roots are not among the compared counts, so two selected roots count as mixed. One
            // employee object plus one auto object is mixed, and two employee objects are not. A
            // single item is never mixed.
            return   totalCount > 1 &&
                      (totalCount > depsEmpCount
                    && totalCount > depsAutoCount
                    && totalCount > depsGuestCount
                    && totalCount > depsQrCount
                    && totalCount > objsEmpCount
                    && totalCount > objsAutoCount
                    && totalCount > objsQrCount
                    && totalCount > objsGuestCount
                    );
        }
        /**
         * Any non-empty selection that is not mixed, including a single root, because one item
         * cannot be mixed.
         */
        public boolean isSingleType() { return totalCount > 0 && !isMixedTypes(); }

        /**
         * Root and qr items are outside both sums, so selecting any of them makes these return
         * false.
         */
        public boolean isRegularTypesOnly() { return totalCount > 0 && totalCount == depsEmpCount + depsAutoCount + objsEmpCount + objsAutoCount; }
        public boolean isGuestTypesOnly() { return totalCount > 0 && totalCount == depsGuestCount + objsGuestCount; }

        public boolean isEmpTypesPresent() { return depsEmpCount > 0 || objsEmpCount > 0; }
        public boolean isAutoTypesPresent() { return depsAutoCount > 0 || objsAutoCount > 0; }
        public boolean isGuestTypesPresent() { return depsGuestCount > 0 || objsGuestCount > 0; }
        public boolean isQrTypesPresent() { return depsQrCount > 0 || objsQrCount > 0; }

        public boolean isOthers() {
            return isRootPresent() || isMixedTypes();
        }

        /**
         * Reads the stored item set rather than the counters, so the result depends on the last
         * setSelectionSet call.
         */
        public boolean isQrCodesTab() {
            if (selectionSet.isEmpty()) return false;
            return selectionSet.stream().anyMatch(PersonalDataItem::isQrCodeDep);
        }

        public boolean isQrCodesTabChild() {
            if (selectionSet.isEmpty()) return false;
            return selectionSet.stream().anyMatch(PersonalDataItem::isQrCode);
        }

        /**
         * The dep and obj sums use only the emp, auto and guest counts, so any nonzero qr count
         * makes this return false, as does more than one root.
         */
        public boolean isValid() {
            if (rootsCount > 1) return false;
            if (depsCount != depsEmpCount + depsAutoCount + depsGuestCount) return false;
            if (objsCount != objsEmpCount + objsAutoCount + objsGuestCount) return false;
            if (totalCount != rootsCount + depsCount + objsCount) return false;
            return true;
        }

        /**
         * Copies the counters and the filter but not the selection set, which stays a new empty
         * set; onSelectionChange adds the old items separately.
         */
        public MainPersonalTree.SelectionKind copy() {
            MainPersonalTree.SelectionKind copy = new MainPersonalTree.SelectionKind();
            copy.totalCount = this.totalCount;
            copy.rootsCount = this.rootsCount;
            copy.depsCount = this.depsCount;
            copy.depsAutoCount = this.depsAutoCount;
            copy.depsEmpCount = this.depsEmpCount;
            copy.depsGuestCount = this.depsGuestCount;
            copy.depsQrCount = this.depsQrCount;
            copy.objsCount = this.objsCount;
            copy.objsEmpCount = this.objsEmpCount;
            copy.objsGuestCount = this.objsGuestCount;
            copy.objsAutoCount = this.objsAutoCount;
            copy.objsQrCount = this.objsQrCount;
            copy.filter = this.filter;
            return copy;
        }

        public boolean isGlobalPersonalSelected() {
            if (selectionSet == null || selectionSet.isEmpty()) return false;
            return selectionSet.stream().anyMatch(e -> e.isGlobal);
        }

        public boolean isAllDepCanEditSelected() {
            if (selectionSet == null || selectionSet.isEmpty()) return false;
            // Each item's department id is checked against the active user, and a single item that
            // cannot be edited makes the result false.
            return selectionSet.stream().allMatch(e -> ActiveUser.getUser().canEditPersonalDataItem(e.getDepId()));
        }

        /**
         * Compares the counters and the filter but not the selection set, so two selections of the
         * same shape made of different items are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            SelectionKind that = (SelectionKind) o;
            return totalCount == that.totalCount && rootsCount == that.rootsCount && depsCount == that.depsCount &&
                    depsEmpCount == that.depsEmpCount && depsAutoCount == that.depsAutoCount &&
                    depsGuestCount == that.depsGuestCount && depsQrCount == that.depsQrCount &&
                    objsCount == that.objsCount && objsEmpCount == that.objsEmpCount && objsAutoCount == that.objsAutoCount &&
                    objsGuestCount == that.objsGuestCount && objsQrCount == that.objsQrCount &&
                    Objects.equals(filter, that.filter);
        }

        /**
         * Uses the same fields as equals, combined with the multiplier 31, so equal kinds give
         * equal hashes.
         */
        @Override
        public int hashCode() {
            int result = totalCount;
            result = 31 * result + rootsCount;
            result = 31 * result + depsCount;
            result = 31 * result + depsEmpCount;
            result = 31 * result + depsAutoCount;
            result = 31 * result + depsGuestCount;
            result = 31 * result + depsQrCount;
            result = 31 * result + objsCount;
            result = 31 * result + objsEmpCount;
            result = 31 * result + objsAutoCount;
            result = 31 * result + objsGuestCount;
            result = 31 * result + objsQrCount;
            result = 31 * result + Objects.hashCode(filter);
            return result;
        }

    }

    /**
     * The snapshot must be taken before currentItems and the counters are replaced. The new items
     * come from getSelectionMultiply.
     */
    protected void onSelectionChange(PersonalDataItem xSelection) {
        previousSelectionKind = selectionKind.copy();
        // Needed because copy() leaves the selection set empty.
        previousSelectionKind.selectionSet.addAll(selectionKind.selectionSet);
        currentItems = getSelectionMultiply();
        updateSelectionKind();
    }

    /**
     * Employee items go to the object counters by the first match among auto, guest and qr,
     * otherwise emp; other items go to root or the department counters in the same order. An
     * employee item that is both auto and guest therefore counts only as auto. If currentItems is
     * null, the counters stay at zero but the old set and filter remain.
     */
    public void updateSelectionKind() {
        selectionKind.clear();
        if (currentItems == null) return;
        for (PersonalDataItem xItem : currentItems) {
            if (xItem.isEmp()) {
                if (xItem.isAuto()) {
                    selectionKind.incAuto();
                } else if (xItem.isGuest()) {
                    selectionKind.incGuest();
                } else if (xItem.isQrCode()) {
                    selectionKind.incQr();
                } else {
                    selectionKind.incEmp();
                }
            } else {
                if (xItem.isRoot()) {
                    selectionKind.incRoot();
                } else if (xItem.isAutoDep()) {
                    selectionKind.incAutoDeps();
                } else if (xItem.isGuestDep()) {
                    selectionKind.incGuestDeps();
                } else if (xItem.isQrCodeDep()) {
                    selectionKind.incQrDeps();
                } else {
                    selectionKind.incEmpDeps();
                }
            }
        }
        // The set and filter are stored only after counting, and the qr-tab predicates read the
        // set.
        selectionKind.setSelectionSet(currentItems);
        selectionKind.setFilter(getFilterPredicate());
    }

    public PersonalDataItem[] getCurrentItems() {
        return currentItems;
    }

    public SelectionKind getSelectionKind() {
        return selectionKind;
    }

    public SelectionKind getPreviousSelectionKind() {
        return previousSelectionKind;
    }

}
