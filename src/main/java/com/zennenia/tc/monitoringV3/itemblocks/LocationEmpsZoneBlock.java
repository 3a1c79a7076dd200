/*
 * Shows the item's image only while at least one of the item's employees is located in one of its
 * zones. Image bytes are decoded by a listener that removes itself after the first data-load
 * notification. The block subscribes to the shared PersonalLocationData instance, and each
 * location update for a watched employee re-evaluates visibility. Event items never change
 * visibility here. release must unsubscribe from that shared instance, or it keeps calling this
 * block.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.tools.ImagePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.imageio.ImageIO;

public class LocationEmpsZoneBlock extends MonItemBlock implements PersonalLocationData.EmpListener {

    private ImagePanel          drawPanel;

    @Override
    protected void init() {

        // The layout is set explicitly so the CENTER constraint used below takes effect.
        setLayout(new BorderLayout());

        drawPanel = new ImagePanel();
        add(drawPanel, BorderLayout.CENTER);

        ActionListener binDataLoadListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                item.removeBinDataLoadListener(this);
                tryLoadImage();
            }
        };
        item.addBinDataLoadListener(binDataLoadListener);

        PersonalLocationData.get().addEmpListener(-1, this);

        // The initial check makes visibility match current locations before any update arrives.
        updateFlagVisibility();
    }

    private void tryLoadImage() {
        BufferedImage           image;
        if(item.getBinData() != null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(item.getBinData()));
                drawPanel.setImage(image);
            }
            catch (IOException xE) {
                Common.logException(xE);
            }
            drawPanel.repaint();
        }
    }

    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        return true;
    }

    @Override
    protected String getBlockBorderName() {
        return null;
    }

    @Override
    public void release() {
        PersonalLocationData.get().delEmpListener(this);
        super.release();
    }

    @Override
    public void onEmpLocationUpdated(int empId, int zoneId, Date actTime) {
        Set<Integer> emps;

        // A null set means no employees are watched, so the update is ignored.
        emps = item.getMonItemEmps();
        if(emps == null)
            return;

        // With watched employees {3, 7}, an update for 5 returns here, while an update for 7
        // re-checks every employee against every zone.
        if(!emps.contains(empId))
            return;

        updateFlagVisibility();
    }

    private void updateFlagVisibility() {
        Set<Integer>            emps, zones;

        emps = item.getMonItemEmps();
        zones = item.getMonItemZones();

        // The result depends on all watched employees, not only the one that moved, so one leaving
        // a zone keeps the image shown while another is still inside.
        boolean b = PersonalLocationData.get().isAnyEmpInAnyZone(emps, zones);

        drawPanel.setVisible(b);
    }

}
