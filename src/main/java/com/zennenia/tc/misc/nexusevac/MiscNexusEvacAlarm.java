/*
 * Starts an evacuation alarm when a fire-unlock event arrives from one configured access point.
 * updateSubscription subscribes this singleton to DevEventManager for the AP in MISC_NEXUSEVAC_AP,
 * or unsubscribes when that value is not positive. onLog parses each record, and on a fire-unlock
 * begin, start notifies the monitoring tab and loops the configured sound until clear stops it.
 * The clip field is the only instance state, and start and clear share it.
 */
package com.zennenia.tc.misc.nexusevac;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.server.ApMask;

import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class MiscNexusEvacAlarm implements DevEventListener
{
  //Singleton
  private static MiscNexusEvacAlarm instance = new MiscNexusEvacAlarm();
  public static MiscNexusEvacAlarm get() { return instance; }

  /**
   * This is read once when the class loads, so later changes to MISC_NEXUSEVAC_ENABLED are not
   * seen by isEnabled.
   */
  private static boolean isEnabled = Globals.get().getInt("MISC_NEXUSEVAC_ENABLED") > 0;
  public static boolean isEnabled() { return isEnabled; }
  
  public static void initIfEnabled()  {  if (isEnabled())  get().updateSubscription(); }

  private Clip clip = null;

  void updateSubscription()
  {
    int ap = Globals.get().getInt("MISC_NEXUSEVAC_AP");
    if (ap > 0)
    {
      ApMask apMask = new ApMask();
      apMask.set(ap);
      DevEventManager.get().subscribe(this, apMask, null);
    }
    else
      DevEventManager.get().unsubscribe(this);
  }
  
  @Override
  public void onLog(Date logTime, int apHint, int empHint, byte[] logData, String customData)
  {
    // Records for other APs are ignored. The AP is re-read from Globals on each call, so a changed
    // setting filters records even before the subscription is updated.
    if (apHint != Globals.get().getInt("MISC_NEXUSEVAC_AP")) return;
    try
    {
      DbLogParser dbLogParser = new DbLogParser();
      // The adapter overrides only the fire-unlock-begin callback, so every other event in the
      // record is parsed and ignored.
      dbLogParser.setEventDispatcher2(new LogEventAdapter()
      {
        @Override
        public void on2FireUnlockBegin(Date logTime, long timeStamp, int pDas)  {  MiscNexusEvacAlarm.this.start();  }
      });
      dbLogParser.parseRecord(logTime, apHint, empHint, 0L, logData, customData);
    }
    catch(Exception e) {
    }
  }
  
  @Override public void onOprBegin(Date d, int i, int v, LogEventDispatcher.Direction2 direction2, boolean b){}
  @Override public void onOprEnd(Date d, int i, int v, LogEventDispatcher.Direction2 direction2){}
  @Override public void onAlarmLog(Date d, int i, int v, int v1, int v2, int v3){}
  
  private void start()
  {
   MainWindowTab tab = MainWindow.get().findTabById(MonitoringTabV3.class.getCanonicalName());
   if (tab != null)
   {
     MonitoringTabV3 tabImpl = (MonitoringTabV3)tab;
     tabImpl.miscNexusEvacStart();
   }
   
    try
    {
    //Stopping previous alarm
      if (clip != null)
      {
        clip.stop();
        clip = null;
      }
    //Starting the new one
      String soundName = Globals.get().getString("MISC_NEXUSEVAC_SOUND");
      // With an empty or missing name, the previous clip has already been stopped and the
      // monitoring tab notified, but no new sound plays.
      if (soundName == null || soundName.length() < 1)  return;
      URL url = null;
      // For example, "!alarm.wav" is looked up as a resource named alarm.wav next to this class,
      // while "/sounds/alarm.wav" becomes a file URL. A missing resource gives null, and start
      // ends there.
      if (soundName.startsWith("!"))
      {
//names starting with '!' refer to built-in sounds loaded from class resources
        url = MiscNexusEvacAlarm.class.getResource(soundName.substring(1));
      }
      else
        url = new File(soundName).toURI().toURL();
      if (url == null)  return;
//Ok, open it      
      clip = AudioSystem.getClip();
      AudioInputStream ais = AudioSystem.getAudioInputStream(url);
      clip.open(ais);
      clip.loop(Clip.LOOP_CONTINUOUSLY);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void clear()
  {
    try
    {
      if (clip != null)
      {
        clip.stop();
        clip = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
};
