/*
 * Tab for editing one CCTV server. A top panel holds the name field and the type combo, and below
 * it sits a type-specific params editor from CCTVServerParamsEditor.buildEditor. setServer refills
 * the type list and builds the params editor for the server's stored type. Picking another type
 * rebuilds the params editor around the same server object. Edits in the name field, the type
 * combo or the params editor all notify this tab's change listeners. Validation, loading, saving,
 * discard and apply go to the params editor, and each of these methods returns early while there
 * is none, meaning no server or a type without an editor.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

public class CCTVServerEditor extends ParamEditTab {
    private final JPanel topPanel;
    private CCTVServerParamsEditor serverParamsEditor;
    private CCTVServer currentServer;
    private final ChangeListener serverParamsListener;

    private final JTextField serverName;
    private final AbstractTextFieldValidator serverNameValidator;
    private final FilterableComboBox serverType;
    private final ActionListener serverTypeChangeListener;

    public CCTVServerEditor() {
        super();
        setLayout(new GridBagLayout());
        topPanel = new JPanel(new GridBagLayout());
        topPanel.setVisible(false);

        // An empty name is rejected. The server's own current name is accepted, so saving an
        // unchanged name does not clash with itself. For example, while editing "Cam1" the text
        // "Cam1" passes even though the manager contains it. Any other name must not already exist
        // in CCTVServersManager.
        serverNameValidator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String text) {
                if (text.isEmpty()){
                    return false;
                }
                if (currentServer != null && text.equals(currentServer.getName())) {
                    return true;
                }

                return !CCTVServersManager.get().containsName(text);
            }
        };

        // Kept in a field so that the same listener is attached to every params editor built
        // later.
        serverParamsListener = e -> notifyChangeListeners();

        topPanel.add(new JLabel(Common.getStr("CCTVAddServerDialog.ServerName")), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        serverName = new RestrictedField(200);
        serverNameValidator.bindTo(serverName);
        // Any edit to the name text counts as a change.
        serverName.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyChangeListeners()));
        topPanel.add(serverName, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        topPanel.add(new JLabel(Common.getStr("CCTVAddServerDialog.ServerType")), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        serverType = new FilterableComboBox();
        // Stored so it can be detached around programmatic combo updates in setServer and
        // cfgToPanel.
        serverTypeChangeListener = e -> onServerTypeChanged();
        serverType.addActionListener(serverTypeChangeListener);
        topPanel.add(serverType, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        this.serverParamsEditor = null;
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    }

    public void setServer(CCTVServer server) {
        currentServer = server;
        // A null server hides the top panel and drops the params editor, which leaves the other
        // methods in their early-return state.
        if (currentServer == null) {
            topPanel.setVisible(false);
            if (serverParamsEditor != null) {
                remove(serverParamsEditor);
            }
            serverParamsEditor = null;
            return;
        }
        topPanel.setVisible(true);
        // Detached while refilling, so that selection changes caused by removeAllItems and addItem
        // do not run onServerTypeChanged and rebuild the editor mid-fill.
        serverType.removeActionListener(serverTypeChangeListener);
        serverType.removeAllItems();

        // Types are sorted by display text. A type is listed only if the manager allows adding a
        // server of it, or if it is this server's current type. That keeps the stored type
        // selectable even when no more servers of it may be added.
        Arrays.stream(CCTVServer.CCTVServerType.values())
                .sorted(Comparator.comparing(Object::toString))
                .forEach(v -> {
                    if (CCTVServersManager.get().canAddServer(v) || (currentServer.getServerType() == v)) {
                        serverType.addItem(v);
                    }
                });

        serverType.addActionListener(serverTypeChangeListener);
        if (serverParamsEditor != null) {
            remove(serverParamsEditor);
        }
        // The editor is built for the server's stored type, not the combo selection. Unlike
        // onServerTypeChanged, it is not loaded here; its fields are filled when cfgToPanel is
        // called on this tab.
        serverParamsEditor = CCTVServerParamsEditor.buildEditor(server, server.getServerType());
        if (serverParamsEditor != null) {
            serverParamsEditor.addChangeListener(serverParamsListener);
            add(serverParamsEditor, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        }
        updateUI();
    }

    public CCTVServer getServer() {
        return currentServer;
    }

    /**
     * Rebuilds the params editor for the newly selected type and loads it at once. buildEditor
     * returns null for a null server, NOT_SELECTED, or an empty combo whose selection is null, and
     * then no editor is shown. A type switch counts as an edit, so listeners are notified.
     */
    public void onServerTypeChanged() {
        if (serverParamsEditor != null) {
            remove(serverParamsEditor);
        }
        serverParamsEditor = CCTVServerParamsEditor.buildEditor(currentServer, (CCTVServer.CCTVServerType) serverType.getSelectedItem());
        if (serverParamsEditor != null) {
            serverParamsEditor.cfgToPanel();
            serverParamsEditor.addChangeListener(serverParamsListener);
            add(serverParamsEditor, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        }
        updateUI();
        notifyChangeListeners();
    }

    @Override
    public boolean validateData() {
        if (serverParamsEditor == null) {
            return true;
        }
        // The name is checked before the type-specific fields, so a bad name fails validation
        // without consulting the params editor.
        if (!serverNameValidator.validate()) {
            return false;
        }
        return serverParamsEditor.validateData();
    }

    @Override
    public void cfgToPanel() {
        if (serverParamsEditor == null) {
            return;
        }
        // Detached so that setting the stored type does not trigger onServerTypeChanged, which
        // would rebuild the params editor and report a change.
        serverType.removeActionListener(serverTypeChangeListener);
        serverType.setSelectedItem(currentServer.getServerType());
        serverType.addActionListener(serverTypeChangeListener);
        serverName.setText(currentServer.getName());
        serverParamsEditor.cfgToPanel();
    }

    @Override
    public void panelToCfg() {
        if (serverParamsEditor == null) {
            return;
        }
        // Type and name are written into the server object first, then the params editor writes
        // its own fields into the same object.
        currentServer.setServerType((CCTVServer.CCTVServerType) serverType.getSelectedItem());
        currentServer.setName(serverName.getText());
        serverParamsEditor.panelToCfg();
    }

    @Override
    public boolean containsUnsavedChanges() {
        // These three methods return early when there is no params editor.
        if (serverParamsEditor == null) {
            return false;
        }
        return serverParamsEditor.containsUnsavedChanges();
    }

    @Override
    public void discardChanges() {
        // Only the params editor's changes are discarded; the name field and type combo keep their
        // text until cfgToPanel reloads them.
        if (serverParamsEditor == null) {
            return;
        }
        serverParamsEditor.discardChanges();
    }

    @Override
    public void applyChanges() {
        if (serverParamsEditor == null) {
            return;
        }
        serverParamsEditor.applyChanges();
    }
}
