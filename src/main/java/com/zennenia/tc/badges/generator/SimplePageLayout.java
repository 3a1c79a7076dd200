/*
 * Places badges on a page in a plain grid of equal cells, filled left to right and then top to
 * bottom, starting at the top and left margins. Each cell is the badge size, with width and height
 * swapped unless the orientation is NOTROTATED, so both the count per page and each badge's origin
 * follow the printed footprint.
 */
package com.zennenia.tc.badges.generator;

public class SimplePageLayout extends PageLayout {
	
	protected BadgeOrientation orientation;

	public SimplePageLayout(BadgeOrientation badgeOrientation) {
		orientation=badgeOrientation;
	}
	
	protected int badgePrnWidth() {
		return (orientation==BadgeOrientation.NOTROTATED) ? getBadgeWidth() : getBadgeHeight();
	}
	protected int badgePrnHeight() {
		return (orientation==BadgeOrientation.NOTROTATED) ? getBadgeHeight() : getBadgeWidth();
	}

	@Override
	protected void doLayout() {
		/*
		 * nop
		 */
	}

	@Override
	protected int getItemsPerPageImpl() {
	    // A zero page size or cell size yields no items, which also keeps the divisions below from
	    // dividing by zero.
	    if (getPageWidth()==0 || badgePrnWidth()==0 || getPageHeight()==0 || badgePrnHeight()==0) {
	        return 0;
	    }
		// Integer division drops partial cells; for example, a page width of 210 with margins of
		// 10 and 10 and a cell of 60 gives (210-20)/60 = 3 columns.
		int columns=(getPageWidth()-getPageLeftMargin()-getPageRightMargin())/badgePrnWidth();
		int rows=(getPageHeight()-getPageTopMargin()-getPageBottomMargin())/ badgePrnHeight();
		return columns*rows;
	}

	@Override
	public BadgeLayout getItemLayout(int idx) {
		int columns=(getPageWidth()-getPageLeftMargin()-getPageRightMargin())/badgePrnWidth();
		int rows=(getPageHeight()-getPageTopMargin()-getPageBottomMargin())/ badgePrnHeight();
		if (idx<0 || idx>=columns*rows) {
			return null;
		}
		// Indexes run row-major; with 3 columns, idx 7 is row 2, column 1, so x = cell width * 1 +
		// left margin.
		int row=idx/columns;
		int col=idx-columns*row;
		int x=badgePrnWidth()*col;
		int y=badgePrnHeight()*row;
		x+=getPageLeftMargin();
		y+=getPageTopMargin();
		return new BadgeLayout(x, y, orientation);
	}

}
