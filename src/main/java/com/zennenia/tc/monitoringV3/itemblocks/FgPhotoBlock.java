/*
 * Shows the grabbed camera frame for the latest event. For each event it finds the video channel
 * for the event's access point and direction and picks a timestamp. It then asks the database for
 * the camera server's type to choose a channel and loads the frame into FramesGrabberPhotoPanel. A
 * null event hides the panel.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.framesgrabber.FramesGrabberPhotoPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.tools.DisplayCond;

import java.awt.BorderLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FgPhotoBlock extends MonItemBlock {

    private FramesGrabberPhotoPanel fgPhotoPanel;

    @Override
    protected void init() {
        fgPhotoPanel = new FramesGrabberPhotoPanel();
        add(fgPhotoPanel, BorderLayout.CENTER);
        fgPhotoPanel.setNoPhoto();
        // Unless the display condition is ALWAYS, the panel starts hidden and appears with the
        // first non-null event.
        if (item.getDisplayCond().getDisplayCondType() != DisplayCond.DisplayCondType.ALWAYS)
            fgPhotoPanel.setVisible(false);
    }

    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        if (eItem == null) {
            fgPhotoPanel.setVisible(false);
            return true;
        }

        fgPhotoPanel.setVisible(true);
        VideoChannel vc = VideoBlock.getVideoChannel(eItem.getAp(), 0, eItem.getDir());

        int serverId = -1;

        if (vc != null) {
            serverId = vc.getServerId();
        }

        // No video channel, or a non-positive server id, leaves the no-photo placeholder showing.
        if (serverId <= 0) {
            fgPhotoPanel.setNoPhoto();
            return true;
        }

        long frameTs = eItem.getFrameTs();
        Date date = eItem.getDate();

        Calendar calendar = new GregorianCalendar();

        // An explicit frame time is used as is. Otherwise the event date is shifted by the default
        // time zone's offset at that instant; a +3 hour zone, for example, adds 10,800,000 ms.
        if (frameTs > 0) {
            calendar.setTimeInMillis(frameTs);
        } else {

            calendar.setTime(date);

            long ms = calendar.getTimeInMillis();
            ms += calendar.getTimeZone().getOffset(ms);
            calendar.setTimeInMillis(ms);
        }

        String channel = "";

        try {
            // Only when the server's TYPE equals the thermal type checked here does the channel
            // become the video channel's first parameter; otherwise it stays empty.
            ResultSet resultSet = SqlConnection.staticQuery("SELECT TYPE FROM CCTVSERVERS WHERE ID =" + serverId);
            if(resultSet.next()) {
                if("HIK_THERMAL".equals(resultSet.getString("TYPE"))) {
                    channel = vc.getParam1();
                }
            }
            //TODO доработать для другого оборудования с возможностью получения температуры
        } catch (SQLException throwables) {
            // A query error is logged, and the photo still loads with an empty channel.
            Common.logException(throwables);
        }

        fgPhotoPanel.load(serverId, channel, calendar);
        return true;
    }

    @Override
    protected String getBlockBorderName() {
        return null;
    }
}
