/*
 * Holds the page size, margins and badge size, and answers how many badges fit on a page and where
 * each one goes. Subclasses give the placement by overriding doLayout, getItemsPerPageImpl and
 * getItemLayoutImpl; the base returns 0 items and null slots. A setter that changes a value sets
 * modified, and the next query reruns doLayout once before answering.
 */
package com.zennenia.tc.badges.generator;

public class PageLayout
{
    public static enum BadgeOrientation { NOTROTATED, ROTATED, };

    /**
     * Top-left corner of one badge slot and whether the badge is drawn turned a quarter turn.
     */
    public class BadgeLayout
    {
        protected int x, y;
        protected BadgeOrientation o;

        public BadgeLayout(int x, int y, BadgeOrientation o)
        {
            this.x = x;
            this.y = y;
            this.o = o;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public BadgeOrientation getOrientation() { return o; }
    }

    protected int pageWidth, pageHeight;
    protected int leftMargin, rightMargin, topMargin, bottomMargin;
    protected int badgeWidth, badgeHeight;
    /**
     * Starts true so the first query always runs doLayout.
     */
    protected boolean modified = true;

    public PageLayout()
    {
    }

    /**
     * Setting the same value again leaves modified untouched, so no extra relayout happens.
     */
    public void setPageWidth(int value)
    {
        if(pageWidth != value)
        {
            pageWidth = value;
            modified = true;
        }
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public void setPageHeight(int value)
    {
        if(pageHeight != value)
        {
            pageHeight = value;
            modified = true;
        }
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    public void setPageMargins(int iLeft, int iRight, int iTop, int iBottom)
    {
        if((leftMargin != iLeft) ||
           (rightMargin != iRight) ||
           (topMargin != iTop) ||
           (bottomMargin != iBottom))
        {
            leftMargin = iLeft;
            rightMargin = iRight;
            topMargin = iTop;
            bottomMargin = iBottom;
            modified = true;
        }
    }

    public int getPageLeftMargin()
    {
        return leftMargin;
    }

    public int getPageRightMargin()
    {
        return rightMargin;
    }

    public int getPageTopMargin()
    {
        return topMargin;
    }

    public int getPageBottomMargin()
    {
        return bottomMargin;
    }

    public void setBadgeWidth(int value)
    {
        if(badgeWidth != value)
        {
            badgeWidth = value;
            modified = true;
        }
    }

    public int getBadgeWidth()
    {
        return badgeWidth;
    }

    public void setBadgeHeight(int value)
    {
        if(badgeHeight != value)
        {
            badgeHeight = value;
            modified = true;
        }
    }

    public int getBadgeHeight()
    {
        return badgeHeight;
    }

    /**
     * Hook for subclasses to compute slots; it runs only from the two query methods, and only when
     * modified is set.
     */
    protected void doLayout()
    {
    }
    
    protected int getItemsPerPageImpl()
    {
        return 0;
    }

    protected BadgeLayout getItemLayoutImpl(int idx)
    {
        return null;
    }

    /**
     * With this base implementation the result is 0, which makes PageGenerator.generate stop at
     * once in file and printer modes.
     */
    public int getItemsPerPage()
    {
        if(modified)
        {
            doLayout();
            modified = false;
        }

        return getItemsPerPageImpl();
    }

    public BadgeLayout getItemLayout(int idx)
    {
        if(modified)
        {
            doLayout();
            modified = false;
        }

        return getItemLayoutImpl(idx);
    }
}
