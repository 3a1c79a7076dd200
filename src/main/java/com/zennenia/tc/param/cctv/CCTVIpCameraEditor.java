/*
 * Edits one IP camera, either as a free URL or as a preset built from a camera model and one of
 * its stream channels, together with the frame grabbing options. The constructor loads every row
 * of IPCAMMODELS and IPCAMMODELS_CHANNELS into two lists. The combo box gets the localized "Other"
 * label and, when models exist, the "Own" label. The selected label decides which camera form is
 * shown, validated and saved. cfgToPanel fills the forms from the server or from the default IP
 * camera server. panelToCfg writes them back, storing the model name in param1 and the channel
 * description in param2.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.cctv.ipcameras.Channel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CCTVIpCameraEditor extends CCTVServerParamsEditor {

    /**
     * Every model row loaded by fillTypes; cfgToPanel looks a model up here by name and takes the
     * first entry when no name matches.
     */
    private final List<IpCameraModel> cameraModels = new ArrayList<>();
    /**
     * Channels of all models in one list, each tagged with its model id; cfgToPanel picks one by
     * model id and description.
     */
    private final List<Channel> modelChannels = new ArrayList<>();

    /**
     * Value of the free-URL form, used while the "Other" label is selected.
     */
    public static class UserCamera {
        @Locale(value = "IpCamera.Params.Editor.Url", help = "IpCamera.Params.Editor.Url.Help")
        @ComponentEditor("UrlField")
        public final String url;

        public UserCamera(String url) {
            this.url = url;
        }
    }

    /**
     * Value of the preset form; the class annotation names the custom editor that displays it.
     */
    @ComponentEditor("SwingPanelIpCameraPresetEditor")
    public static class PresetCamera {
        public final IpCameraModel ipCameraModel;
        public final String host;
        public final int port;
        public final Channel channel;
        public final String login;
        public final String password;

        public PresetCamera(IpCameraModel ipCameraModel, String host, int port, Channel channel, String login,
                String password) {
            this.ipCameraModel = ipCameraModel;
            this.host = host;
            this.port = port;
            this.channel = channel;
            this.login = login;
            this.password = password;
        }

        public String getUrl() {
            if (channel == null) {
                return "";
            }

            String url = channel.getUrl();
            url = url.replace("$HOST", host);
            url = url.replace("$LOGIN", login);
            url = url.replace("$PASSWORD", password);
            url = url.replace("$PORT", String.valueOf(port));

            return url;
        }
    }

    public static class IpCameraModel {
        public final int id;
        public final String name;

        public IpCameraModel(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns the name so that anything rendering a model as text shows it.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holds plain localized String labels, not models; every mode check compares the selection
     * with the "Other" label.
     */
    private final FilterableComboBox cameraTypeCombo;
    private final SwingPanelDataEditor<UserCamera> userCameraEditor;
    private final SwingPanelDataEditor<PresetCamera> presetCameraEditor;
    /**
     * Frame grabbing options, shown below whichever camera form is visible.
     */
    private final SwingPanelDataEditor<CCTVFGData> cctvfgEditor;

    public CCTVIpCameraEditor(CCTVServer server) {
        super(server);

        cameraTypeCombo = new FilterableComboBox();
        setLayout(new GridBagLayout());

        userCameraEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(UserCamera.class);
        presetCameraEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(PresetCamera.class);
        cctvfgEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(CCTVFGData.class);

        add(new JLabel(Common.getStr("CCTVServerEditor.IpCameraType")), new GridBagConstraints(
                0, 0, 1, 1, .15, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0
        ));
        add(cameraTypeCombo, new GridBagConstraints(
                1, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0
        ));

        add(userCameraEditor, new GridBagConstraints(
                0, 1, 2, 1, 1, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0
        ));
        add(presetCameraEditor, new GridBagConstraints(
                0, 2, 2, 1, 1, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0
        ));
        add(cctvfgEditor, new GridBagConstraints(
                0, 3, 2, 1, 1.0, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0
        ));

        // The combo is filled before the item listeners are attached, so adding the first labels
        // fires no change notification or visibility switch during construction.
        fillTypes();
        cameraTypeCombo.addItemListener(e -> notifyChangeListeners());
        // Each selection change toggles which camera form is visible.
        cameraTypeCombo.addItemListener(e -> modelChanged());

        userCameraEditor.addNotifierListener(this::notifyChangeListeners);
        presetCameraEditor.addNotifierListener(this::notifyChangeListeners);
        cctvfgEditor.addNotifierListener(this::notifyChangeListeners);

        setSize(450, getPreferredSize().height);
    }

    private void fillTypes() {
        // The "Other" label goes in first and stays even if the queries below fail.
        cameraTypeCombo.addItem(Common.getStr("IpCamera.Models.Other"));
        // One pooled connection serves both queries and is returned to the pool in the finally
        // block on success and on failure.
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            try (ResultSet resultSet = sqlConnection.query("SELECT * FROM IPCAMMODELS")) {
                while (resultSet.next()) {
                    cameraModels.add(new IpCameraModel(resultSet.getInt("ID"), resultSet.getString("NAME")));
                }
                try (ResultSet channelsResultSet = sqlConnection.query("SELECT * FROM IPCAMMODELS_CHANNELS")) {
                    while (channelsResultSet.next()) {
                        modelChannels.add(new Channel(channelsResultSet.getInt("IPCAMMODEL_ID"),
                                                      channelsResultSet.getString("DESCRIPTION"),
                                                      channelsResultSet.getString("URL")
                                          )
                        );
                    }
                }
                // The "Own" label is offered only when at least one model was loaded, because
                // preset mode picks from the loaded models.
                if (!cameraModels.isEmpty()) {
                    cameraTypeCombo.addItem(Common.getStr("IpCamera.Models.Own"));
                }
            }
        } catch (SQLException ex) {
            Common.logException(ex);
            // A load failure is logged and then reported as fatal, with the enclosing TCDialog as
            // the parent.
            Common.fatalError(SwingUtilities.getAncestorOfClass(TCDialog.class, this),
                              Common.getStr("IpCamera.Presets.LoadError")
            );
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    @Override
    public boolean validateData() {
        try {
            String cameraType = (String)cameraTypeCombo.getSelectedItem();
            if (cameraType != null && cameraType.equals(Common.getStr("IpCamera.Models.Other"))) {
                userCameraEditor.getData();
            } else {
                presetCameraEditor.getData();
            }
            return true;
        } catch (IncompleteEntityException e) {
            return false;
        }
    }

    @Override
    public void cfgToPanel() {
        CCTVServer settings = server;

        // For an entry of another type, the forms are prefilled from the default IP camera server.
        if (server.getServerType() != CCTVServer.CCTVServerType.IPCAMERA) {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.IPCAMERA);
        }

        String modelName = settings.getParam1();
        // "$OTHER", an empty model name or an empty model table means a free URL. Any other name
        // selects the preset mode, and an unknown name falls back to the first loaded model.
        if (!"$OTHER".equals(modelName) && !"".equals(modelName) && !cameraModels.isEmpty()) {
            cameraTypeCombo.setSelectedItem(Common.getStr("IpCamera.Models.Own"));

            IpCameraModel model = cameraModels.stream()
                    .filter(e -> e.name.equals(modelName))
                    .findFirst()
                    .orElse(cameraModels.get(0));
            // The stored channel description must match a channel of the chosen model; otherwise
            // the preset starts with no channel.
            String chanelName = settings.getParam2();
            Channel channel = modelChannels.stream()
                    .filter(e -> e.getModelId() == model.id && e.getInfo().equals(chanelName))
                    .findFirst()
                    .orElse(null);
            presetCameraEditor.setData(new PresetCamera(
                    model, settings.getIP(), settings.getPort(), channel, settings.getLogin(), settings.getPasswd()
            ));
        } else {
            // This selects the localized "Other" label.
            cameraTypeCombo.setSelectedItem(Common.getStr("IpCamera.Models.Other"));
            // The URL is read from the edited server itself, not from settings.
            userCameraEditor.setData(new UserCamera(server.getUrl()));
        }
        // When grabbing is off, the stored limits are not shown and defaults take their place. The
        // frame is 640 by 480 when neither photo nor video is on. Without video the form shows 3
        // fps and 1 second before and after.
        cctvfgEditor.setData(new CCTVFGData(
                settings.isFgVideo(),
                settings.isFgPhoto(),
                settings.isFgSetGuestPhoto(),
                settings.isFgPhoto() || settings.isFgVideo() ? settings.getFgMaxFrameWidth(): 640,
                settings.isFgPhoto() || settings.isFgVideo() ? settings.getFgMaxFrameHeight(): 480,
                settings.isFgVideo() ? settings.getFgMaxFps() : 3,
                settings.isFgVideo() ? settings.getFgPreSeconds(): 1,
                settings.isFgVideo() ? settings.getFgPostSeconds(): 1
        ));
        // Syncs the form visibility with the selection set above without relying on the item
        // listener.
        modelChanged();
    }

    @Override
    public void panelToCfg() {
        try {
            String cameraType = (String)cameraTypeCombo.getSelectedItem();
            if (cameraType != null && cameraType.equals(Common.getStr("IpCamera.Models.Other"))) {
                // Free-URL mode clears the IP and stores the "$OTHER" marker that cfgToPanel
                // recognizes; the login, password, port and param2 keep their old values.
                server.setIP("");
                server.setParam1("$OTHER");
                server.setUrl(userCameraEditor.getData().url);
            } else {
                PresetCamera presetCamera = presetCameraEditor.getData();
                server.setIP(presetCamera.host);
                server.setParam1(presetCamera.ipCameraModel.name);
                // Without a chosen channel, param2 keeps its previous description.
                if (presetCamera.channel != null) {
                    server.setParam2(presetCamera.channel.getInfo());
                }
                // The saved URL is the template expanded by getUrl, so it is empty when no channel
                // is chosen.
                server.setUrl(presetCamera.getUrl());
                server.setLogin(presetCamera.login);
                server.setPasswd(presetCamera.password);
                server.setPort(presetCamera.port);
            }
            // If the frame grabbing form is incomplete, the camera fields above are already
            // written when its errors are shown.
            CCTVFGData cctvfgData = cctvfgEditor.getData();
            server.setFgPhoto(cctvfgData.grabPhoto);
            server.setFgVideo(cctvfgData.grabVideo);

            // The guest photo flag is updated only while photo grabbing is on, and the limits
            // below only while photo or video grabbing is on. Otherwise the server keeps its
            // previous values, which cfgToPanel replaces with defaults on display.
            if (cctvfgData.grabPhoto) {
                server.setFgSetGuestPhoto(cctvfgData.setGuestPhoto);
            }

            if (cctvfgData.grabPhoto || cctvfgData.grabVideo) {
                server.setFgMaxFrameWidth(cctvfgData.maxWidth);
            }

            if (cctvfgData.grabPhoto || cctvfgData.grabVideo) {
                server.setFgMaxFrameHeight(cctvfgData.maxHeight);
            }

            if (cctvfgData.grabPhoto || cctvfgData.grabVideo) {
                server.setFgMaxFps(cctvfgData.maxFps);
            }

            if (cctvfgData.grabPhoto || cctvfgData.grabVideo) {
                server.setFgPreSeconds(cctvfgData.preSeconds);
            }

            if (cctvfgData.grabPhoto || cctvfgData.grabVideo) {
                server.setFgPostSeconds(cctvfgData.postSeconds);
            }
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    private void modelChanged() {
        Object selectedItem = cameraTypeCombo.getSelectedItem();
        // Any selection other than the "Other" label, including null, shows the preset form.
        if (selectedItem instanceof String && Common.getStr("IpCamera.Models.Other").equals(selectedItem)) {
            userCameraEditor.setVisible(true);
            presetCameraEditor.setVisible(false);
        } else {
            userCameraEditor.setVisible(false);
            presetCameraEditor.setVisible(true);
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        // True if any of the three forms was edited; a change of the combo selection alone is not
        // counted here.
        return userCameraEditor.isChanged() || cctvfgEditor.isChanged() || presetCameraEditor.isChanged();
    }
}
