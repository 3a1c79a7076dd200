package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;

import java.awt.Graphics2D;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JDialog;

/**
 * Defines behaviour specialisation for a single-line text, displaying the date/time.
 */
public class DateTimeTextBadgeItem extends TextBadgeItem {
	/**
	 * These styles determine the display format of the date
	 */
	public enum Style {
		/**
		 * Date followed by short time
		 */
		STYLE1 {
			@Override
			public String formatImpl(Date dateTime)
			{
				return Common.formatDate(dateTime)+" "+Common.formatTimeShort(dateTime);
			}
			
		},
		/**
		 * Date only
		 */
		STYLE2 {
			@Override
			public String formatImpl(Date dateTime)
			{
				return Common.formatDate(dateTime);
			}
		},
		/**
		 * Date and time without seconds
		 */
		STYLE3 {
			@Override
			public String formatImpl(Date dateTime)
			{
				return Common.dateToStrNoSec(dateTime);
			}
		},

		/**
		 * Date without time
		 */
		STYLE4 {
			@Override
			public String formatImpl(Date dateTime)
			{
				return Common.dateToStrNoTime(dateTime);
			}
		};
		
		public abstract String formatImpl(Date dateTime);

		/**
		 * The function converts the date to the text according this style
		 * @param dateTime Date to format
		 * @return String array containing one line of text for the current style
		 */
		public String[] format(Date dateTime) {
			// Always returns exactly one line; a null date gives an empty line rather than an
			// exception.
			String[] r=new String[1];
			if(dateTime==null) r[0]="";
			else r[0]=formatImpl(dateTime);
			return r;
		}
				
		@Override
		public String toString() {
			// The caption key uses the lowercase constant name, for example
			// "Badges.base.exptime.style1".
			return Common.getStr("Badges.base.exptime."+this.name().toLowerCase());
		}
	}
	Style style=Style.STYLE1;
	/**
	 * Get date display style
	 * @return The date display style
	 */
	public Style getStyle() {
		return style;
	}
	/**
	 * Set date display style
	 * @param value The date display style
	 */
	public void setStyle(Style value) {
		style=value;
	}
	@Override
	public void render(BadgeSourceData sourceData, Graphics2D target, int x, int y, boolean isSelected) {
		// Without source data (preview), the style caption is shown in place of a real date.
		if(sourceData==null) renderText(getSampleText(), target, x, y);
		else {
			// An item whose type is neither EXPTIME nor ISSUETIME renders no lines.
			String[] s=new String[0];
			if(type==BadgeItemType.EXPTIME) s=style.format(sourceData.getExpTime());
			else if(type==BadgeItemType.ISSUETIME) s=style.format(sourceData.getIssueTime());
			renderText(s, target, x, y);
		}
		if(isSelected) renderSelectionBounds(target, x, y);
		else if(sourceData==null) renderDefaultBounds(target, x, y);
	}
	@Override
	public void readParam(JDialog owner, ResultSet sqlRes) {
		super.readParam(owner, sqlRes);
		try {
			// PARAM1 holds the Style constant name written by getParam; an unknown value throws
			// IllegalArgumentException here, which is not caught.
			setStyle(Style.valueOf(sqlRes.getString("PARAM1")));
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
	}
	@Override
	public void getParam(BadgeSqlUpdateData updateData) {
		super.getParam(updateData);
		updateData.queryStr.add("PARAM1='"+getStyle().name()+"'");
	}
	public String[] getSampleText() {
		return new String[] {style.toString()};
	}
}
