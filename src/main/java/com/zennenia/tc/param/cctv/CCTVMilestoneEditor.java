/*
 * Edits the connection settings of a Milestone CCTV server through a generated form. The form's
 * data is either an Enterprise or a Corporate variant, and each variant holds a host, port, login
 * and password. cfgToPanel fills the form from the server, falling back to the manager's default
 * Milestone server for the variant choice when the server has another type. panelToCfg writes the
 * form back onto the same server object, and containsUnsavedChanges reports the form's change
 * flag. Every form edit is forwarded to this editor's change listeners.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Milestone.MilestoneConnectionMaintainer;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class CCTVMilestoneEditor extends CCTVServerParamsEditor {
  /**
   * Generated from the CCTVMilestone annotations, this form holds the user's input until
   * panelToCfg copies it onto the server.
   */
  private final SwingPanelDataEditor<CCTVMilestone> editor;

  @Locale("MilestoneParamsPanel.ServerType")
  @ComponentEditor("ComboBoxWithGeneratedEditors CCTVMilestone")
  public static abstract class CCTVMilestone{
    @Locale("MilestoneServerType.Enterprise")
    public static class Enterprise extends CCTVMilestone{
      @Locale("CCTVServerEditor.ipAddress")
      @ComponentEditor("IpV4TextField")
      public final String host;
      @Locale("CCTVServerEditor.portHttp")
      @ComponentEditor("PortEditor")
      public final int port;
      @Locale("CCTVServerEditor.login")
      @ComponentEditor("TextField")
      public final String login;
      @Locale("CCTVServerEditor.passwd")
      @ComponentEditor("PasswordField")
      public final String password;

      public Enterprise(String host, int port, String login, String password) {
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
      }
    }

    @Locale("MilestoneServerType.Corporate")
    public static class Corporate extends CCTVMilestone{
      @Locale("CCTVServerEditor.ipAddress")
      @ComponentEditor("IpV4TextField")
      public final String host;
      @Locale("CCTVServerEditor.portHttp")
      @ComponentEditor("PortEditor")
      public final int port;
      @Locale("CCTVServerEditor.login")
      @ComponentEditor("TextField")
      public final String login;
      @Locale("CCTVServerEditor.passwd")
      @ComponentEditor("PasswordField")
      public final String password;

      public Corporate(String host, int port, String login, String password) {
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
      }
    }
  }

  public CCTVMilestoneEditor(CCTVServer server) {
    super(server);
    setLayout(new GridBagLayout());

    editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVMilestone.class);
    add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    editor.addNotifierListener(this::notifyChangeListeners);
    // The width is fixed at 365, while the height follows the laid-out form.
    this.setSize(365, getPreferredSize().height);
  }

  @Override
  public void panelToCfg() {
    try {
      // getData runs before any setter, so an incomplete form leaves the server untouched and only
      // shows its errors.
      CCTVMilestone data = editor.getData();
      if (data instanceof CCTVMilestone.Enterprise enterprise) {
        server.setIP(enterprise.host);
        server.setPort(enterprise.port);
        // The variant is stored as text in param1, which is the field cfgToPanel later passes to
        // valueOf.
        server.setParam1(MilestoneConnectionMaintainer.MilestoneServerType.Enterprise.toString());
        server.setLogin(enterprise.login);
        server.setPasswd(enterprise.password);
      } else {
        // Any data that is not Enterprise reaches this cast.
        CCTVMilestone.Corporate corporate = (CCTVMilestone.Corporate) data;
        server.setIP(corporate.host);
        server.setPort(corporate.port);
        server.setParam1(MilestoneConnectionMaintainer.MilestoneServerType.Corporate.toString());
        server.setLogin(corporate.login);
        server.setPasswd(corporate.password);
      }
    } catch (IncompleteEntityException e) {
      e.showErrors();
    }
  }

  @Override
  public void cfgToPanel() {
    // Only param1 is read from this possibly substituted server; host, port, login and password
    // still come from this.server.
    CCTVServer server = this.server;
    if (this.server.getServerType()!= CCTVServer.CCTVServerType.MILESTONE){
      server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.MILESTONE);
    }

    // The other server type is filled with its default port first, then the current type is set
    if (MilestoneConnectionMaintainer.MilestoneServerType.valueOf(server.getParam1()) == MilestoneConnectionMaintainer.MilestoneServerType.Enterprise)
    {
      // For example, with param1 "Enterprise" and port 8080, Corporate is first set with 7563 and
      // Enterprise then with 8080, so the form ends on Enterprise. valueOf throws
      // IllegalArgumentException when param1 names no constant.
      editor.setData(new CCTVMilestone.Corporate(this.server.getIP(), 7563, this.server.getLogin(), this.server.getPasswd()));
      editor.setData(new CCTVMilestone.Enterprise(this.server.getIP(), this.server.getPort(), this.server.getLogin(), this.server.getPasswd()));
    }
    else {
      // For example, Corporate with port 554 first sets Enterprise to 80 and then Corporate to
      // 554.
      editor.setData(new CCTVMilestone.Enterprise(this.server.getIP(), 80, this.server.getLogin(), this.server.getPasswd()));
      editor.setData(new CCTVMilestone.Corporate(this.server.getIP(), this.server.getPort(), this.server.getLogin(), this.server.getPasswd()));
    }
  }

  @Override
  public boolean containsUnsavedChanges() {
    // Returns true once the generated form reports an edit; no other state is tracked.
    return editor.isChanged();
  }
}
