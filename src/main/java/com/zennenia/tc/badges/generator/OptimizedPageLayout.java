/*
 * Picks the page arrangement that fits the most badges, and maps a badge index to its position and
 * orientation on the page. doLayout scores candidate arrangements with estimateLayout and keeps
 * the best in layout and layoutEstimation. It tries every count of regular columns, then every
 * count of regular rows. getItemsPerPageImpl and getItemLayout read those two fields, so they
 * reflect only the last doLayout. getItemLayout repeats the estimateLayout arithmetic, so the
 * indices it places match the count that was estimated.
 */
package com.zennenia.tc.badges.generator;

public class OptimizedPageLayout extends PageLayout {

    /**
     * Null when no arrangement fits at least one badge; getItemLayout then returns null for every
     * index.
     */
    Layout layout = null;
    /**
     * Badges per page for layout; 0 when layout is null.
     */
    int layoutEstimation = 0;

    // A page split into a block of badges in one orientation ("regular") and
    // the remaining space filled with badges turned by 90 degrees.
    protected class Layout {

        /**
         * doLayout sets this when the badge is narrower than tall, swapping the sizes so the
         * initial width is the longer side.
         */
        protected boolean initialRotate;
        /**
         * False: the regular block is columns at the left in the initial orientation, with turned
         * badges filling the rest of the width. True: the regular block is rows of turned badges
         * at the top, with the remaining height filled in the initial orientation.
         */
        protected boolean rotate;
        /**
         * Number of regular columns when rotate is false, of regular rows when it is true.
         */
        protected int regular;

        public Layout(boolean initialRotate, boolean rotate, int regular) {
            this.initialRotate = initialRotate;
            this.rotate = rotate;
            this.regular = regular;
        }

        public boolean getInitialRotate() {
            return initialRotate;
        }

        public int getInitialBadgeWidth() {
            return initialRotate ? getBadgeHeight() : getBadgeWidth();
        }

        public int getInitialBadgeHeight() {
            return initialRotate ? getBadgeWidth() : getBadgeHeight();
        }

        public boolean getRotate() {
            return rotate;
        }

        public int getRegularCount() {
            return regular;
        }
    }

    // Returns the number of badges the layout fits on a page, or -1 if it is impossible.
    protected int estimateLayout(Layout candidate) {
        // Usable area inside the margins; a margin sum at or above the page size makes it
        // non-positive and the candidate is rejected.
        int pageWidth = getPageWidth() - getPageLeftMargin() - getPageRightMargin();
        int pageHeight = getPageHeight() - getPageTopMargin() - getPageBottomMargin();

        int badgeWidth = candidate.getInitialBadgeWidth();
        int badgeHeight = candidate.getInitialBadgeHeight();

        if (pageWidth <= 0 || pageHeight <= 0 || badgeWidth <= 0 || badgeHeight <= 0) {
            return -1;
        }

        int regularWCount;
        int regularHCount;
        int rotatedWCount;
        int rotatedHCount;
        // Each turned badge in the regular rows takes badgeHeight of width and badgeWidth of
        // height.
        if (candidate.getRotate()) {
            regularWCount = pageWidth / badgeHeight;
            regularHCount = candidate.getRegularCount();
            // A block larger than the page is rejected here instead of producing a negative
            // remaining height below.
            if (regularHCount > pageHeight / badgeWidth) {
                return -1;
            }
            rotatedWCount = pageWidth / badgeWidth;
            rotatedHCount = (pageHeight - regularHCount * badgeWidth) / badgeHeight;
        } else {
            // Example: usable 200x100, badge 60x40, regular 2 gives 2 columns by 100/40=2 rows,
            // that is 4. Then (200-120)/40=2 turned columns by 100/60=1 row add 2, for a total of
            // 6.
            regularWCount = candidate.getRegularCount();
            regularHCount = pageHeight / badgeHeight;
            if (regularWCount > pageWidth / badgeWidth) {
                return -1;
            }
            rotatedWCount = (pageWidth - regularWCount * badgeWidth) / badgeHeight;
            rotatedHCount = pageHeight / badgeWidth;
        }
        return regularWCount * regularHCount + rotatedWCount * rotatedHCount;
    }

    @Override
    protected void doLayout() {
        Layout layoutCondidate = null;
        int layoutCondidateEstimation = 0;

        Layout layoutOption;
        int estimation;

        // These sizes are divisors below; a zero also clears any earlier result.
        if (getBadgeWidth() == 0 || getBadgeHeight() == 0 || getPageWidth() == 0 || getPageHeight() == 0) {
            layout = null;
            layoutEstimation = 0;
            return;
        }

        // Normalised so badgeWidth is the longer side, the same value getInitialBadgeWidth
        // returns.
        boolean bInitialBadgeRotate = getBadgeWidth() < getBadgeHeight();
        int badgeWidth = bInitialBadgeRotate ? getBadgeHeight() : getBadgeWidth();
        int badgeHeight = bInitialBadgeRotate ? getBadgeWidth() : getBadgeHeight();

        // Each regular column or row takes badgeWidth of usable width or height, which bounds the
        // regular count to try.
        int maxRegularNotRotated = (getPageWidth() - getPageLeftMargin() - getPageRightMargin()) / badgeWidth;
        int maxRegularRotated = (getPageHeight() - getPageTopMargin() - getPageBottomMargin()) / badgeWidth;

        // Count 0, a page of turned badges only, is included. The strict comparison keeps the
        // first of equal scores, so non-rotated options win ties. If no score exceeds 0, layout
        // stays null.
        for (int i = 0; i <= maxRegularNotRotated; ++i) {
            layoutOption = new Layout(bInitialBadgeRotate, false, i);
            estimation = estimateLayout(layoutOption);
            if (estimation > layoutCondidateEstimation) {
                layoutCondidateEstimation = estimation;
                layoutCondidate = layoutOption;
            }
        }

        for (int i = 0; i <= maxRegularRotated; ++i) {
            layoutOption = new Layout(bInitialBadgeRotate, true, i);
            estimation = estimateLayout(layoutOption);
            if (estimation > layoutCondidateEstimation) {
                layoutCondidateEstimation = estimation;
                layoutCondidate = layoutOption;
            }
        }
        layout = layoutCondidate;
        layoutEstimation = layoutCondidateEstimation;
    }

    protected int getItemsPerPageImpl() {
        return layoutEstimation;
    }

    public BadgeLayout getItemLayout(int idx) {
        if (layout == null) {
            return null;
        }

        int x;
        int y;
        BadgeOrientation orientation;

        int pageWidth = getPageWidth() - getPageLeftMargin() - getPageRightMargin();
        int pageHeight = getPageHeight() - getPageTopMargin() - getPageBottomMargin();

        int badgeWidth = layout.getInitialBadgeWidth();
        int badgeHeight = layout.getInitialBadgeHeight();

        if (pageWidth <= 0 || pageHeight <= 0 || badgeWidth <= 0 || badgeHeight <= 0) {
            return null;
        }

        int regularWCount;
        int regularHCount;
        int rotatedWCount;
        int rotatedHCount;
        int row;
        int col;
        if (layout.getRotate()) {
            regularWCount = pageWidth / badgeHeight;
            regularHCount = layout.getRegularCount();
            // Indices fill the regular block row by row first, then restart from zero in the
            // second block.
            if (idx < regularWCount * regularHCount) {
                row = idx / regularWCount;
                col = idx - regularWCount * row;
                x = col * badgeHeight;
                y = row * badgeWidth;
                orientation = layout.getInitialRotate() ? BadgeOrientation.NOTROTATED : BadgeOrientation.ROTATED;
                return new BadgeLayout(x + getPageLeftMargin(), y + getPageTopMargin(), orientation);
            }
            rotatedWCount = pageWidth / badgeWidth;
            rotatedHCount = (pageHeight - regularHCount * badgeWidth) / badgeHeight;
            idx -= regularWCount * regularHCount;
            if (idx < rotatedWCount * rotatedHCount) {
                row = idx / rotatedWCount;
                col = idx - rotatedWCount * row;
                x = col * badgeWidth;
                // The second block starts below the regular rows, which are badgeWidth tall each.
                y = row * badgeHeight + regularHCount * badgeWidth;
                orientation = layout.getInitialRotate() ? BadgeOrientation.ROTATED : BadgeOrientation.NOTROTATED;
                return new BadgeLayout(x + getPageLeftMargin(), y + getPageTopMargin(), orientation);
            }
        } else {
            regularWCount = layout.getRegularCount();
            regularHCount = pageHeight / badgeHeight;
            if (idx < regularWCount * regularHCount) {
                row = idx / regularWCount;
                col = idx - regularWCount * row;
                x = col * badgeWidth;
                y = row * badgeHeight;
                orientation = layout.getInitialRotate() ? BadgeOrientation.ROTATED : BadgeOrientation.NOTROTATED;
                return new BadgeLayout(x + getPageLeftMargin(), y + getPageTopMargin(), orientation);
            }
            rotatedWCount = (pageWidth - regularWCount * badgeWidth) / badgeHeight;
            rotatedHCount = pageHeight / badgeWidth;
            idx -= regularWCount * regularHCount;
            if (idx < rotatedWCount * rotatedHCount) {
                row = idx / rotatedWCount;
                col = idx - rotatedWCount * row;
                // Continuing the estimateLayout example, idx 4 passes the 4 regular slots and
                // becomes 0. It lands at x = 0*40 + 2*60 = 120, y = 0, before the margins are
                // added.
                x = col * badgeHeight + regularWCount * badgeWidth;
                y = row * badgeWidth;
                orientation = layout.getInitialRotate() ? BadgeOrientation.NOTROTATED : BadgeOrientation.ROTATED;
                return new BadgeLayout(x + getPageLeftMargin(), y + getPageTopMargin(), orientation);
            }
        }

        // Indices at or beyond the page capacity get no position.
        return null;
    }
}
