/*
 * Edits the host and port of a NomerOk CCTV server through a form generated from the annotated
 * CCTVNomerOk fields. cfgToPanel loads the server's values into the form, panelToCfg writes them
 * back, and each form edit is forwarded to this editor's change listeners.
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

public class CCTVNomerOkEditor extends CCTVServerParamsEditor {
  private final SwingPanelDataEditor<CCTVNomerOk> editor;

  /**
   * Immutable snapshot of the form, whose annotations pick the label key and input widget for each
   * field.
   */
  static public class CCTVNomerOk {
    @Locale("CCTVServerEditor.ipAddress")
    @ComponentEditor("IpV4TextField")
    public final String host;
    @Locale("CCTVServerEditor.port")
    @ComponentEditor("PortEditor")
    public final int port;

    public CCTVNomerOk(String host, int port) {
      this.host = host;
      this.port = port;
    }
  }


  public CCTVNomerOkEditor(CCTVServer server)
  {
    super(server);
    setLayout(new GridBagLayout());

    editor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVNomerOk.class);
    add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    editor.addNotifierListener(this::notifyChangeListeners);
    this.setSize(365, getPreferredSize().height);
  }

  @Override
  public void cfgToPanel() {
    CCTVServer server = this.server;
    // When the server has another type, the form starts from the manager's default NomerOk server,
    // so switching a server to this type shows default values rather than the other type's
    // settings.
    if (this.server.getServerType()!= CCTVServer.CCTVServerType.NOMEROK){
      server = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.NOMEROK);
    }
    editor.setData(new CCTVNomerOk(server.getIP(), server.getPort()));
  }

  @Override
  public void panelToCfg() {
    try {
      // getData throws before any setter runs, so an incomplete entry leaves the server unchanged
      // and only shows its errors.
      CCTVNomerOk data = editor.getData();
      server.setIP(data.host);
      server.setPort(data.port);
    } catch (IncompleteEntityException e) {
      e.showErrors();
    }
  }

  @Override
  public boolean containsUnsavedChanges() {
    return editor.isChanged();
  }
}
