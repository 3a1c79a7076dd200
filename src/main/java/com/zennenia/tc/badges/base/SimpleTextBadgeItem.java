/*
 * A single-line text element whose content depends on its item type. The constructor maps POS,
 * NUM, DEP and FIO to a property key and a localized sample line. render prints that sample in the
 * designer, or looks the key up on the bound source data, and both go through the inherited
 * font-fitting renderText.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;

import java.awt.Graphics2D;

public class SimpleTextBadgeItem extends TextBadgeItem{
    public SimpleTextBadgeItem(BadgeItemType itemType){
        // Each listed type uses its enum name as the property key; any other type gets an empty
        // key and one empty sample line.
        switch(itemType){
            case POS:
                dataSourceProp="POS";
                sampleText=new String[] {Common.getStr("Badges.base.PositionSample")};
                break;
            case NUM:
                dataSourceProp="NUM";
                sampleText=new String[] {Common.getStr("Badges.base.NumberSample")};
                break;
            case DEP:
                dataSourceProp="DEP";
                sampleText=new String[] {Common.getStr("Badges.base.DepSample")};
                break;
            case FIO:
                dataSourceProp="FIO";
                sampleText=new String[] {Common.getStr("Badges.base.NameSample")};
                break;
            default:
                dataSourceProp="";
                sampleText=new String[]{""};
                break;
        }
    }
    /**
     * Returns the per-type sample chosen in the constructor instead of the base class's empty
     * line.
     */
    protected String[] getSampleText(){
        return sampleText;
    }
    
	@Override
	public void render(BadgeSourceData sourceData, Graphics2D target, int aDX, int aDY, boolean isSelected){
        if(sourceData==null) {
            renderText(getSampleText(), target, aDX, aDY); // sample text on the form design dialog
        }
        else{
            // real data on the form
            String[] s = new String[1];
            // The value is looked up by dataSourceProp, so a type that hit the default branch asks
            // for the property named "".
            s[0] = sourceData.getProp(dataSourceProp);
            renderText(s, target, aDX, aDY);
        }
        // A frame is drawn on real badges only when the item is selected; the designer shows a
        // default frame around unselected items.
        if(isSelected) renderSelectionBounds(target, aDX, aDY);
        else if(sourceData==null) renderDefaultBounds(target, aDX, aDY);
	}

    protected String dataSourceProp;
	protected String[] sampleText;
}
