/*
 * Edits an ONVIF CCTV server in three stacked parts: connection details, frame-grabbing options,
 * and below them the video channel to grab from. The connection form feeds each new connection to
 * the channel editor. The grabbing form shows the channel editor only while photo or video
 * grabbing is on. cfgToPanel fills all three parts, validateData and panelToCfg require a channel
 * only when grabbing is on, and containsUnsavedChanges is true if any part changed.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class CCTVOnvifEditor extends CCTVServerParamsEditor {
  private final SwingPanelDataEditor<CCTVOnvifConnection> connectionEditor;
  private final SwingPanelDataEditor<CCTVFGData> fgEditor;
  /**
   * Unlike the other two parts, this one is built directly rather than generated, and it looks
   * channels up from the device.
   */
  private final CCTVOnvifChanelEditor chanelEditor;

  static public class CCTVOnvifConnection {
    @Locale("CCTVServerEditor.ipAddress")
    @ComponentEditor("IpV4TextField")
    public final String host;
    @Locale("CCTVServerEditor.port")
    @ComponentEditor("PortEditor")
    public final int port;
    @Locale("CCTVServerEditor.login")
    @ComponentEditor("TextField")
    public final String login;
    @Locale("CCTVServerEditor.passwd")
    @ComponentEditor("PasswordField")
    public final String password;

    public CCTVOnvifConnection(String host, int port, String login, String password) {
      this.host = host;
      this.port = port;
      this.login = login;
      this.password = password;
    }
  }

  public CCTVOnvifEditor(CCTVServer server) {
    super(server);
    setLayout(new GridBagLayout());
    add(connectionEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVOnvifConnection.class),
            new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Vertical weights of 0, 0.1 and 1 give most of the spare height to the channel row.
    add(fgEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVFGData.class),
            new GridBagConstraints(0, 1, 1, 1, 0, 0.1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(chanelEditor = new CCTVOnvifChanelEditor(), new GridBagConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

    connectionEditor.addNotifierListener(this::notifyChangeListeners);
    fgEditor.addNotifierListener(this::notifyChangeListeners);
    chanelEditor.addNotifierListener(this::notifyChangeListeners);

    // Hides the channel picker whenever neither grabbing option is selected.
    fgEditor.addEntityListener((e)-> chanelEditor.setVisible(e.grabPhoto || e.grabVideo));
    // Each new connection entity reaches the channel editor's call, which clears its list.
    connectionEditor.addEntityListener(chanelEditor);

    this.setSize(450, getPreferredSize().height);
  }

  @Override
  public boolean validateData() {
    try {
      CCTVFGData data = fgEditor.getData();
      // The call is made only for its exception, so an unselected channel fails validation when
      // grabbing is on.
      if (data.grabVideo || data.grabPhoto)
        chanelEditor.getData();
      return true;
    } catch (IncompleteEntityException e) {
      return false;
    }
  }

  @Override
  public void cfgToPanel() {
    CCTVServer server = this.server;
    if (this.server.getServerType() != CCTVServer.CCTVServerType.ONVIF) {
      server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.ONVIF);
    }
    connectionEditor.setData(new CCTVOnvifConnection(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()));

    // Where a value is unused, a fixed default is shown instead; for example, a server with photo
    // but no video shows its stored frame size, but 3 fps and 1 second before and after.
    fgEditor.setData(new CCTVFGData(server.isFgVideo(), server.isFgPhoto(), server.isFgSetGuestPhoto(),
            (server.isFgPhoto() || server.isFgVideo()) ? server.getFgMaxFrameWidth() : 640,
            (server.isFgPhoto() || server.isFgVideo()) ? server.getFgMaxFrameHeight() : 480,
            (server.isFgVideo()) ? server.getFgMaxFps() : 3,
            (server.isFgVideo()) ? server.getFgPreSeconds() : 1,
            (server.isFgVideo()) ? server.getFgPostSeconds() : 1
    ));

    // The stream URL and the channel's three params are shown together as one preselected channel.
    chanelEditor.setData(new OnvifChanel(server.getUrl(), server.getFgOnvifChannel().getParam1(), server.getFgOnvifChannel().getParam2(), server.getFgOnvifChannel().getParam3()));
  }

  @Override
  public void panelToCfg() {
    try {
      CCTVOnvifConnection connection = connectionEditor.getData();
      CCTVFGData cctvfgData = fgEditor.getData();
      boolean isConnectionVisible = cctvfgData.grabVideo || cctvfgData.grabPhoto;
      if (isConnectionVisible) {
        // The channel is read before any setter runs, so a missing channel aborts the whole save
        // and leaves the server unchanged.
        OnvifChanel onvifConnection = chanelEditor.getData();
        server.setUrl(onvifConnection.url);
        server.getFgOnvifChannel().setParam1(onvifConnection.token);
        server.getFgOnvifChannel().setParam2(onvifConnection.name);
        server.getFgOnvifChannel().setParam3(onvifConnection.type);
      }
      server.setIP(connection.host);
      server.setPort(connection.port);
      server.setLogin(connection.login);
      server.setPasswd(connection.password);
      server.setFgPhoto(cctvfgData.grabPhoto);
      server.setFgVideo(cctvfgData.grabVideo);
      // The guest-photo flag is written only when photos are grabbed; otherwise the stored value
      // is kept.
      if (cctvfgData.grabPhoto)
        server.setFgSetGuestPhoto(cctvfgData.setGuestPhoto);
      // While grabbing is off, the stored frame limits and timings are left untouched.
      if (cctvfgData.grabPhoto || cctvfgData.grabVideo)
        server.setFgMaxFrameWidth(cctvfgData.maxWidth);
      if (cctvfgData.grabPhoto || cctvfgData.grabVideo)
        server.setFgMaxFrameHeight(cctvfgData.maxHeight);
      if (cctvfgData.grabPhoto || cctvfgData.grabVideo)
        server.setFgMaxFps(cctvfgData.maxFps);
      if (cctvfgData.grabPhoto || cctvfgData.grabVideo)
        server.setFgPreSeconds(cctvfgData.preSeconds);
      if (cctvfgData.grabPhoto || cctvfgData.grabVideo)
        server.setFgPostSeconds(cctvfgData.postSeconds);
    } catch (IncompleteEntityException e) {
      e.showErrors();
    }
  }

  @Override
  public boolean containsUnsavedChanges() {
    return connectionEditor.isChanged() || fgEditor.isChanged() || chanelEditor.isChanged();
  }
}
