/*
 * Provides a main-window tab that plays live video on the left and lists recognised persons in a
 * table on the right. Each frame from the video panel carries JSON metadata; onFrame parses it,
 * keeps persons at or above the stored recognition threshold and replaces the table contents.
 * Gaining focus clears the table and starts live playback, and losing focus stops it. isTabEnabled
 * decides from Globals and licence counts whether the tab is offered at all.
 */
package com.zennenia.tc.misc.faces2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.framesgrabber.FgFrame;
import com.zennenia.tc.framesgrabber.FgVideoPanel;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MiscFacesDemo2Tab extends MainWindowTab {
    public static String ICON_NAME = "icon-tab-face.png";
    public static String ICON_TEXT = Common.getStr("FaceDemoTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("FaceDemoTab.IconTooltip");

    private MiscFacesDemo2MtPainter mtPainter;
    private FgVideoPanel videoPanel;
    private JPanel rightPanel;
    private JScrollPane tableScroll;
    private MiscFaceTable table;
    
    public MiscFacesDemo2Tab() {
        super();
        setLayout(new BorderLayout());
        videoPanel = new FgVideoPanel();
        // The painter draws on the video, and the frame consumer sends every frame to onFrame,
        // which refills the table.
        videoPanel.addMetadataPainter(mtPainter = new MiscFacesDemo2MtPainter());
        videoPanel.addFrameConsumer((frame) -> { onFrame(frame); });
        add(videoPanel, BorderLayout.CENTER);

        rightPanel = new JPanel();
        // Reserves about 600 by 500 pixels on the east side for the results table.
        rightPanel.setPreferredSize(new Dimension(600, 500));
        rightPanel.setLayout(new BorderLayout());
        add(rightPanel, BorderLayout.EAST);

        table = new MiscFaceTable();
        tableScroll = new JScrollPane(table);
        rightPanel.add(tableScroll, BorderLayout.CENTER);
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // Clears results left from an earlier visit before playback resumes.
        table.setData(new ArrayList<>());
        VideoChannel camera = new VideoChannel();
        camera.setServerId(-2);
        videoPanel.playLive();
    }

    @Override
    public void onFocusLost() {
        videoPanel.stop();
    }

    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public void discardChanges() { }

    /**
     * Frames whose metadata does not parse to a result are skipped, leaving the previous rows
     * visible.
     */
    public void onFrame(FgFrame frame) {
        MiscFaceResult meta = MiscFaceResult.fromJson(frame.getMetadata());
        if (meta == null) return;
        
        // The stored setting is a percent, for example 70, which becomes 0.7 for getPersons.
        double thr = Globals.get().getInt("FACE_REC_THR") / 100.0;
        ArrayList<MiscFaceResult.Person> persons = meta.getPersons(thr, -1);
        table.setData(persons);
    }

    /**
     * Enabled outright when the Globals flag is positive; otherwise it needs at least one of the
     * two licence counts above zero and neither above 1. For example, counts 1 and 0 enable the
     * tab, while 2 and 0 or 0 and 0 do not.
     */
    public static boolean isTabEnabled() {
        if (Globals.get().getInt("MISC_FACEDEMO2_ENABLED") > 0) return true;
        int verification = ModuleManager.get().getInt(LicenceField.EXTENSION_FR_VERIFICATION_COUNT);
        int identification = ModuleManager.get().getInt(LicenceField.EXTENSION_FR_IDENTIFICATION_COUNT);
        
        if (verification <= 0 && identification <= 0) return false;
        if (verification > 1 || identification > 1) return false;
        
        return true;
    }
}
