/*
 * Groups DevVar branch ids into sets, one set per controller family, and answers family questions
 * with membership tests on those sets. Most predicates call contains on a set. The revision
 * predicates instead compare against a single DevVar constant. isSerialController ORs the family
 * predicates for E510, E2, E4, E310 and E210. E500U is not in that list, so its branches are not
 * treated as serial. The Pro sets have no predicate of their own here.
 */
package com.zennenia.tc.unit1.fw;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ControllerInfo {
    /**
     * The HashSet silently merges duplicate ids, and the unmodifiable view throws
     * UnsupportedOperationException on any mutation.
     */
    public static final Set<Integer> e510Branches = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    DevVar.E510_REV_5_0,
                    DevVar.E510_PRO_REV_5_2,
                    DevVar.E510ML_REV_5_0,
                    DevVar.E510SL_REV_5_0,
                    DevVar.E510_REV_5_4,
                    DevVar.E510_PRO_REV_5_4,
                    DevVar.E510ML_REV_5_4,
                    DevVar.E510SL_REV_5_4,
                    DevVar.E510_REV_7_0,
                    DevVar.E510_PRO_REV_7_0
            )));
    public static final Set<Integer> e500uBranches = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    DevVar.E500U_REV_4_23,
                    DevVar.CASTLE_E500U_4_3
            )));
    public static final Set<Integer> e2Branches = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    DevVar.E2_REV_1_0,
                    DevVar.E2_PRO_REV_1_0,
                    DevVar.E2_LITE_REV_1_0,
                    DevVar.E2_REV_1_3,
                    DevVar.E2_PRO_REV_1_3,
                    DevVar.E2_LITE_REV_3_0,
                    DevVar.E2_REV_3_0,
                    DevVar.E2_PRO_REV_3_0,
                    DevVar.E2_PRO_REV_4_0,
                    DevVar.E2_PRO_REV_4_1
            )));
    public static final Set<Integer> e4Branches = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    DevVar.E4_REV_1_0,
                    DevVar.E4_PRO_REV_1_0,
                    DevVar.E4_LITE_REV_1_0,
                    DevVar.E4_REV_1_3,
                    DevVar.E4_PRO_REV_1_3,
                    DevVar.E4_LITE_REV_3_0,
                    DevVar.E4_REV_3_0,
                    DevVar.E4_PRO_REV_3_0,
                    DevVar.E4_PRO_REV_4_0,
                    DevVar.E4_PRO_REV_4_1
            )));
    /**
     * The Pro revisions among e2Branches and e4Branches (DevVar E2_PRO_* and E4_PRO_*).
     */
    public static final Set<Integer> e2ProBranches = Set.of(
            DevVar.E2_PRO_REV_1_0,
            DevVar.E2_PRO_REV_1_3,
            DevVar.E2_PRO_REV_3_0,
            DevVar.E2_PRO_REV_4_0,
            DevVar.E2_PRO_REV_4_1
    );
    /**
     * Subset of e4Branches that holds the E4 Pro revisions.
     */
    public static final Set<Integer> e4ProBranches = Set.of(
            DevVar.E4_PRO_REV_1_0,
            DevVar.E4_PRO_REV_1_3,
            DevVar.E4_PRO_REV_3_0,
            DevVar.E4_PRO_REV_4_0,
            DevVar.E4_PRO_REV_4_1
    );
    /**
     * Set.of throws on duplicate elements, so if these two DevVar constants ever held the same
     * value, class initialization would fail.
     */
    public static final Set<Integer> e310Branches = Set.of(
            DevVar.E310_REV_1_4,
            DevVar.E310_REV_1_3
    );
    public static final Set<Integer> e210Branches = Set.of(
            DevVar.E210_REV_1_0,
            DevVar.E210_REV_1_3
    );

    /**
     * Autoboxes branchId to look it up in the set; since the int is never null, contains cannot
     * throw on these Set.of sets.
     */
    public static boolean isE510(final int branchId) {
        return e510Branches.contains(branchId);
    }

    public static boolean isE500U(final int branchId) {
        return e500uBranches.contains(branchId);
    }

    public static boolean isE2(final int branchId) {
        return e2Branches.contains(branchId);
    }

    public static boolean isE4(final int branchId) {
        return e4Branches.contains(branchId);
    }

    public static boolean isE310(final int branchId) {
        return e310Branches.contains(branchId);
    }

    /**
     * Matches one exact revision, unlike isE310, which accepts either revision.
     */
    public static boolean isE310Rev14(final int branchId) {
        return branchId == DevVar.E310_REV_1_4;
    }

    public static boolean isE310Rev13(final int branchId) {
        return branchId == DevVar.E310_REV_1_3;
    }

    public static boolean isE210(final int branchId) {
        return e210Branches.contains(branchId);
    }

    public static boolean isE210Rev10(final int branchId) {
        return branchId == DevVar.E210_REV_1_0;
    }

    public static boolean isE210Rev13(final int branchId) {
        return branchId == DevVar.E210_REV_1_3;
    }

    /**
     * Short-circuits on the first family that matches, so an id in several sets is counted once
     * and the order only affects speed.
     */
    public static boolean isSerialController(final int branchId) {
        return isE510(branchId)
                || isE2(branchId)
                || isE4(branchId)
                || isE310(branchId)
                || isE210(branchId);
    }
}
