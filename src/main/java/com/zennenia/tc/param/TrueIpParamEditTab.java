/*
 * A tab with a single button that, after the user confirms, starts a full resync of all TrueIp
 * devices. It holds no settings, so validateData always returns true and cfgToPanel and panelToCfg
 * do nothing.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.JButton;

public class TrueIpParamEditTab extends ParamEditTab {

  public static String NAME = Common.getStr("TrueIpParamsEditTab.Title");

  private JButton bSyncAll;

  TrueIpParamEditTab() {
    // With a null layout, components are placed by setBounds alone.
    setLayout(null);
    int y = 20;

    bSyncAll = new JButton(Common.getStr("TrueIpParamsEditTab.bSyncAll"));
    bSyncAll.setBounds(10, y, 275, 25);
    bSyncAll.addActionListener(
        e -> {
          if (!Common.askConfirm(
              TrueIpParamEditTab.this, Common.getStr("TrueIpParamsEditTab.FullSyncConfirm"))) {
            return;
          }
          sendSyncAllTrueIpDevicesAsyncToServer();
        });
    add(bSyncAll);
  }

  // SYNC ALL DEVICES --------------------------------------------------------------------------

  private void sendSyncAllTrueIpDevicesAsyncToServer() {
    SqlConnection connection = null;

    // Full sync: reset the last event id of every TrueIp device and clear the stored cards,
    // then ask the server to sync all TrueIp devices in the background.
    try {
      connection = SqlPool.alloc();
      connection.update("UPDATE DEVICES SET LINKPARAM5=1, TRUEIP_LASTEVENT_ID=0 WHERE LINKTYPE='TRUEIP'");
      connection.update("DELETE FROM TRUEIP_CARDS");
    } catch (Exception xE) {
      Common.logException(xE);
      // A database failure is reported to the user, but the method goes on to the server request.
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    } finally {
      SqlPool.release(connection);
    }

    // The server request sits in its own try block, so it is sent even when the database step
    // failed.
    try {
      Message xMessage = new Message();
      // async request id for syncing all TrueIp devices
      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
      Server.get().sendAsync(xMessage);
    } catch (Exception xE) {
      // A failure to send is only logged; no dialog is shown.
      Common.logException(xE);
    }
  }

  @Override
  public boolean validateData() {
    return true;
  }

  @Override
  public void cfgToPanel() {}

  @Override
  public void panelToCfg() {}
}
