/*
 * Edits the host, port, login and password of an Ntech CCTV server through a form generated from
 * CCTVNtech's annotated fields. cfgToPanel fills the form, using the manager's default Ntech
 * server when the edited server has another type. panelToCfg copies the four values back onto the
 * server, and containsUnsavedChanges reflects the form's change flag.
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

public class CCTVNtechEditor extends CCTVServerParamsEditor {
  private final SwingPanelDataEditor<CCTVNtech> editor;

  static public class CCTVNtech {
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

    public CCTVNtech(String host, int port, String login, String password) {
      this.host = host;
      this.port = port;
      this.login = login;
      this.password = password;
    }
  }


  public CCTVNtechEditor(CCTVServer server)
  {
    super(server);
    setLayout(new GridBagLayout());

    editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVNtech.class);
    add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Each form edit is passed on to this editor's own change listeners.
    editor.addNotifierListener(this::notifyChangeListeners);
    // The width is fixed at 365, while the height comes from the laid-out form.
    this.setSize(365, getPreferredSize().height);
  }

  @Override
  public void cfgToPanel() {
    CCTVServer server = this.server;
    if (this.server.getServerType()!= CCTVServer.CCTVServerType.NTECH){
      server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.NTECH);
    }
    // All four values come from the same source server, so a type change shows a complete default
    // set.
    editor.setData(new CCTVNtech(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()));
  }

  @Override
  public void panelToCfg() {
    try {
      // If the form is incomplete, getData throws here and none of the four setters run.
      CCTVNtech data = editor.getData();
      server.setIP(data.host);
      server.setPort(data.port);
      server.setLogin(data.login);
      server.setPasswd(data.password);
    } catch (IncompleteEntityException e) {
      e.showErrors();
    }
  }

  @Override
  public boolean containsUnsavedChanges() {
    return editor.isChanged();
  }
}
