/*
 * Panel for editing an IP camera preset: a model picked from the IPCAMMODELS table, host, port, a
 * channel picked from that model's rows in IPCAMMODELS_CHANNELS, login and password. A label
 * previews the stream URL, built by putting the entered values into the channel's URL template.
 * Choosing a model reloads the channel list. Host and port edits go through the overridden
 * notifyNotifierListeners, which refreshes the URL before notifying. getData builds a new
 * PresetCamera from whatever is selected and typed at that moment.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.cctv.CCTVIpCameraEditor;
import com.zennenia.tc.param.cctv.ipcameras.Channel;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SwingPanelIpCameraPresetEditor extends SwingPanelDataEditor<CCTVIpCameraEditor.PresetCamera> {
    private final FilterableComboBox modelSelector = new FilterableComboBox();
    private final IpV4TextField hostEditor = new IpV4TextField();
    private final NumberTextField portEditor = NumberTextField.getPortTextField();
    private final FilterableComboBox chanelSelector = new FilterableComboBox();
    
    private final SwingPanelTextField loginEditor = new SwingPanelTextField();
    private final SwingPanelPasswordField passwordEditor = new SwingPanelPasswordField();
    /**
     * Read-only preview of the channel URL template with its placeholders filled in; it is never
     * read back by getData.
     */
    private final JLabel urlLabel = new JLabel();

    public SwingPanelIpCameraPresetEditor() {
        this.setLayout(new GridBagLayout());

        this.add(new JLabel(Common.getStr("IpCamera.Params.Editor.Model")),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(modelSelector, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.add(new JLabel(Common.getStr("CCTVServerEditor.ipAddress")),
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        this.add(hostEditor, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        this.add(new JLabel(Common.getStr("CCTVServerEditor.port")),
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        this.add(portEditor, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        this.add(new JLabel(Common.getStr("IpCamera.Params.Editor.Channel")),
                new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        this.add(chanelSelector, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        this.add(new JLabel(Common.getStr("CCTVServerEditor.login")),
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        this.add(loginEditor, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        this.add(new JLabel(Common.getStr("CCTVServerEditor.passwd")),
                new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        this.add(passwordEditor, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        
        this.add(new JLabel(Common.getStr("IpCamera.Params.Editor.Url")),
                new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        this.add(urlLabel, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        
        // Host and port edits notify listeners, and the override below refreshes the URL preview
        // first.
        hostEditor.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
            notifyNotifierListeners();
        }));
        portEditor.addEntityListener(e -> {
           notifyNotifierListeners();
        });
        
        // Each model selection event queries the database again and rebuilds the channel list for
        // the newly selected model.
        modelSelector.addItemListener(e -> {
            updateChannelsFromDb();
         });

        // Models must load before channels, because updateChannelsFromDb does nothing while no
        // model is selected.
        updateModelsFromDb();
        updateChannelsFromDb();
        fillListeners();
    }
    
    /**
     * Appends one IpCameraModel per row without clearing the selector first, so it is meant to run
     * once, from the constructor.
     */
    private void updateModelsFromDb() {
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            String query = "SELECT * FROM IPCAMMODELS";
            ResultSet modelsResult = sqlConnection.query(query);
            while (modelsResult.next()) {
                int id = modelsResult.getInt("ID");
                String name = Common.bytesToStr(modelsResult.getBytes("NAME"));
                modelSelector.addItem(new CCTVIpCameraEditor.IpCameraModel(id, name));
            }
        } catch (SQLException ex) {
            // A failed load is logged, then reported through fatalError, owned by the enclosing
            // TCDialog if there is one.
            Common.logException(ex);
            Common.fatalError(SwingUtilities.getAncestorOfClass(TCDialog.class, this), 
                    Common.getStr("IpCamera.Presets.LoadError"));
        } finally {
            // The pooled connection goes back to the pool on success and on SQLException alike.
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * The selector is cleared only after the query has returned, so a query that throws leaves the
     * previous channel list in place.
     */
    private void updateChannelsFromDb() {
        if(modelSelector.getSelectedItem() == null) {
            return;
        }
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            String query = "SELECT * FROM IPCAMMODELS_CHANNELS WHERE IPCAMMODEL_ID = " 
                    + ((CCTVIpCameraEditor.IpCameraModel)modelSelector.getSelectedItem()).id;
            ResultSet channelsResult = sqlConnection.query(query);
            chanelSelector.removeAllItems();
            while (channelsResult.next()) {
                int modelId = channelsResult.getInt("IPCAMMODEL_ID");
                String url = Common.bytesToStr(channelsResult.getBytes("URL"));
                String description = Common.bytesToStr(channelsResult.getBytes("DESCRIPTION"));
                // Rows with an empty URL or description are skipped, so they never appear as
                // choices.
                if(!url.isEmpty() && !description.isEmpty()) {
                    chanelSelector.addItem(new Channel(modelId, description, url));
                }
            }
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.fatalError(SwingUtilities.getAncestorOfClass(TCDialog.class, this), 
                                              Common.getStr("IpCamera.Presets.LoadError"));
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * The model is set before the channel because the model's item listener reloads the channel
     * list; the channel is then selected from the reloaded list.
     */
    @Override
    protected void setDataImplementation(CCTVIpCameraEditor.PresetCamera data) {
        modelSelector.setSelectedItem(data.ipCameraModel);
        hostEditor.setText(data.host);
        portEditor.setValue(data.port);
        chanelSelector.setSelectedItem(data.channel);
        loginEditor.setData(data.login);
        passwordEditor.setData(data.password);
    }
    
    /**
     * The URL is updated before listeners run, so anything reading the panel during notification
     * sees the current preview.
     */
    @Override
    public void notifyNotifierListeners() {
        updateUrl();
        super.notifyNotifierListeners();
    }
    
    private void updateUrl() {
        Channel channel = (Channel)chanelSelector.getSelectedItem();
        if(channel == null) {
            urlLabel.setText("");
            return;
        }
        
        String url = channel.getUrl();
        url = url.replace("$HOST", hostEditor.getText());
        url = url.replace("$LOGIN", loginEditor.getData());
        url = url.replace("$PASSWORD", passwordEditor.getData());
        // The port is taken from the field's text, not its numeric value.
        url = url.replace("$PORT", portEditor.getText());

        urlLabel.setText(url);
    }

    @Override
    public CCTVIpCameraEditor.PresetCamera getData() {
        return new CCTVIpCameraEditor.PresetCamera(
                (CCTVIpCameraEditor.IpCameraModel) modelSelector.getSelectedItem(),
                hostEditor.getText(), portEditor.getValue(),
                (Channel) chanelSelector.getSelectedItem(),
                loginEditor.getData(), passwordEditor.getData());
    }
    
}
