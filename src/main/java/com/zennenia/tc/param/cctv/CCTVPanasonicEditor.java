/*
 * Edits a Panasonic recorder server's model, host, port, login and password through a form
 * generated from CCTVPanasonic. The model is kept in param1 as its ordinal, and panelToCfg also
 * writes a per-model number to param2. cfgToPanel reads from the edited server or, when that
 * server's type differs, from the manager's default Panasonic server.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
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

public class CCTVPanasonicEditor extends CCTVServerParamsEditor {
  /**
   * The order of these constants matters, because the ordinal is saved in param1 and used as an
   * index by cfgToPanel; reordering them changes how saved servers load.
   */
  public enum RecordModel {
    NV200,
    NV300,
    ND400
  }

  private final SwingPanelDataEditor<CCTVPanasonic> editor;

  static public class CCTVPanasonic {
    @Locale("CCTVServerEditor.PanasonicRecorederModel")
    public final RecordModel model;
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

    public CCTVPanasonic(RecordModel model, String host, int port, String login, String password) {
      this.model = model;
      this.host = host;
      this.port = port;
      this.login = login;
      this.password = password;
    }
  }


  public CCTVPanasonicEditor(CCTVServer server)
  {
    super(server);
    setLayout(new GridBagLayout());

    editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVPanasonic.class);
    add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    editor.addNotifierListener(this::notifyChangeListeners);
    this.setSize(365, getPreferredSize().height);
  }

  @Override
  public void cfgToPanel() {
    CCTVServer server;
    if (this.server.getServerType()== CCTVServer.CCTVServerType.PANASONIC){
      server = this.server;
    } else
      server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.PANASONIC);
    // The model stays 0 when param1 is not a number, so the form then shows NV200 and the parse
    // error is logged.
    int model = 0;
    try {
      // The model is parsed from the same server as the other fields.
      model = Integer.parseInt(server.getParam1());
    } catch (NumberFormatException e){
      Common.logException(e);
    }
    // For example, a param1 of "1" selects values()[1], which is NV300.
    editor.setData(new CCTVPanasonic(RecordModel.values()[model], server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()));
  }

  @Override
  public void panelToCfg() {
    try {
      CCTVPanasonic data = editor.getData();
      server.setIP(data.host);
      server.setPort(data.port);
      server.setLogin(data.login);
      server.setPasswd(data.password);
      // For example, ND400 has ordinal 2 and is stored as "2" in param1 and "64" in param2.
      server.setParam1(String.valueOf(data.model.ordinal()));
      // Each of the three constants has a case, so param2 is rewritten on every successful save.
      switch (data.model.ordinal()){
        case 0 -> server.setParam2(String.valueOf(16));
        case 1 -> server.setParam2(String.valueOf(32));
        case 2 -> server.setParam2(String.valueOf(64));
      }
    } catch (IncompleteEntityException e) {
      e.showErrors();
    }
  }

  @Override
  public boolean containsUnsavedChanges() {
    return editor.isChanged();
  }
}
