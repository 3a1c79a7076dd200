/*
 * Embeds the Trassir ActiveX control in a fixed-ratio container and drives it through JACOB
 * Dispatch calls for live and archive viewing. play activates the component once and pushes the
 * server's connection properties whenever the camera id changes. It then either closes the archive
 * for live view or starts a background thread that opens the archive at the requested time. The
 * constructor builds eight archive controls that call the same Dispatch methods, and getButtons
 * returns them only while status is PLAYING_ARCHIVE. release resets status and cameraId, so the
 * next play reactivates and reconfigures the control.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.tools.FixedArContainer;
import com.zennenia.tc.tools.SpnxDateChooser;
import com.jacob.com.Dispatch;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.text.MaskFormatter;

public class Trassir3Impl extends VideoPanelImpl
{
  /**
   * Identifier handed to activateComponent when the control is first needed.
   */
  private static final String trassirComponentName  = "{2e5b2715-46b2-4831-ba9b-6a3b195d5ec8}";
  private static final double trassirAr = 4./3;

  private ActiveXControl trassirVideo;
  private FixedArContainer arContainer;
  private VideoChannel currentChannel;
  /**
   * Camera id (the channel's param1) whose settings were last pushed to the control; null forces
   * initComponent on the next play.
   */
  private String cameraId;
  /**
   * NOT_USING until activation, COMPONENT_CREATED after it, then PLAYING_LIVE or PLAYING_ARCHIVE;
   * release returns it to NOT_USING.
   */
  private TrassirStatus status;

  private JDateChooser selectedDate;
  private FlexibleTextField timeField;
  /**
   * Fixed layout. Index 0 is the play/pause toggle, and setArchiveIsPlaying casts it to JButton,
   * so it must stay there. Indexes 1 and 2 are previous/next record, 3 and 4 previous/next frame,
   * 5 the date chooser, 6 the time field and 7 the go-to-date button.
   */
  private Component[] archiveButtons;

  private ImageIcon playIcon;
  private ImageIcon pauseIcon;

  enum TrassirStatus {NOT_USING, COMPONENT_CREATED, PLAYING_LIVE, PLAYING_ARCHIVE}
  /**
   * Chooses the toggle's action: true makes the next click stop, false makes it play.
   */
  private boolean archiveIsPlaying = false;
  /**
   * Requires currentChannel to be set and the component activated. Copies the server address,
   * login and password onto the ActiveX properties, along with the channel's param1 and the
   * server's param1 and param3 as the control and video ports.
   */
  private void initComponent()
  {
    CCTVServer server = currentChannel.getServer();
    Dispatch activeX = trassirVideo.getDispatch();
    Dispatch.put(activeX, "address", server.getIP());
    Dispatch.put(activeX, "username", server.getLogin());
    Dispatch.put(activeX, "password", server.getPasswd());
    Dispatch.put(activeX, "channel", currentChannel.getParam1());
    Dispatch.put(activeX, "port_control", server.getParam1());
    Dispatch.put(activeX, "port_video", server.getParam3());
  }


  public Trassir3Impl()
  {
    setLayout(new BorderLayout());
    trassirVideo = new ActiveXControl();
    // The container gets the same trassirAr value that getVideoAr reports.
    arContainer = new FixedArContainer(trassirVideo, trassirAr);
    add(arContainer, BorderLayout.CENTER);
    status = TrassirStatus.NOT_USING;
    // The buttons are built once here and reused across channels.
    generateArchiveButtons();
    validate();
  }

  @Override
  public double getVideoAr()
  {
    return trassirAr;
  }

  public void play(boolean live, final VideoChannel channel, final Calendar archiveTime)
      throws VideoPanelException
  {
    // Requests for a null channel or a non-Trassir server are ignored without error, as is a
    // channel without the param1 camera id.
    if (channel == null || channel.getServer().getServerType() != CCTVServer.CCTVServerType.TRASSIR)
    {
      return;
    }
    if (channel.getParam1() == null)
      return;

    // Must be assigned before initComponent, which reads the server and camera from it.
    currentChannel = channel;
    if (status == TrassirStatus.NOT_USING)
    {
      try
      {
        trassirVideo.activateComponent(trassirComponentName);
        status = TrassirStatus.COMPONENT_CREATED;
      }
      catch (ActiveXControl.ActiveXControlException xE)
      {
        // A failed activation leaves status NOT_USING, so the next play tries again.
        throw new VideoPanelException(xE.getMessage());
      }
    }

    // The connection properties are reapplied only when the camera id changes or after release; the
    // same camera keeps the current settings.
    if (cameraId == null || !cameraId.equals(channel.getParam1()))
    {
      // Need to recreate because of channel has changed.
      cameraId = channel.getParam1();
      initComponent();
    }
    // A live request made while status is already PLAYING_LIVE does nothing here.
    if (live && status != TrassirStatus.PLAYING_LIVE)
    {
      Dispatch activeX = trassirVideo.getDispatch();
      // Sent on every switch into live view from any other state, including straight after
      // activation.
      Dispatch.call(activeX, "close_archive");
      status = TrassirStatus.PLAYING_LIVE;
      return;
    }
    if (!live)
    {
      trassirVideo.getDispatch();
      final Calendar archiveTime1 = archiveTime;

      // Retry opening the archive for up to a minute while it fails
      final Thread archivePlayThread = new Thread()
      {
        // Each attempt calls archiveGoToDate unless release has already set NOT_USING. Success
        // ends the thread after a 5 ms sleep, while any exception repeats the attempt at once
        // until more than 60000 ms have passed since startTime. For example, a failure at 59 s
        // retries, and one at 61 s gives up silently.
        public void run()
        {
          final Date startTime = new Date();
          while (true)
          {
            try {
              if (status != TrassirStatus.NOT_USING)
              {
                archiveGoToDate(archiveTime1);
                try {
                  Thread.sleep(5);
                }
                catch (InterruptedException ignored) {
                }
              }
              return;
            }
            catch (Exception xE) {
              final Date now = new Date();
              if ((now.getTime() - startTime.getTime()) > 1000 * 60) {
                return;
              }
            }
          }
        }
      };
      archivePlayThread.start();

      // Set as soon as the thread starts, before the archive has opened, so getButtons returns the
      // archive controls straight away.
      status = TrassirStatus.PLAYING_ARCHIVE;
    }
  }

  public void playLive(VideoChannel channel)
    throws VideoPanelException
  {
    play(true, channel, null);
  }

  public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException
  {
    play(false, channel, time);
  }

  public Component[] getButtons()
  {
    if (status == TrassirStatus.PLAYING_ARCHIVE)
    {
      return archiveButtons;
    }
    else
    {
      return null;
    }
  }

  private void generateArchiveButtons() {
    playIcon = Common.createImageIcon("icon-video-panel-play.gif");
    pauseIcon = Common.createImageIcon("icon-video-panel-pause.gif");

    archiveButtons = new Component[8];
    JButton tempButton = new JButton();
    tempButton.setIcon(playIcon);
    tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.Play"));
    tempButton.setFocusPainted(false);
    // The toggle starts hidden, while the other controls are visible from the start.
    tempButton.setVisible(false);
    tempButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        try {
          // Both branches update the icon and tooltip through setArchiveIsPlaying.
          if (archiveIsPlaying) {
            archiveStop();
          }
          else {
            archivePlay(null);
          }
        }
        catch (VideoPanelException xE) {
          Common.logException(xE);
        }
      }
    });
    archiveButtons[0] = tempButton;

    tempButton = new JButton();
    tempButton.setIcon(Common.createImageIcon("icon-video-panel-prev_record.gif"));
    tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.PrevRecord"));
    tempButton.setFocusPainted(false);
    tempButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        try {
          archiveRecordPrev();
        }
        catch (VideoPanelException xE) {
          Common.logException(xE);
        }
      }
    });
    archiveButtons[1] = tempButton;

    tempButton = new JButton();
    tempButton.setIcon(Common.createImageIcon("icon-video-panel-next_record.gif"));
    tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.NextRecord"));
    tempButton.setFocusPainted(false);
    tempButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        try {
          archiveRecordNext();
        }
        catch (VideoPanelException xE) {
          Common.logException(xE);
        }
      }
    });
    archiveButtons[2] = tempButton;

    tempButton = new JButton();
    tempButton.setIcon(Common.createImageIcon("icon-video-panel-prev_frame.gif"));
    tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.PrevFrame"));
    tempButton.setFocusPainted(false);
    tempButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        try {
          archiveFramePrev();
        }
        catch (VideoPanelException xE) {
          Common.logException(xE);
        }
      }
    });
    archiveButtons[3] = tempButton;

    tempButton = new JButton();
    tempButton.setIcon(Common.createImageIcon("icon-video-panel-next_frame.gif"));
    tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.NextFrame"));
    tempButton.setFocusPainted(false);
    tempButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        try {
          archiveFrameNext();
        }
        catch (VideoPanelException xE) {
          Common.logException(xE);
        }
      }
    });
    archiveButtons[4] = tempButton;


    selectedDate = SpnxDateChooser.create();
    archiveButtons[5] = selectedDate;

    MaskFormatter xTimeFormatter = null;
    try {
      // Accepts exactly six digits as HH:MM:SS, with the colons fixed.
      xTimeFormatter = new MaskFormatter("##:##:##");
    } catch(Exception xE) {
      Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
    }
    timeField = new FlexibleTextField(xTimeFormatter);
    timeField.setText("00:00:00");
    archiveButtons[6] = timeField;

    tempButton = new JButton();
    tempButton.setIcon(Common.createImageIcon("icon-video-panel-goto_date.gif"));
    tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.GotoDate"));
    tempButton.setFocusPainted(false);
    tempButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        try {
          final Calendar cal = new GregorianCalendar();
          // The date comes from the chooser, then the time of day is overwritten from the text
          // field. For example, "13:05:30" splits into 13, 05 and 30, giving 13:05:30.000 on the
          // chosen day.
          cal.setTime(selectedDate.getDate());
          final String[] stringDate = timeField.getText().split(":");
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stringDate[0]));
          cal.set(Calendar.MINUTE, Integer.parseInt(stringDate[1]));
          cal.set(Calendar.SECOND, Integer.parseInt(stringDate[2]));
          cal.set(Calendar.MILLISECOND, 0);
          archiveGoToDate(cal);
        }
        catch (VideoPanelException xE) {
          Common.logException(xE);
        }
      }
    });
    archiveButtons[7] = tempButton;
  }

  private void archivePlay(Calendar cal) throws VideoPanelException {
    Dispatch activeX = trassirVideo.getDispatch();
    if (cal != null) {
      // Times are sent as decimal text with "000" appended, which is the millisecond value times
      // 1000: 1000 ms becomes "1000000". The second argument is the start plus the fixed 693628928
      // ms offset, formatted the same way.
      Dispatch.call(activeX, "archive_play",
          new Object[]
          {String.valueOf(cal.getTimeInMillis()) + "000",
              String.valueOf(cal.getTimeInMillis() + 693628928)
                  + "000"});
    }
    else {
      Dispatch.call(activeX, "archive_play", new Object[] {"0", "0"});
    }
    setArchiveIsPlaying(true);
  }

  private void archiveStop() throws VideoPanelException {
    Dispatch activeX = trassirVideo.getDispatch();
    // Sends archive_frame_next and marks playback stopped, which switches the toggle back to the
    // play icon.
    Dispatch.call(activeX, "archive_frame_next");
    setArchiveIsPlaying(false);
  }

  /**
   * Each stepping method sends one Dispatch call and marks playback stopped, so the toggle shows
   * the play icon afterwards.
   */
  private void archiveRecordNext() throws VideoPanelException  {
    Dispatch activeX = trassirVideo.getDispatch();
    Dispatch.call(activeX, "archive_record_next");
    setArchiveIsPlaying(false);
  }

  private void archiveRecordPrev() throws VideoPanelException  {
    Dispatch activeX = trassirVideo.getDispatch();
    Dispatch.call(activeX, "archive_record_prev");
    setArchiveIsPlaying(false);
  }

  private void archiveFrameNext() throws VideoPanelException  {
    Dispatch activeX = trassirVideo.getDispatch();
    Dispatch.call(activeX, "archive_frame_next");
    setArchiveIsPlaying(false);
  }

  private void archiveFramePrev() throws VideoPanelException  {
    Dispatch activeX = trassirVideo.getDispatch();
    Dispatch.call(activeX, "archive_frame_prev");
    setArchiveIsPlaying(false);
  }

  private void archiveGoToDate(Calendar cal) throws VideoPanelException  {
    Dispatch activeX = trassirVideo.getDispatch();
    // Prints the same argument that is sent to open_archive to standard output.
    System.out.println("open_archive " + String.valueOf(cal.getTimeInMillis()) + "000");
    Dispatch.call(activeX, "open_archive", new Object[]
        {String.valueOf(cal.getTimeInMillis()) + "000"});
    // archive_play then follows for the same time, and the toggle switches to pause.
    archivePlay(cal);
  }

  /**
   * Deactivate the ActiveX component
   */
  public void release() throws VideoPanelException
  {
    // Resetting status and cameraId first means that even if deactivation fails, the next play
    // activates the component again and reapplies every connection property.
    status = TrassirStatus.NOT_USING;
    cameraId = null;

    try
    {
      trassirVideo.deactivateComponent();
    }
    catch (ActiveXControl.ActiveXControlException xE)
    {
      // Deactivation errors are only logged, so this step never makes release throw.
      Common.logException(xE);
    }
  }

  private void setArchiveIsPlaying(boolean archiveIsPlaying) {
    this.archiveIsPlaying = archiveIsPlaying;
    // Not playing shows the play icon and tooltip; playing shows pause.
    if (!archiveIsPlaying) {
      ((JButton)archiveButtons[0]).setIcon(playIcon);
      ((JButton)archiveButtons[0]).setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.Play"));
    }
    else {
      ((JButton)archiveButtons[0]).setIcon(pauseIcon);
      ((JButton)archiveButtons[0]).setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.Pause"));
    }
  }

  @Override
  public void setVisible(boolean aFlag) {
    super.setVisible(aFlag);
  }
}
