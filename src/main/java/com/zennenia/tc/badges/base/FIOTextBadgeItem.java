/*
 * Draws a badge text element that shows an employee's name, from the source property "FIO", split
 * into words and laid out by a selectable style. The style is stored as its enum name in the
 * PARAM1 column: getParam writes it and readParam restores it. When no source data is given, a
 * localized sample name is drawn instead, with default bounds.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;

import java.awt.Graphics2D;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JDialog;

public class FIOTextBadgeItem extends TextBadgeItem
{

	/**
	 * Each style keeps at most the first three space-separated words; each returned array element
	 * is drawn as one line. With input "Aaa Bbb Ccc" the results are: STYLE1 one line "Aaa Bbb
	 * Ccc", STYLE2 three lines, STYLE3 "Aaa B. C.", and STYLE4 "Aaa" then "B. C.".
	 */
	public static enum Style
  {
    STYLE1 
    {
			@Override
			public String[] format(String sFIO)
			{
				// Trimming first stops a leading space from producing an empty first word. Runs of
				// spaces count as one separator.
				String[] sa=sFIO.trim().split(" +");
        if(sa.length >= 3) 
        {
          return new String[]{sa[0] + " " + sa[1] + " " + sa[2]};
        }
        else
        if(sa.length >= 2) 
        {
          return new String[]{sa[0] + " " + sa[1]};
        }
        else
        if(sa.length >= 1) 
        {
          return new String[]{sa[0]};
        }
        return new String[]{""};
			}
			
			@Override
			public String toString()
			{
				 return Common.getStr("Badges.base.fio.style1");
			}
    },
    STYLE2
    {
			@Override
			public String[] format(String sFIO)
			{
				String[] sa=sFIO.trim().split(" +");
        if(sa.length >= 3) 
        {
          return new String[]{sa[0], sa[1], sa[2]};
        }
        else
        if(sa.length >= 2) 
        {
          return new String[]{sa[0], sa[1]};
        }
        else
        if(sa.length >= 1) 
        {
          return new String[]{sa[0]};
        }
        return new String[]{""};
			}
			
			@Override
			public String toString()
			{
				 return Common.getStr("Badges.base.fio.style2");
			}
    },
    STYLE3
    {
			@Override
			public String[] format(String sFIO)
			{
				String[] sa=sFIO.trim().split(" +");
        if(sa.length >= 3) 
        {
          return new String[]{sa[0] + " " + sa[1].substring(0, 1) + "." + " " + 
          	sa[2].substring(0, 1) + "."};
        }
        else
        if(sa.length >= 2) 
        {
          return new String[]{sa[0] + " " + sa[1].substring(0, 1) + "."};
        }
        else
        if(sa.length >= 1) 
        {
          return new String[]{sa[0]};
        }
        return new String[]{""};
			}
			
			@Override
			public String toString()
			{
				 return Common.getStr("Badges.base.fio.style3");
			}
    },
    STYLE4
    {
			@Override
			public String[] format(String sFIO)
			{
				String[] sa=sFIO.trim().split(" +");
        if(sa.length >= 3) 
        {
          return new String[]{sa[0], sa[1].substring(0, 1) + "." + " " + 
          	sa[2].substring(0, 1) + "."};
        }
        else
        if(sa.length >= 2) 
        {
          return new String[]{sa[0], sa[1].substring(0, 1) + "."};
        }
        else
        if(sa.length >= 1) 
        {
          return new String[]{sa[0]};
        }
        return new String[]{""};
			}
			
			@Override
			public String toString()
			{
				 return Common.getStr("Badges.base.fio.style4");
			}
    },
    ;

		public abstract String[] format(String sFIO);
		
		/**
		 * toString gives the localized label shown to users, so persistence uses name() instead.
		 */
		@Override
		public abstract String toString();
  };
  
  /**
   * Static, so every constructor call reloads the one shared sample text.
   */
  protected static String m_sSample;
  
	Style m_eStyle=Style.STYLE1;
	
	public Style getStyle() { return m_eStyle; }
	
	public void setStyle(Style value) { m_eStyle=value; }
	
	@Override
	public void render(BadgeSourceData xSourceData, Graphics2D xTarget, int iX, int iY, boolean isSelected)
	{
        if(xSourceData == null)
          renderText(getSampleText(), xTarget, iX, iY);
        else
        {
          String[] s = m_eStyle.format(xSourceData.getProp("FIO"));
          renderText(s, xTarget, iX, iY);
        }
			
				// A selected item always gets selection bounds; otherwise default bounds are drawn
				// only in sample mode.
				if(isSelected) 
					renderSelectionBounds(xTarget, iX, iY);
				else
					if(xSourceData == null) renderDefaultBounds(xTarget, iX, iY);
	}
	
	public FIOTextBadgeItem()
	{
		super();
		m_sSample = Common.getStr("Badges.base.FIOSample");
	}
	
	public void readParam(JDialog xOwner, ResultSet xSqlRes)
	{
		super.readParam(xOwner, xSqlRes);
		try
		{
			// A SQLException leaves the current style unchanged; the stored text must match an
			// enum constant name, as written by getParam.
			setStyle(Style.valueOf(xSqlRes.getString("PARAM1")));
		} catch (SQLException xE) 
		{
		}
	}

	@Override
	public void getParam(BadgeSqlUpdateData updateData)
	{
		super.getParam(updateData);
		updateData.queryStr.add("PARAM1='"+getStyle().name()+"'");
	}

	@Override
	public String[] getSampleText()
	{
		return m_eStyle.format(m_sSample);
	}
	
}
