/*
 * Runs a borderless, always-on-top dialog that hosts a TkppWorkPanel for one of two configured
 * stations and feeds it device events. The constructor reads position, size, access point,
 * background, card order and message texts from configuration keys prefixed with the type name. It
 * then subscribes to device events and manager-state changes for access point ap0 and the next
 * one, ap1. Log records arrive in onLog and go to a DbLogParser, whose pass, deny and plate-number
 * callbacks are filtered by access point and direction before they reach the work panel. The work
 * panel in turn calls setOpenOutputState, which sends an asynchronous port command to the server.
 */
package com.zennenia.tc.misc.tkpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hw.TurnStateDataChangeListener;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogEventDispatcher.Direction2;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JDialog;

//****************************************************************************************************************************************************
class TkppFullScreenWindow extends JDialog implements TkppWorkPanel.OpenCallback,
                                                      DevEventListener,
                                                      TurnStateDataChangeListener {
//----------------------------------------------------------------------------------------------------------------------------------------------------

  public enum Type {
    /**
     * The type name goes into every configuration key. It also selects which direction is handled
     * (A takes OUT, B takes IN) and which port number setOpenOutputState sends.
     */
    A                     ,
    B
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public static boolean isActive(Type t) {
    // A station counts as active only when its Enabled key reads exactly 1.
    return Configuration.get().getValueInt( "Misc.Tkpp." + t.name() + ".Enabled" ) == 1;
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private Type            type;
  private TkppWorkPanel   workPanel;
  /**
   * ap0 drives the card, plate and green-button handling and is the target of the output command;
   * ap1 is always ap0 + 1 and only feeds the yellow button state.
   */
  private int             ap0;
  private int             ap1;
  /**
   * Turns raw log records from onLog into typed callbacks that reach onDevPass, onDevDeny and
   * onDevLpr.
   */
  private DbLogParser     dbLogParser;

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public TkppFullScreenWindow(Type t) {
    type                  = t;

    int                   x = Configuration.get().getValueInt( "Misc.Tkpp." + t.name() + ".X" );
    int                   y = Configuration.get().getValueInt( "Misc.Tkpp." + t.name() + ".Y" );
    int                   w = Configuration.get().getValueInt( "Misc.Tkpp." + t.name() + ".W" );
    int                   h = Configuration.get().getValueInt( "Misc.Tkpp." + t.name() + ".H" );

    ap0                   = Configuration.get().getValueInt( "Misc.Tkpp." + t.name() + ".AP" );

    ap1                   = ap0 + 1;

    String                bgFn = Configuration.get().getValue( "Misc.Tkpp." + t.name() + ".Bg" );
    
    String                cardOrderStr = Configuration.get().getValue( "Misc.Tkpp." + t.name() + ".CardOrder" );
    
    String                msgCarDeny = Configuration.get().getValue( "Misc.Tkpp." + t.name() + ".Msg.CarDeny" );
    
    String                msgCarBlackList = Configuration.get().getValue( "Misc.Tkpp." + t.name() + ".Msg.CarBlackList" );
    
    String                msgEmpBlackList = Configuration.get().getValue( "Misc.Tkpp." + t.name() + ".Msg.EmpBlackList" );

    // Places the dialog on the configured screen rectangle, undecorated and always on top. Being
    // non-modal, it does not block the caller when shown.
    setBounds(x, y, w, h);

    setAlwaysOnTop(true);
    setUndecorated(true);

    setModal(false);

    workPanel             = new TkppWorkPanel();
    workPanel.setBg(bgFn);

    workPanel.setAp0(ap0);
    workPanel.setAp1(ap1);
    
    // Only the exact value CAR_EMP puts the car on top; any other value, or null, gives false.
    workPanel.setCarOnTop("CAR_EMP".equals(cardOrderStr));
    
    // This window becomes the work panel's callback, so the panel's open-output requests arrive in
    // setOpenOutputState.
    workPanel.setOpenCallback(this);
    
    workPanel.setMsgCarDeny(msgCarDeny);
    workPanel.setMsgCarBlackList(msgCarBlackList);
    workPanel.setMsgEmpBlackList(msgEmpBlackList);

    setLayout( new BorderLayout() );

    add(workPanel, BorderLayout.CENTER);

    dbLogParser           = new DbLogParser();

    // Only three parser callbacks are forwarded, and most of their parameters are dropped on the
    // way to the private handlers.
    dbLogParser.setEventDispatcher2(
      new LogEventAdapter() {
          @Override
          public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
            onDevPass(iDev, eDirection, eReason, iEmp, bKey);
          }

          @Override
          public void on2PassDeny2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
            onDevDeny(iDev, eDirection, eReason, iEmp, bKey);
          }

          @Override
          public void on2NumberDetected(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iLprDirCode, String sNumber) {
            onDevLpr(iDev, eDir, sNumber);
          }
        }
    );

    ApMask                apMask = new ApMask();

    // Access points outside 1..65535 are left out of the mask; ap0 = 65535 makes ap1 = 65536, so
    // only ap0 is subscribed.
    if (ap0 >= 1 && ap0 <= 65535) {
      apMask.set(ap0);
    }

    if (ap1 >= 1 && ap1 <= 65535) {
      apMask.set(ap1);
    }

    // Events for the access points in the mask arrive through onLog, and state changes for them
    // through onApStateChanged.
    DevEventManager.get().subscribe(this, apMask, null);

    TurnStateData.get().addDataChangeListener(this, apMask);

    // Seeds the panel with the current states so it matches them before the first change
    // notification.
    MngState              mngState0 = TurnStateData.get().getApMngState(ap0);
    MngState              mngState1 = TurnStateData.get().getApMngState(ap1);

    workPanel.setOpenSensorState(mngState0 == MngState.UNLOCKED);
    workPanel.setYellowButtonState(mngState1 == MngState.UNLOCKED);

    // Both closing and closed exit the JVM with the default code, so dismissing this window ends
    // the whole application.
    this.addWindowListener(
      new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          System.exit(SystemExitCode.DEFAULT.getExitCode());
        }

        @Override
        public void windowClosing(WindowEvent e) {
          System.exit(SystemExitCode.DEFAULT.getExitCode());
        }
      }
    );
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void setOpenOutputState(boolean isActive) {
    // Nothing is sent when ap0 is out of range. Otherwise the message carries ap0, then 13 for
    // type A or 14 for type B, then 1 or 0 for the requested state.
    if (ap0 >= 1 && ap0 <= 65535) {
      try {
        Message           xMessage = new Message();

        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETPORT);
        xMessage.putInt(ap0);
        xMessage.putInt(type == Type.A ? 13 : 14);
        xMessage.putInt(isActive ? 1 : 0);

        Server.get().sendAsync(xMessage);
      } catch (Exception xE) {
        // A failed send goes to the fatal-error handler with this window as parent.
        Common.fatalError(this, xE.toString());
      }
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onLog(Date logTime, int apHint, int empHint, byte[] logData, String customData) {
    // Hints go straight to the parser with zero as the fourth argument. Exceptions from parsing
    // are dropped, so a bad record produces no callbacks and does not reach the event manager.
    try {
      dbLogParser.parseRecord(logTime, apHint, empHint, 0, logData, customData);
    } catch (Exception e) {
    }
  }
  
//----------------------------------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onOprBegin(Date logTime, int apHint, int empHint, Direction2 dir, boolean policyAllows) {
  }
  
//----------------------------------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onOprEnd(Date logTime, int apHint, int empHint, Direction2 dir) {
  }
  
//----------------------------------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onAlarmLog(Date logTime, int apHint, int empHint, int lineId, int oldState, int newState) {
  }
  
//----------------------------------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onApStateChanged(ApMask apMask) {
    // Each access point is refreshed only if it is in range and flagged in the changed mask.
    // UNLOCKED lights the open sensor for ap0 and the yellow button for ap1.
    if (ap0 >= 1 && ap0 <= 65535 && apMask.get(ap0)) {
      MngState mngState = TurnStateData.get().getApMngState(ap0);
      workPanel.setOpenSensorState(mngState == MngState.UNLOCKED);
    }

    if (ap1 >= 1 && ap1 <= 65535 && apMask.get(ap1)) {
      MngState mngState = TurnStateData.get().getApMngState(ap1);
      workPanel.setYellowButtonState(mngState == MngState.UNLOCKED);
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onApHwConfChanged(ApMask apMask) {
  }
  
//----------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onApVarsUpdated(int ap) {
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private void onDevPass(int ap, Direction2 dir, int reason, int emp, byte[] bKey) {
    // The green button fires for an X-direction pass on ap0 with reason code 2 and employee 0.
    // Events from ap1 never match here, because each check compares against ap0.
    if (ap0 >= 1 && ap0 <= 65535 && ap0 == ap && dir == Direction2.X && reason == 2 && emp == 0) {
      workPanel.onGreenButton();
    }

    // A reason-5 pass with a valid key reaches the panel as a granted card only in the station's
    // own direction: IN for B, OUT for A.
    if (ap0 >= 1 && ap0 <= 65535 && ap0 == ap && reason == 5 && Common.isKeyCorrect(bKey)) {
      if (type == Type.B && dir == Direction2.IN) {
        workPanel.onCard(bKey, emp, true);
      } else if (type == Type.A && dir == Direction2.OUT) {
        workPanel.onCard(bKey, emp, true);
      }
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private void onDevDeny(int ap, Direction2 dir, int reason, int emp, byte[] bKey) {
    // Any deny on ap0 with a valid key shows as a refused card, under the same direction rule as
    // passes; the reason code is not checked.
    if (ap0 >= 1 && ap0 <= 65535 && ap0 == ap && Common.isKeyCorrect(bKey)) {
      if (type == Type.B && dir == Direction2.IN) {
        workPanel.onCard(bKey, emp, false);
      } else if (type == Type.A && dir == Direction2.OUT) {
        workPanel.onCard(bKey, emp, false);
      }
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private void onDevLpr(int ap, Direction2 dir, String number) {
    // Plate numbers from ap0 reach the panel only in the station's own direction.
    if (ap0 >= 1 && ap0 <= 65535 && ap0 == ap) {
      if (type == Type.B && dir == Direction2.IN) {
        workPanel.onLpr(number);
      } else if (type == Type.A && dir == Direction2.OUT) {
        workPanel.onLpr(number);
      }
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

} 

//****************************************************************************************************************************************************
