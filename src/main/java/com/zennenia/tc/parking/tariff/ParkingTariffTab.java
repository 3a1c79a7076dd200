/*
 * Adapts a TariffTabPanel to the main-window tab interface: the panel supplies the content,
 * receives focus changes and reports unsaved edits. A static helper prints debug text when the
 * DebugParking setting is on.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;

import java.io.UnsupportedEncodingException;

import javax.swing.JPanel;

public class ParkingTariffTab extends MainWindowTab{

    public static String ICON_NAME = "icon-tab-parkingtariff.png";
    public static String ICON_TEXT = Common.getStr("Parking.TariffTab.Title");
    public static String TOOLTIP_TEXT = Common.getStr("Parking.TariffTab.ToolTip");
     
    /**
     * One panel is built per tab, and every getTabPanel call returns that same instance.
     */
    private TariffTabPanel panel = new TariffTabPanel();
    
    @Override
    public JPanel getTabPanel() {
        return panel;
    }

    @Override
    public void onFocusGet() {
        panel.onFocusGet();
    }

    @Override
    public void onFocusLost() {
        panel.onFocusLost();
    }

    @Override
    public boolean isTabDataModified() {
        return panel.isModified();
    }

    @Override
    public void discardChanges() {
        
    }
    
    public static void debugLog(String s){
        if(!Configuration.get().getValueBoolean("DebugParking")){
            return;
        }
            
        try{
            // The text is encoded as UTF-8 and decoded with the platform default charset; if UTF-8
            // is reported unsupported, the text is printed unchanged.
            System.out.println(new String(s.getBytes("UTF-8")));
        }catch(UnsupportedEncodingException ex) {
            System.out.println(s);
        }
    }
    
}
