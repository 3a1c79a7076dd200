/*
 * Draws a text badge element whose lines come from one property of the source data, or from sample
 * text when there is no source data (preview). A DESC item binds the "DESC" property and a
 * localized sample line; any other type binds an empty property name and an empty sample. render
 * splits the property value at newlines and hands the lines to renderText.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;

import java.awt.Graphics2D;

public class MultilineTextBadgeItem extends TextBadgeItem {
    protected String m_sDataSourceProp=null;
    protected String[] m_aSampleText=null;

    public MultilineTextBadgeItem(BadgeItemType itemType) {
        if(itemType==BadgeItemType.DESC){
            m_sDataSourceProp="DESC";
            m_aSampleText=new String[]{Common.getStr("Badges.base.DescriptionSample")};
        } else {
            m_sDataSourceProp="";
            m_aSampleText=new String[]{""};
        }
    }

    @Override
    public void render(BadgeSourceData xSourceData, Graphics2D xTarget, int iX, int iY, boolean isSelected) {
        if(xSourceData==null) {
            renderText(getSampleText(), xTarget, iX, iY);
        }
        else {
            String sText=xSourceData.getProp(m_sDataSourceProp);
            // The regex matches one newline character, so each line of the property becomes one
            // rendered line.
            String[] s=sText.split("\\\n");
            renderText(s, xTarget, iX, iY);
        }
        if(isSelected) {
            renderSelectionBounds(xTarget, iX, iY);
        }
        else if(xSourceData==null) renderDefaultBounds(xTarget, iX, iY);
    }

    public String[] getSampleText() {
        return m_aSampleText;
    }
}
