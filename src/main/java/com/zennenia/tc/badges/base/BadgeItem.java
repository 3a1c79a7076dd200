package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.VarDataSourceComposite;
import com.zennenia.tc.tools.VarDataSourceStatic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JDialog;

/**
 * An element of a badge.
 */
public class BadgeItem {
	/**
	 * Barcode symbologies an item can encode; toString returns the localized caption under the key
	 * "BarcodeType." plus the constant name.
	 */
	public enum BarcodeType {
		CODE39, CODE128, EAN13;
		
		@Override public String toString() {
			return Common.getStr("BarcodeType." + name());
		}
	}
	
	/**
	 * Coordinates are relative to the badge's upper-left corner; rotation angle is in degrees.
	 */
	protected int xPos=0, yPos=0, xSize=200, ySize=50, angle=0;
	protected String	name;		// item name. This name could be specified by user
	protected BadgeItemType type;	// item type. This type specifies the behavior (item class) of the element

	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Get item type
	 * @return Item type
	 */
	public BadgeItemType getType() {
		return type;
	}
	/**
	 * Set item type
	 * @param t Item type
	 */
	public void setType(BadgeItemType t) {
		type=t;
	}
	/**
	 * Get item name
	 * @return Item name
	 */
	public String getName() {
		// A leading "$" marks the name as a localization key, so "$Foo" is shown as the localized
		// string for "Foo"; other names are shown unchanged.
		if(name.startsWith("$")) return Common.getStr(name.substring(1));
		return name;
	}
	/**
	 * Set item name
	 * @param name Item name
	 */
	public void setName(String name) {
		this.name=name;
	}

	/**
	 * Get item X position
	 * @return Item X position
	 */
	public int getX() {
		return xPos;
	}
	/**
	 * Get item Y position
	 * @return Item Y position
	 */
	public int getY() {
		return yPos;
	}
	/**
	 * Get item width
	 * @return Item width
	 */
	public int getWidth() {
		return xSize;
	}
	/**
	 * Get item height
	 * @return Item height
	 */
	public int getHeight() {
		return ySize;
	}
	
	/**
	 * Set item X position
	 * @param x Item X position
	 */
	public void setX(int x) {
		xPos=x;
	}
	/**
	 * Set item Y position
	 * @param y Item Y position
	 */
	public void setY(int y) {
		yPos=y;
	}
	/**
	 * Set item width
	 * @param w Item width
	 */
	public void setWidth(int w) {
		xSize=w;
	}
	/**
	 * Set item height
	 * @param h Item height
	 */
	public void setHeight(int h) {
		ySize=h;
	}

	/** Set item bounds rectangle */
	public void setBounds(int x, int y, int w, int h) {
		setX(x);
		setY(y);
		setWidth(w);
		setHeight(h);
	}

	public boolean isResizeable() {
		return true;
	}
	
	/**
	 * Get item rotation angle
	 * @return Item angle
	 */
	public int getRotate() {
		return angle;
	}
	/**
	 * Set item rotation angle
	 * @param angle Item angle
	 */
	public void setRotate(int angle) {
		this.angle=angle;
	}

	/**
	 * Checks whether this item should be displayed on the specified source data
	 * @param sourceData Source data for item specialisation
	 * @return True if this item should be displayed
	 */
	public boolean isDisplayed(BadgeSourceData sourceData) {
		// With no source data (editor preview) or no real employee (id of zero or less), the
		// display condition is not evaluated and the item is always shown.
		if(sourceData==null) return true;
		int empId=sourceData.getEmpId();
		if(empId<=0) return true;
		EmpVarsSet empVarsSet=new EmpVarsSet();
		empVarsSet.setEmp(empId);
		// Variables are resolved from the employee's set first, then from the static source, in
		// the order they are added.
		VarDataSourceComposite varDataSource=new VarDataSourceComposite();
		varDataSource.add(empVarsSet);
		varDataSource.add(new VarDataSourceStatic());
		return getDisplayCond().testCondition(varDataSource);
	}
	
	/**
	 * Renders the frame around this item
	 * @param target Target canvas on which to draw
	 * @param iX Badge upper-left corner x-coordinate
	 * @param iY Badge upper-left corner y-coordinate
	 */
	protected void renderBounds(Graphics2D target, int iX, int iY, java.awt.Color color) {
		// The transform is saved so the rotation applied below does not leak into items drawn
		// after this one.
		AffineTransform originalAT=target.getTransform();
		// degrees to radians, around the item centre
		if(getRotate()!=0) target.rotate(getRotate()/57.29577951308232,iX+getX()+getWidth()/2,iY+getY()+getHeight()/2);
		target.setColor(color);
		target.drawRect(iX+getX(), iY+getY(), getWidth(), getHeight());
		// The two short lines form a resize grip in the lower-right corner, 4 pixels long and 2
		// pixels in from the edge; it is drawn only on items at least 8x8 that can be resized.
		if(getWidth()>=8 && getHeight()>=8) if(isResizeable()) {
			target.drawLine(iX+getX()+getWidth()-6, iY+getY()+getHeight()-2, iX+getX()+getWidth()-2, iY+getY()+getHeight()-2);
			target.drawLine(iX+getX()+getWidth()-2, iY+getY()+getHeight()-6, iX+getX()+getWidth()-2, iY+getY()+getHeight()-2);
		}
		// The transform is restored only when it was changed by the rotation above.
		if(getRotate()!=0) target.setTransform(originalAT);
	}
	
	protected void renderDefaultBounds(Graphics2D target, int x, int y) {
		renderBounds(target, x, y, java.awt.Color.BLACK);
	}
	
	protected void renderSelectionBounds(Graphics2D target, int x, int y) {
		renderBounds(target, x, y, java.awt.Color.RED);
	}
	
	/**
	 * Renders the item on the specified badge in the specified coordinates
	 * @param target Target canvas on which to draw
	 * @param x Badge upper-left corner x-coordinate in the target
	 * @param y Badge upper-left corner y-coordinate in the target
	 */
	public void render(BadgeSourceData sourceData, Graphics2D target, int x, int y, boolean isSelected) {
		// Selected items get a red frame; unselected items get a black frame only in preview mode
		// (no source data), so printed badges carry no frame.
		if(isSelected) renderSelectionBounds(target, x, y);
		else if(sourceData==null) renderDefaultBounds(target, x, y);
	}
	
	public BadgeItem() {
		// Placeholder name until the factory or readParam sets the real one; getName relies on
		// name never being null.
		name="???";
	}
	
	private boolean customDefaultBadgeSize=false;
	/**
	 * Read this badge element data from SQL result set
	 * @param xSqlRes SQL result set from which to read the data
	 */
	public void readParam(JDialog owner, ResultSet xSqlRes) {
		try {
			// valueOf throws IllegalArgumentException, which is not caught here, if TYPE holds an
			// unknown constant.
			type = BadgeItemType.valueOf(xSqlRes.getString("TYPE"));
			name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
			setX(xSqlRes.getInt("XPOS"));
			setY(xSqlRes.getInt("YPOS"));
			setWidth(xSqlRes.getInt("WIDTH"));
			setHeight(xSqlRes.getInt("HEIGHT"));
			setRotate(xSqlRes.getInt("ROTATE"));
			
			getDisplayCond().setDisplayCondType(DisplayCond.DisplayCondType.valueOf(xSqlRes.getString("COND_TYPE")));
			getDisplayCond().setCondSearchFor(Common.bytesToStr(xSqlRes.getBytes("COND_SEARCH_FOR")));
			getDisplayCond().setCondSearchWhere(Common.bytesToStr(xSqlRes.getBytes("COND_SEARCH_WHERE")));
		} catch (SQLException xE) {
			Common.error(owner, "BadgeItem.readParam(): "+xE);
		}
	}
	
	/**
	 * This function adds the update query string and the update
	 * parameters to the specified SQL-update data set for
	 * this element of the badge.
	 * <p>
	 * After adding this data set must be sent to database
	 * for the changes to take effect.
	 * @param updateData Parameters collector for the update SQL string and parameters
	 */
	public void getParam(BadgeSqlUpdateData updateData) {
		updateData.queryStr.add("TYPE='"+type.name()+"'");
		updateData.queryStr.add("NAME=?");
		updateData.queryParams.add(name);
		updateData.queryStr.add("XPOS="+getX());
		updateData.queryStr.add("YPOS="+getY());
		updateData.queryStr.add("WIDTH="+getWidth());
		updateData.queryStr.add("HEIGHT="+getHeight());
		updateData.queryStr.add("ROTATE="+getRotate());
		updateData.queryStr.add("COND_TYPE='"+getDisplayCond().getDisplayCondType().name()+"'");
		updateData.queryStr.add("COND_SEARCH_FOR=?");
		updateData.queryParams.add(getDisplayCond().getCondSearchFor());
		updateData.queryStr.add("COND_SEARCH_WHERE=?");
		updateData.queryParams.add(getDisplayCond().getCondSearchWhere());
	}

	private DisplayCond displayCond=new DisplayCond();
	public DisplayCond getDisplayCond() {
		return displayCond;
	}
	public void setDisplayCond(DisplayCond displayCond) {
		this.displayCond = displayCond;
	}

	public boolean isCustomDefaultBadgeSize() {
		return customDefaultBadgeSize;
	}
}
