/*
 * Shows the indication profiles in a single-selection list with a toolbar to add, remove, copy,
 * export and import them. The list's selection listener keeps mSelectedIndex as the last accepted
 * selection and routes each change through the optional ListPanelCallback, which may veto it
 * before onSelectionChanged is fired. Add and copy go through ProfilesListModel. Export writes the
 * selected profile as the zip bytes produced by ConfigurationBuilder.createZip. Import reads such
 * an archive back, storing its sounds before creating the profile from its configuration.json.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.param.ind.ConfigurationBuilder;
import com.zennenia.tc.param.ind.models.ProfilesListModel;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;
import com.zennenia.tc.tools.KeepPathFileChooser;
import org.json.JSONException;
import org.json.JSONObject;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProfilesListPanel extends JPanel {
    private final JList<IndicationProfile> mProfilesList;
    private final ProfilesListModel mProfilesListModel = new ProfilesListModel();
    private final ToolButton addButton, mRemoveButton, mCopyButton, exportButton, importButton;
    /**
     * Last selection accepted through the callback, or -1. It can lag behind the JList selection
     * while a change is being confirmed, and it is what getSelectedIndex and getSelectedItem
     * report.
     */
    private int mSelectedIndex;
    /**
     * Optional; while it is null, every selection change, add and copy proceeds without
     * confirmation.
     */
    private ListPanelCallback mCallback;

    ProfilesListPanel() {
        super(new BorderLayout());

        mProfilesList = new JList<>();
        mProfilesList.setModel(mProfilesListModel);
        mProfilesList.setCellRenderer(new ProfileCellRenderer());
        mProfilesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mProfilesList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while the user is still adjusting the selection, so
                // the callback sees only the final one.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                IndicationProfile selectedProfile = mProfilesList.getSelectedValue();
                // Button states are refreshed before the early return below, so they follow the
                // list even when the index has not changed. A read-only profile cannot be removed.
                mRemoveButton.setEnabled(selectedProfile != null && !selectedProfile.isIsReadOnly());
                mCopyButton.setEnabled(mProfilesList.getSelectedIndex() != -1);
                exportButton.setEnabled(mProfilesList.getSelectedIndex() != -1);
                // Equal indexes mean the change was already handled, such as the re-selection
                // after a veto or the setSelectedIndex in onAddClicked, so the callback is not
                // asked twice.
                if (mSelectedIndex == mProfilesList.getSelectedIndex()) {
                    return;
                }
                boolean confirmed = mCallback == null || mCallback.confirmSelectionChange(mSelectedIndex, mProfilesList.getSelectedIndex());
                if (!confirmed) {
                    // Restoring the old index fires this listener again, but that event hits the
                    // equality check above and returns.
                    mProfilesList.setSelectedIndex(mSelectedIndex);
                    return;
                }
                mSelectedIndex = mProfilesList.getSelectedIndex();
                if (mCallback != null) {
                    mCallback.onSelectionChanged();
                }
            }
        });
        // Starts at -1 because a new JList has no selection.
        mSelectedIndex = mProfilesList.getSelectedIndex();

        addButton = new ToolButton("add-item");
        addButton.addActionListener(ae -> onAddClicked());
        addButton.setPreferredSize(new Dimension(30, 30));
        addButton.setEnabled(true);

        mRemoveButton = new ToolButton("del-item");
        mRemoveButton.addActionListener(ae -> onRemoveClicked());
        mRemoveButton.setPreferredSize(new Dimension(30, 30));
        mRemoveButton.setEnabled(false);

        mCopyButton = new ToolButton("copy");
        mCopyButton.addActionListener(ae -> onCopyClicked());
        mCopyButton.setPreferredSize(new Dimension(30, 30));
        mCopyButton.setEnabled(false);
        mCopyButton.setToolTipText(Common.getStr("Edit.Copy"));

        exportButton = new ToolButton("export");
        exportButton.addActionListener(ae -> onExportClicked());
        exportButton.setPreferredSize(new Dimension(30, 30));
        exportButton.setEnabled(false);
        exportButton.setToolTipText(Common.getStr("ProfilesListPanel.exportButtonTooltip"));


        importButton = new ToolButton("import");
        importButton.addActionListener((ae) -> onImportClicked());
        importButton.setPreferredSize(new Dimension(30, 30));
        importButton.setEnabled(true);
        importButton.setToolTipText(Common.getStr("ProfilesListPanel.importButtonTooltip"));

        JPanel listEditorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        listEditorPanel.add(addButton);
        listEditorPanel.add(mRemoveButton);
        listEditorPanel.add(mCopyButton);
        listEditorPanel.add(exportButton);
        listEditorPanel.add(importButton);
        JScrollPane listPane = new JScrollPane(mProfilesList);

        add(listEditorPanel, BorderLayout.NORTH);
        add(listPane, BorderLayout.CENTER);
    }

    private void onImportClicked() {
        ExtFileFilter filter = new ExtFileFilter(Common.getStr("ProfilesListPanel.indFile"));
        filter.addExtension("ind");
        KeepPathFileChooser fc = new KeepPathFileChooser("ExportIndicationDialog.LastDir");
        fc.setFileFilter(filter);
        int option = fc.showOpenDialog(this);
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        if (null == file || !file.exists()) {
            return;
        }
        try {
            // IndContext is refreshed after the archive has been read. readZip reports its own
            // I/O, JSON and SQL errors, so only other exceptions reach the catch below.
            readZip(file);
            IndContext.initOrRefresh();
        } catch (Exception ex) {
            Common.logException(ex);
            Common.error(this, Common.getStr("DeviceConfEditor.IncorrectFileForExport"));
        }
    }

    private void readZip(File file) {
        Objects.requireNonNull(file);

        // The archive is scanned twice. The first pass stores every .dss entry as a sound and
        // fills soundMap with name-to-id pairs. The second pass parses configuration.json and
        // hands that map to createProfile, so the sound ids exist before the profile is built.
        try (ZipFile alzSettings = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = alzSettings.entries();

            Map<String, Long> soundMap = new HashMap<>();

            // If the user agrees, soundMap is pre-filled from IndContext and archive sounds with a
            // matching name are skipped. Otherwise every archive sound is added again.
            boolean useOldSounds = Common.askConfirm(MainWindow.get(), Common.getStr("ProfilesListPanel.useExistingSounds"));
            if (useOldSounds) {
                IndContext.getSounds().forEach(sound -> {
                    soundMap.put(sound.getName(), sound.memoryId());
                });
            }

            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if (entry.getName().contains(".dss")) {
                    // Drops the last four characters, so "alarm.dss" becomes the sound name
                    // "alarm".
                    String soundName = entry.getName().substring(0, entry.getName().length() - ".dss".length());

                    if (useOldSounds && soundMap.containsKey(soundName)) {
                        continue;
                    }

                    long soundId = IndContext.addSound(new BufferedInputStream(alzSettings.getInputStream(entry)), soundName);
                    soundMap.put(soundName, soundId);
                }
            }

            entries = alzSettings.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals("configuration.json")) {
                    ConfigurationBuilder builder = new ConfigurationBuilder();

                    String jsonConfig;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(alzSettings.getInputStream(entry),
                            StandardCharsets.UTF_8))) {
                        // Reads the whole entry as UTF-8 text and rejoins its lines with \n before
                        // JSON parsing.
                        jsonConfig = reader.lines().collect(Collectors.joining("\n"));
                    }

                    JSONObject config = new JSONObject(jsonConfig);
                    // Each configuration.json entry found creates one profile, using the sound ids
                    // gathered in the first pass.
                    builder.createProfile(config, soundMap, false);
                }
            }

        } catch (IOException | JSONException | SQLException e) {
            // The error ends reading but the method still returns normally, so onImportClicked
            // goes on to refresh IndContext.
            Common.errorNoOwner(Common.getStr("Common.genericInternalError"));
            Common.logException(e);
        }
    }

    private void onExportClicked() {
        ExtFileFilter filter = new ExtFileFilter(Common.getStr("ProfilesListPanel.indFile"));
        filter.addExtension("ind");
        KeepPathFileChooser fc = new KeepPathFileChooser("ExportIndicationDialog.LastDir");
        fc.setFileFilter(filter);
        int option = fc.showSaveDialog(this);
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        // Appends .ind when the chosen name lacks it, so "profiles" is saved as "profiles.ind".
        if (!"ind".equals(ExtFileFilter.getExtension(file))) {
            file = new File(file.toString() + ".ind");
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            ConfigurationBuilder builder = new ConfigurationBuilder();
            // The export button is enabled only after the listener has seen a selected row, so a
            // profile is normally passed here.
            byte[] attachment = builder.createZip(mProfilesList.getSelectedValue());
            fos.write(attachment);
            fos.close();
        } catch (Exception ex) {
            Common.logException(ex);
            Common.error(this, Common.getStr("DeviceConfEditor.IncorrectFileForExport"));
        }
    }

    public void setListPanelCallback(ListPanelCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns the accepted index, which may differ from the JList's current selection.
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Goes through the selection listener, so the callback may still be asked to confirm.
     */
    public void setSelectedIndex(int index) {
        mProfilesList.setSelectedIndex(index);
    }

    private void onAddClicked() {
        // Add and copy share confirmAdd.
        boolean confirmed = mCallback == null || mCallback.confirmAdd();
        if (confirmed) {
            // mSelectedIndex is set to the new row before that row is selected, so the listener's
            // equality check stops it from asking the callback again. onSelectionChanged is called
            // directly instead.
            mSelectedIndex = mProfilesListModel.addProfile();
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
            mProfilesList.setSelectedIndex(mSelectedIndex);
        }
    }

    private void onRemoveClicked() {
        boolean confirmed = mCallback == null || mCallback.confirmRemove(mSelectedIndex);
        if (confirmed) {
            int index = mSelectedIndex;
            // Resets to -1 before notifying, so getSelectedItem returns null and the editor is
            // loaded with no profile before the row leaves the model.
            mSelectedIndex = -1;
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
            mProfilesListModel.remove(index);
        }
    }

    private void onCopyClicked() {
        boolean confirmed = mCallback == null || mCallback.confirmAdd();
        if (confirmed) {
            // Copies the accepted selection. The copy's returned index is then selected the same
            // way as in onAddClicked.
            mSelectedIndex = mProfilesListModel.copyProfile(mSelectedIndex);
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
            mProfilesList.setSelectedIndex(mSelectedIndex);
        }
    }

    public void refresh() {
        // Clearing fires the selection listener with -1. When a row was selected, that goes
        // through the usual confirm and onSelectionChanged steps.
        mProfilesList.clearSelection();
    }

    private class ProfileCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets colours and the selection look. Only the text is replaced,
            // with the profile name instead of toString.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof IndicationProfile) {
                this.setText(((IndicationProfile)value).getName());
            } else {
                this.setText(value.toString());
            }

            return this;
        }
    }

    public IndicationProfile getSelectedItem() {
        // Looks the profile up in IndContext.getProfiles() by the accepted index, which relies on
        // the list model keeping the same order. An index of -1 gives null.
        return mSelectedIndex >= 0 ? IndContext.getProfiles().get(mSelectedIndex) : null;
    }

}
