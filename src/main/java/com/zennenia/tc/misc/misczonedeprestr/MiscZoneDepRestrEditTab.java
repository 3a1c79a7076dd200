/*
 * Edits zones, each with a name, four access-point masks and a list of deps with a per-dep limit
 * value, stored in the MISC_ZONEDEPRESTR_ZONES and MISC_ZONEDEPRESTR_DEPS tables. The constructor
 * loads every zone and its deps into zoneData, which the left table shows by name. Pressing a row
 * copies that zone into the right-hand form through updateSettings. Name and mask edits stay in
 * the form until applySettings copies them into the in-memory ZoneData, while dep additions,
 * removals and limit edits change the zone's list at once. panelToCfg writes the whole list to the
 * database and sends an async reload message to the server. lastSelectedRow and isModified are
 * shared by the handlers, and updateControlsState turns them into button enablement and
 * right-panel visibility.
 */
package com.zennenia.tc.misc.misczonedeprestr;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.personal.DepsOnlyPersonalFilter;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.GuiHelper;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class MiscZoneDepRestrEditTab extends ParamEditTab {
    /**
     * Tab title, read from the resource strings once when the class loads.
     */
    public static String NAME = Common.getStr("MiscZoneDepRestrEditTab.Title");
    /**
     * Point size applied to the name label and to each ApSelectorPanel label.
     */
    public static float FONT_SIZE = 11.0f;

    private JPanel mainPanel;
    private JPanel leftPanel;

    private JPanel zoneTableButtonsPanel;
    private ToolButton bAddZone;
    private ToolButton bRemoveZone;

    private JPanel zoneTablePanel;
    private JTable zoneTable;
    private JScrollPane zoneTableScrollPane;
    private JPanel zoneTableScrollPaneContent;

    private JPanel rightPanel;
    private JPanel zoneSettingsPanel;

    private JLabel lName;
    private JTextField tfName;

    private ApSelectorPanel apInBeginPanel;
    private ApSelectorPanel apOutEndPanel;
    private ApSelectorPanel apOutBeginPanel;
    private ApSelectorPanel apInEndPanel;

    private JPanel zoneSettingsButtonsPanel;
    private JButton bApply;
    private JButton bCancel;

    private JPanel depPanel;
    private JPanel depTableButtonsPanel;
    private ToolButton bAddDep;
    private ToolButton bRemoveDep;
    private JPanel depTablePanel;
    private JTable depTable;
    private JScrollPane depTableScrollPane;
    private JPanel depTableScrollPaneContent;

    /**
     * The live list behind the zone table, so a row index in that table is an index here, and
     * lastSelectedRow points into it.
     */
    private ArrayList<ZoneData> zoneData;
    /**
     * Zones that had a database id when they were removed from zoneData; panelToCfg deletes them
     * by id. Zones never stored are dropped without being queued.
     */
    private ArrayList<ZoneData> zonesToRemove;

    /**
     * Picks which of a ZoneData's four masks an ApSelectorPanel edits, resolved through
     * getApMaskForType.
     */
    private enum ApMaskType {
        IN_BEGIN,
        OUT_END,
        OUT_BEGIN,
        IN_END
    }

    /**
     * One dep entry of a zone; limit is the value the dep table shows, edits and saves.
     */
    private class DepData {
        public String name;
        public int limit = 0;
        public int displayableLimit = 0;
        public int zoneId = 0, depId = 0;

        /**
         * Each column is read in its own try, so one failing column is logged and leaves that
         * field at 0 while the other columns still load.
         */
        public DepData(ResultSet rs) {
            try {
                displayableLimit = limit = rs.getInt("LIMIT_VALUE");
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                zoneId = rs.getInt("ZONE_ID");
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                depId = rs.getInt("DEP_ID");
            } catch (SQLException ex) {
                Common.logException(ex);
            }
        }

        /**
         * Used when a dep is picked in the chooser; the caller fills in depId and zoneId and then
         * loads the name.
         */
        public DepData() {
        }

        /**
         * Takes the name from the PERSONAL row of type DEP and status AVAILABLE with this depId.
         * If no row matches, name keeps its previous value, which is null for a freshly made
         * DepData. The pooled connection is released in finally even when the query throws.
         */
        public void loadNameFromDb() {
            SqlConnection con = SqlPool.alloc();
            try {
                ResultSet rs = con.query("SELECT NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE' AND ID=" + depId);
                if (rs.next()) {
                    this.name = rs.getString("NAME");
                }
            } catch (SQLException ex) {
                Common.logException(ex);
            } finally {
                SqlPool.release(con);
            }
        }
    }

    /**
     * One zone; id 0 means it has no database row yet, and each mask starts as a new empty ApMask.
     */
    private class ZoneData {
        public int id = 0;
        public String name = "";

        public ApMask inBeginAps = new ApMask();
        public ApMask outEndAps = new ApMask();
        public ApMask outBeginAps = new ApMask();
        public ApMask inEndAps = new ApMask();

        public ArrayList<DepData> deps = new ArrayList<>();

        /**
         * As in DepData, each column is read separately, so a failing column is logged and its
         * field keeps its default (id 0, name "", mask as constructed).
         */
        public ZoneData(ResultSet rs) {
            try {
                id = rs.getInt("ID");
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                name = rs.getString("NAME");
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                inBeginAps.parseString(rs.getString("IN_BEGIN_APS"));
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                outEndAps.parseString(rs.getString("OUT_END_APS"));
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                outBeginAps.parseString(rs.getString("OUT_BEGIN_APS"));
            } catch (SQLException ex) {
                Common.logException(ex);
            }
            try {
                inEndAps.parseString(rs.getString("IN_END_APS"));
            } catch (SQLException ex) {
                Common.logException(ex);
            }
        }

        @Override
        public String toString() {
            return "ZoneData{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", inBeginAps=" + inBeginAps +
                    ", outEndAps=" + outEndAps +
                    ", outBeginAps=" + outBeginAps +
                    ", inEndAps=" + inEndAps +
                    ", deps=" + deps +
                    '}';
        }

        public ZoneData() {
        }

        /**
         * Replaces deps with the rows for this zone id. Each row then runs its own name query, so
         * a zone with N deps costs N+1 queries, and the outer connection stays held while each
         * inner query allocates another one.
         */
        public void loadDeps() {
            deps.clear();
            SqlConnection con = SqlPool.alloc();
            try {
                ResultSet rs = con.query("SELECT * FROM MISC_ZONEDEPRESTR_DEPS WHERE ZONE_ID=" + id);
                while (rs.next()) {
                    DepData dd = new DepData(rs);
                    dd.loadNameFromDb();
                    deps.add(dd);
                }
            } catch (SQLException ex) {
                Common.logException(ex);
            } finally {
                SqlPool.release(con);
            }
        }

        /**
         * Zones made by the no-arg constructor keep id 0 until panelToCfg inserts them and reads
         * back the generated id.
         */
        public boolean isInDb() {
            return id > 0;
        }

        /**
         * Returns the mask field matching the type; the null branch is only reached for a null
         * type, since the enum has exactly these four values.
         */
        public ApMask getApMaskForType(ApMaskType type) {
            if (type == ApMaskType.IN_BEGIN) {
                return inBeginAps;
            } else if (type == ApMaskType.OUT_END) {
                return outEndAps;
            } else if (type == ApMaskType.OUT_BEGIN) {
                return outBeginAps;
            } else if (type == ApMaskType.IN_END) {
                return inEndAps;
            } else {
                return null;
            }
        }
    }

    /**
     * Single-column model over the shared zoneData list; list changes appear only after
     * fireTableDataChanged, which updateZoneTable sends.
     */
    private class ZoneTableModel extends AbstractTableModel {

        private ArrayList<ZoneData> list;

        public ZoneTableModel(ArrayList<ZoneData> list) {
            this.list = list;
        }

        @Override
        public int getRowCount() {
            return list.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range rows give null rather than throwing from list.get.
            if (rowIndex < 0 || rowIndex >= list.size()) {
                return null;
            }
            if (columnIndex == 0) {
                return list.get(rowIndex).name;
            }
            return null;
        }

        @Override
        public String getColumnName(int column) {
            // The header text comes from a resource key ending in the column index, for example
            // ".Column.0" for the name column.
            return Common.getStr("MiscZoneDepRestrEditTab.ZoneTableModel.Column." + column);
        }
    }

    /**
     * Two columns, dep name and limit, over the selected zone's own deps list. updateSettings
     * installs a new model for each zone shown.
     */
    private class DepTableModel extends AbstractTableModel {

        private ArrayList<DepData> list;

        public DepTableModel(ArrayList<DepData> list) {
            this.list = list;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the limit column can be edited; names come from the database.
            return columnIndex == 1;
        }

        @Override
        public int getRowCount() {
            return list.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= list.size()) {
                return null;
            }
            if (columnIndex == 0) {
                return list.get(rowIndex).name;
            } else if (columnIndex == 1) {
                return list.get(rowIndex).limit;
            }
            return null;
        }

        /**
         * The edited value is parsed with Integer.parseInt. Text that is not an integer, such as
         * "12a", throws NumberFormatException before the dep changes.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex != 1) {
                return;
            }
            if (rowIndex >= 0 && rowIndex < list.size()) {
                list.get(rowIndex).limit = Integer.parseInt(aValue.toString());
                // After the limit is stored, the table is refreshed and the tab is marked
                // modified, which enables Apply and Discard and notifies the change listener.
                fireTableCellUpdated(rowIndex, columnIndex);
                fireTableDataChanged();
                setDataModified(true);
                notifyChangeListener();
            }
        }

        @Override
        public String getColumnName(int column) {
            return Common.getStr("MiscZoneDepRestrEditTab.DepTableModel.Column." + column);
        }
    }

    /**
     * A label, a disabled text field showing the mask string, and a "..." button that opens the
     * access-point chooser. The text field holds the chosen value until applySettings parses it
     * back into the zone.
     */
    private class ApSelectorPanel extends JPanel {
        private JPanel mainPanel;
        private JLabel lAps;
        private JTextField tfAps;
        private JButton bSetAps;

        /**
         * Fixed at construction; tells the button handler which mask of the selected zone to open
         * the chooser with.
         */
        private ApMaskType mt;

        public ApSelectorPanel(String labelText, String apDialogTitle, ApMaskType maskType) {
            super();
            this.mt = maskType;
            setLayout(new BorderLayout());

            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

            lAps = new JLabel(labelText);
            lAps.setFont(lAps.getFont().deriveFont(FONT_SIZE));

            tfAps = new JTextField();
            tfAps.setEnabled(false);

            bSetAps = new JButton("...");
            bSetAps.setMinimumSize(new Dimension(30, 20));
            bSetAps.setPreferredSize(new Dimension(30, 20));
            bSetAps.setMaximumSize(new Dimension(30, 20));
            // The chooser starts from the selected zone's stored mask, not from the text field,
            // because the zone's mask only changes in applySettings. Opening it twice before Apply
            // therefore starts both times from the stored mask.
            bSetAps.addActionListener(e -> {
                ApChooserFrame apChooser = new ApChooserFrame(MainWindow.get(), apDialogTitle);
                apChooser.setApMask(getSelectedZone().getApMaskForType(mt));
                apChooser.setEnableApFilter(false);
                apChooser.setPrefilter(new UserRestrictionApPrefilter());
                if (apChooser.execute()) {
                    ApMask srcApMask = apChooser.getApMask();
                    String srcString = srcApMask.getString();
                    // A null or empty mask string is shown as the common.noInBrackets text;
                    // applySettings maps that same text back to an empty string.
                    tfAps.setText((srcString == null || srcString.isEmpty()) ? Common.getStr("common.noInBrackets") : srcString);
                    // Only the text field and the modified flag change here; the zone's mask is
                    // updated when the settings are applied.
                    setDataModified(true);
                    updateControlsState();
                }
            });

            mainPanel.add(lAps);
            mainPanel.add(Box.createHorizontalStrut(2));
            mainPanel.add(tfAps);
            mainPanel.add(Box.createHorizontalStrut(1));
            mainPanel.add(bSetAps);

            add(mainPanel, BorderLayout.CENTER);

            GuiHelper.setComponentSize(lAps, 250, 20, true, true);
        }
    }


    /**
     * Index into zoneData of the zone shown on the right, or -1 for none. It is set by mouse
     * presses on the zone table and by adding or removing a zone, not by keyboard selection.
     */
    private int lastSelectedRow = -1;
    /**
     * Set by any edit in the right-hand form. It drives Apply and Discard through
     * updateControlsState and triggers the save prompts when another zone is pressed or a zone is
     * added.
     */
    private boolean isModified = false;
    /**
     * Passes when the trimmed name field is non-empty; Apply enablement and validateTab both rely
     * on it.
     */
    private AbstractTextFieldValidator nameValidator;

    /**
     * All components are built before updateZoneTableDataFromDB and updateControlsState run,
     * because those calls use zoneTable, bApply, bCancel and rightPanel.
     */
    public MiscZoneDepRestrEditTab() {
        super();

        zoneData = new ArrayList<>();
        zonesToRemove = new ArrayList<>();

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        {
            leftPanel = new JPanel();
            leftPanel.setMinimumSize(new Dimension(120, 400));
            // The large preferred and maximum heights let the vertical box stretch the fixed
            // 120-pixel-wide zone column to the full tab height.
            leftPanel.setPreferredSize(new Dimension(120, 9999));
            leftPanel.setMaximumSize(new Dimension(120, 9999));
            leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

            zoneTableButtonsPanel = new JPanel();
            zoneTableButtonsPanel.setLayout(new BoxLayout(zoneTableButtonsPanel, BoxLayout.X_AXIS));

            bAddZone = new ToolButton("add-item");
            bAddZone.setText("...");
            bAddZone.setMinimumSize(new Dimension(30, 30));
            bAddZone.setPreferredSize(new Dimension(30, 30));
            bAddZone.setMaximumSize(new Dimension(30, 30));
            // Pending form edits can be applied first, but only into memory; the database is
            // written in panelToCfg. The new zone has id 0, so it will be inserted on save.
            bAddZone.addActionListener(e -> {
                if (isModified) {
                    boolean need2save = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
                    if (need2save) {
                        applySettings();
                    }
                }
                String name = Common.askForString(MainWindow.get(), Common.getStr("MiscZoneDepRestrEditTab.AddNewZoneDialog.lName.Text"));
                // A null or empty answer adds nothing.
                if (name != null && !name.isEmpty()) {
                    ZoneData zone = new ZoneData();
                    zone.name = name;
                    zoneData.add(zone);
                    updateZoneTable();
                    // The new zone is appended, so its row is size-1; with three zones already
                    // listed it becomes row 3. updateSettings then fills the form and clears the
                    // modified flag.
                    lastSelectedRow = zoneData.size() - 1;
                    zoneTable.changeSelection(lastSelectedRow, 0, false, false);
                    updateSettings();
                    notifyChangeListener();
                }
            });
            bRemoveZone = new ToolButton("del-item");
            bRemoveZone.setText("...");
            bRemoveZone.setMinimumSize(new Dimension(30, 30));
            bRemoveZone.setPreferredSize(new Dimension(30, 30));
            bRemoveZone.setMaximumSize(new Dimension(30, 30));
            // Stored zones are queued for deletion and unsaved ones simply vanish. Clearing the
            // selection and the modified flag hides the right panel and drops any unapplied form
            // edits.
            bRemoveZone.addActionListener(e -> {
                if (isZoneSelected() && Common.askConfirm(this, Common.getStr("MiscZoneDepRestrEditTab.RemoveConfirmation"))) {
                    ZoneData zone = getSelectedZone();
                    if (zone.isInDb()) {
                        zonesToRemove.add(zone);
                    }
                    zoneData.remove(zone);
                    lastSelectedRow = -1;
                    updateZoneTable();
                    setDataModified(false);
                    notifyChangeListener();
                }
            });
            zoneTableButtonsPanel.add(Box.createHorizontalStrut(10));
            zoneTableButtonsPanel.add(bAddZone);
            zoneTableButtonsPanel.add(Box.createHorizontalStrut(15));
            zoneTableButtonsPanel.add(bRemoveZone);
            zoneTableButtonsPanel.add(Box.createHorizontalGlue());

            leftPanel.add(zoneTableButtonsPanel);

            zoneTablePanel = new JPanel();
            zoneTablePanel.setLayout(new BorderLayout());

            zoneTable = new JTable();
            zoneTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            zoneTable.setRowSelectionAllowed(true);

            // The model wraps zoneData itself, so no copy has to be kept in step.
            zoneTable.setModel(new ZoneTableModel(zoneData));
            // Before switching zones, pending edits go through the buttons: Apply copies them into
            // the current zone, and Discard reloads that zone from the database. The new row is
            // then stored and the form refilled.
            zoneTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    super.mousePressed(e);
                    int selectedRow = zoneTable.rowAtPoint(e.getPoint());
                    if (selectedRow != -1) {
                        if (isModified) {
                            if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.askToSaveModifications.Text"))) {
                                bApply.doClick();

                            } else {
                                bCancel.doClick();
                            }
                        }
                        // Recorded only after the save or discard step, so those actions still
                        // work on the zone being left.
                        lastSelectedRow = selectedRow;
                        zoneTable.changeSelection(lastSelectedRow, 0, false, false);
                        updateSettings();
                        updateControlsState();
                    }
                }
            });

            // The table sits in a box with vertical glue inside the scroll pane rather than being
            // the viewport view, so its header has to be attached explicitly as the column header
            // view.
            zoneTableScrollPaneContent = new JPanel();
            zoneTableScrollPaneContent.setLayout(new BoxLayout(zoneTableScrollPaneContent, BoxLayout.Y_AXIS));
            zoneTableScrollPaneContent.add(zoneTable);
            zoneTableScrollPaneContent.add(Box.createVerticalGlue());
            zoneTableScrollPane = new JScrollPane(zoneTableScrollPaneContent);
            zoneTableScrollPane.setColumnHeaderView(zoneTable.getTableHeader());

            zoneTablePanel.add(zoneTableScrollPane, BorderLayout.CENTER);

            leftPanel.add(zoneTablePanel);
        }
        {
            rightPanel = new JPanel();
            rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

            zoneSettingsPanel = new JPanel();

            GuiHelper.setComponentSize(zoneSettingsPanel, 600, 400, false, true);

            zoneSettingsPanel.setLayout(new BoxLayout(zoneSettingsPanel, BoxLayout.Y_AXIS));
            zoneSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
                    Common.getStr("MiscZoneDepRestrEditTab.zoneSettingsPanel.Title")));

            lName = new JLabel(Common.getStr("MiscZoneDepRestrEditTab.lName"));
            lName.setFont(lName.getFont().deriveFont(FONT_SIZE));

            tfName = new JTextField();
            // Every text change, including setText in updateSettings, marks the tab modified;
            // updateSettings clears the flag again as its last step.
            tfName.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    setDataModified(true);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    setDataModified(true);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    setDataModified(true);
                }
            });
            nameValidator = new AbstractTextFieldValidator() {
                @Override
                public boolean validate(String value) {
                    // Checks the field's current text rather than the value argument.
                    return !tfName.getText().trim().isEmpty();
                }
            };
            nameValidator.bindTo(tfName);

            apInBeginPanel = new ApSelectorPanel(Common.getStr("MiscZoneDepRestrEditTab.apInBeginPanel.Label.Text"),
                    Common.getStr("MiscZoneDepRestrEditTab.ApSelectorPanel.Dialog.Title"),
                    ApMaskType.IN_BEGIN);

            apOutEndPanel = new ApSelectorPanel(Common.getStr("MiscZoneDepRestrEditTab.apOutEndPanel.Label.Text"),
                    Common.getStr("MiscZoneDepRestrEditTab.ApSelectorPanel.Dialog.Title"),
                    ApMaskType.OUT_END);

            apOutBeginPanel = new ApSelectorPanel(Common.getStr("MiscZoneDepRestrEditTab.apOutBeginPanel.Label.Text"),
                    Common.getStr("MiscZoneDepRestrEditTab.ApSelectorPanel.Dialog.Title"),
                    ApMaskType.OUT_BEGIN);

            apInEndPanel = new ApSelectorPanel(Common.getStr("MiscZoneDepRestrEditTab.apInEndPanel.Label.Text"),
                    Common.getStr("MiscZoneDepRestrEditTab.ApSelectorPanel.Dialog.Title"),
                    ApMaskType.IN_END);

            depPanel = new JPanel();
            depPanel.setLayout(new BoxLayout(depPanel, BoxLayout.Y_AXIS));

            depTableButtonsPanel = new JPanel();
            depTableButtonsPanel.setLayout(new BoxLayout(depTableButtonsPanel, BoxLayout.X_AXIS));

            bAddDep = new ToolButton("add-item");
            bAddDep.setText("...");
            bAddDep.setMinimumSize(new Dimension(30, 30));
            bAddDep.setPreferredSize(new Dimension(30, 30));
            bAddDep.setMaximumSize(new Dimension(30, 30));
            // The chooser is pre-set with the zone's current dep ids. A picked id is added only if
            // it is at least 1, was not recorded by the prefilter callback below, and is not
            // already in the zone.
            bAddDep.addActionListener(e -> {
                HashSet<Integer> idsToIgnore = new HashSet<>();
                PersonalChooserFrame2 pcf2 = new PersonalChooserFrame2(MainWindow.get());
                pcf2.setSet(getSelectedZone().deps.stream().map(sc -> sc.depId).collect(Collectors.toSet()));
                pcf2.setPrefilter(new DepsOnlyPersonalFilter() {
                    @Override
                    public boolean isFiltered(PersonalDataItem xItem) {
                        boolean result = super.isFiltered(xItem);
                        if (!result) {
                            // Ids for which the base filter's isFiltered returns false are
                            // recorded here and skipped when the result is processed.
                            idsToIgnore.add(xItem.id);
                        }
                        return result;
                    }
                });
                pcf2.setEnableUserDepFilter(false);
                if (pcf2.execute() && pcf2.isOkResult()) {
                    Set<Integer> depIds = pcf2.getSet();
                    for (int id : depIds) {
                        // For example, with deps {5, 7} and chooser result {5, 9}, only 9 is
                        // added, because 5 already exists.
                        if (id >= 1
                                && !idsToIgnore.contains(id)
                                && !getSelectedZone().deps.stream().anyMatch(zd -> zd.depId == id)) {
                            DepData dd = new DepData();
                            dd.depId = id;
                            // For a zone not yet stored this is 0; panelToCfg writes the owning
                            // zone's id into each dep row, not this field.
                            dd.zoneId = getSelectedZone().id;
                            dd.loadNameFromDb();
                            getSelectedZone().deps.add(dd);
                        }
                    }
                    updateDepTable();
                    setDataModified(true);
                    updateControlsState();
                    notifyChangeListener();
                }
            });
            bRemoveDep = new ToolButton("del-item");
            bRemoveDep.setText("...");
            bRemoveDep.setMinimumSize(new Dimension(30, 30));
            bRemoveDep.setPreferredSize(new Dimension(30, 30));
            bRemoveDep.setMaximumSize(new Dimension(30, 30));
            // The dep table model wraps the same deps list without sorting, so the selected row
            // maps straight to a list entry.
            bRemoveDep.addActionListener(e -> {
                if (isDepSelected() && Common.askConfirm(this, Common.getStr("MiscZoneDepRestrEditTab.RemoveConfirmation"))) {
                    getSelectedZone().deps.remove(getSelectedDep());
                    updateDepTable();
                    setDataModified(true);
                    updateControlsState();
                    notifyChangeListener();
                }
            });

            depTableButtonsPanel.add(Box.createHorizontalStrut(10));
            depTableButtonsPanel.add(bAddDep);
            depTableButtonsPanel.add(Box.createHorizontalStrut(15));
            depTableButtonsPanel.add(bRemoveDep);
            depTableButtonsPanel.add(Box.createHorizontalGlue());

            depTablePanel = new JPanel();
            depTablePanel.setLayout(new BorderLayout());

            depTable = new JTable();
            depTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            depTable.setRowSelectionAllowed(false);

            depTableScrollPaneContent = new JPanel();
            depTableScrollPaneContent.setLayout(new BoxLayout(depTableScrollPaneContent, BoxLayout.Y_AXIS));
            depTableScrollPaneContent.add(depTable);
            depTableScrollPaneContent.add(Box.createVerticalGlue());
            depTableScrollPane = new JScrollPane(depTableScrollPaneContent);
            depTableScrollPane.setColumnHeaderView(depTable.getTableHeader());

            depTablePanel.add(depTableScrollPane, BorderLayout.CENTER);

            depPanel.add(depTableButtonsPanel);
            depPanel.add(Box.createVerticalStrut(5));
            depPanel.add(depTablePanel);
            depPanel.add(Box.createVerticalGlue());

            Box nameBox = new Box(BoxLayout.X_AXIS);
            nameBox.add(lName);
            nameBox.add(Box.createHorizontalGlue());
            nameBox.add(tfName);

            zoneSettingsPanel.add(Box.createVerticalStrut(5));
            zoneSettingsPanel.add(nameBox);

            zoneSettingsPanel.add(Box.createVerticalStrut(10));
            zoneSettingsPanel.add(GuiHelper.createGlueBox(BoxLayout.X_AXIS, apInBeginPanel, true, 0, 0));
            zoneSettingsPanel.add(Box.createVerticalStrut(2));
            zoneSettingsPanel.add(GuiHelper.createGlueBox(BoxLayout.X_AXIS, apOutEndPanel, true, 0, 0));
            zoneSettingsPanel.add(Box.createVerticalStrut(2));
            zoneSettingsPanel.add(GuiHelper.createGlueBox(BoxLayout.X_AXIS, apOutBeginPanel, true, 0, 0));
            zoneSettingsPanel.add(Box.createVerticalStrut(2));
            zoneSettingsPanel.add(GuiHelper.createGlueBox(BoxLayout.X_AXIS, apInEndPanel, true, 0, 0));

            zoneSettingsPanel.add(Box.createVerticalStrut(10));
            zoneSettingsPanel.add(depPanel);
            zoneSettingsPanel.add(Box.createVerticalGlue());

            zoneSettingsButtonsPanel = new JPanel();
            zoneSettingsButtonsPanel.setMaximumSize(new Dimension(999, 50));
            zoneSettingsButtonsPanel.setLayout(new BoxLayout(zoneSettingsButtonsPanel, BoxLayout.X_AXIS));

            bApply = new JButton(Common.getStr("Common.apply"));
            bApply.setMinimumSize(new Dimension(150, 30));
            bApply.setPreferredSize(new Dimension(150, 30));
            bApply.setMaximumSize(new Dimension(150, 30));
            // Applies into memory only and notifies the change listener; saving happens in
            // panelToCfg.
            bApply.addActionListener(e -> {
                applySettings();
                notifyChangeListener();
            });

            bCancel = new JButton(Common.getStr("Common.discard"));
            bCancel.setMinimumSize(new Dimension(150, 30));
            bCancel.setPreferredSize(new Dimension(150, 30));
            bCancel.setMaximumSize(new Dimension(150, 30));
            // Reverts the selected zone to its stored row, including its deps, then refills the
            // form. cfgToPanel must run before updateSettings so that the new dep model wraps the
            // reloaded list.
            bCancel.addActionListener(e -> {
                cfgToPanel();
                updateSettings();
                setDataModified(false);
            });

            zoneSettingsButtonsPanel.add(Box.createHorizontalGlue());
            zoneSettingsButtonsPanel.add(bApply);
            zoneSettingsButtonsPanel.add(Box.createHorizontalStrut(5));
            zoneSettingsButtonsPanel.add(bCancel);
            zoneSettingsButtonsPanel.add(Box.createHorizontalStrut(5));

            rightPanel.add(Box.createVerticalStrut(30));
            rightPanel.add(zoneSettingsPanel);
            rightPanel.add(Box.createVerticalGlue());
            rightPanel.add(zoneSettingsButtonsPanel);
            rightPanel.add(Box.createVerticalStrut(10));
        }
        mainPanel.add(leftPanel);
        mainPanel.add(rightPanel);
        mainPanel.add(Box.createHorizontalGlue());

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        // Loads after all components exist, since updateZoneTable uses zoneTable.
        updateZoneTableDataFromDB();
        updateControlsState();

        rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));

        GuiHelper.setComponentSize(tfName, 100, 20, false, true);
        GuiHelper.setComponentSize(lName, 250, 20, true, true);

        GuiHelper.setComponentSize(apInBeginPanel, 100, 20, false, true);
        GuiHelper.setComponentSize(apOutEndPanel, 100, 20, false, true);
        GuiHelper.setComponentSize(apOutBeginPanel, 100, 20, false, true);
        GuiHelper.setComponentSize(apInEndPanel, 100, 20, false, true);

        GuiHelper.setComponentSize(depPanel, 300, 200, false, true);
    }

    /**
     * Apply needs both pending changes and a valid name, Discard needs only pending changes, and
     * the editor is hidden while no zone is selected.
     */
    private void updateControlsState() {
        bApply.setEnabled(isModified && validateTab());
        bCancel.setEnabled(isModified);
        rightPanel.setVisible(isZoneSelected());
    }

    private void setDataModified(boolean isModified) {
        this.isModified = isModified;
        updateControlsState();
    }

    /**
     * Returns null when nothing is selected. The handlers that dereference it are on the right
     * panel, which updateControlsState hides in that case.
     */
    private ZoneData getSelectedZone() {
        return lastSelectedRow >= 0 ? zoneData.get(lastSelectedRow) : null;
    }

    private boolean isZoneSelected() {
        return lastSelectedRow >= 0;
    }

    /**
     * The selected table row is used directly as an index into the zone's deps list.
     */
    private DepData getSelectedDep() {
        return isDepSelected() ? getSelectedZone().deps.get(depTable.getSelectedRow()) : null;
    }

    private boolean isDepSelected() {
        return depTable.getSelectedRow() >= 0;
    }

    /**
     * fireTableDataChanged clears the JTable selection, so the stored row is selected again
     * afterwards.
     */
    private void updateZoneTable() {
        ((ZoneTableModel) zoneTable.getModel()).fireTableDataChanged();
        zoneTable.changeSelection(lastSelectedRow, 0, false, false);
    }

    private void updateDepTable() {
        ((DepTableModel) depTable.getModel()).fireTableDataChanged();
    }

    /**
     * Rebuilds zoneData from the database. Each zone also loads its deps, and each dep loads its
     * name with a separate query.
     */
    private void updateZoneTableDataFromDB() {
        zoneData.clear();
        SqlConnection con = SqlPool.alloc();
        try {
            ResultSet rs = con.query("SELECT * FROM MISC_ZONEDEPRESTR_ZONES");
            while (rs.next()) {
                ZoneData zd = new ZoneData(rs);
                zd.loadDeps();
                zoneData.add(zd);
            }
        } catch (SQLException ex) {
            Common.logException(ex);
        } finally {
            SqlPool.release(con);
        }
        updateZoneTable();
    }

    /**
     * Does nothing unless there are edits and a zone is selected. A blank name keeps the zone's
     * old name. Each mask is re-parsed from its text field, with the common.noInBrackets text
     * turned into an empty string before parsing.
     */
    private void applySettings() {
        if (!isModified || !isZoneSelected()) return;
        ZoneData zone = getSelectedZone();
        if (nameValidator.validate()) {
            zone.name = tfName.getText().trim();
        }
        zone.inBeginAps.parseString(apInBeginPanel.tfAps.getText().trim().equals(Common.getStr("common.noInBrackets"))
                ? ""
                : apInBeginPanel.tfAps.getText().trim()
        );
        zone.outEndAps.parseString(apOutEndPanel.tfAps.getText().trim().equals(Common.getStr("common.noInBrackets"))
                ? ""
                : apOutEndPanel.tfAps.getText().trim()
        );
        zone.outBeginAps.parseString(apOutBeginPanel.tfAps.getText().trim().equals(Common.getStr("common.noInBrackets"))
                ? ""
                : apOutBeginPanel.tfAps.getText().trim()
        );
        zone.inEndAps.parseString(apInEndPanel.tfAps.getText().trim().equals(Common.getStr("common.noInBrackets"))
                ? ""
                : apInEndPanel.tfAps.getText().trim()
        );
        // Refreshes the left table so a renamed zone shows its new name, then clears the modified
        // flag.
        updateZoneTable();
        setDataModified(false);
    }

    /**
     * Null masks are shown the same way as empty ones, with the common.noInBrackets text. The dep
     * table gets a new model over this zone's deps.
     */
    private void updateSettings() {
        if (!isZoneSelected()) return;
        ZoneData data = getSelectedZone();

        tfName.setText(data.name);
        String[] apStrings = new String[4];
        apStrings[0] = data.inBeginAps == null ? "" : data.inBeginAps.getString();
        apStrings[1] = data.outEndAps == null ? "" : data.outEndAps.getString();
        apStrings[2] = data.outBeginAps == null ? "" : data.outBeginAps.getString();
        apStrings[3] = data.inEndAps == null ? "" : data.inEndAps.getString();
        for (int i = 0; i < 4; i++) {
            if (apStrings[i].isEmpty()) {
                apStrings[i] = Common.getStr("common.noInBrackets");
            }
        }
        apInBeginPanel.tfAps.setText(apStrings[0]);
        apOutEndPanel.tfAps.setText(apStrings[1]);
        apOutBeginPanel.tfAps.setText(apStrings[2]);
        apInEndPanel.tfAps.setText(apStrings[3]);
        depTable.setModel(new DepTableModel(getSelectedZone().deps));
        // Must come last, because the setText calls above fire the name field's document listener,
        // which sets the modified flag.
        setDataModified(false);
    }

    /**
     * Used by the enclosing parameter framework and by Apply enablement; the only rule checked is
     * a non-empty name.
     */
    @Override
    public boolean validateTab() {
        return nameValidator.validate();
    }

    /**
     * Replaces the selected zone in zoneData with a fresh copy read from the database at the same
     * index. If no row matches, the in-memory entry stays. Other zones and zonesToRemove are left
     * alone.
     */
    @Override
    public void cfgToPanel() {
        if (!isZoneSelected()) return;
        int selectedZoneId = getSelectedZone().id;
        if (selectedZoneId < 0) return;
        SqlConnection con = SqlPool.alloc();
        try {
            ResultSet rs = con.query("SELECT * FROM MISC_ZONEDEPRESTR_ZONES WHERE ID=" + selectedZoneId);
            if (rs.next()) {
                ZoneData zd = new ZoneData(rs);
                zd.loadDeps();
                zoneData.set(lastSelectedRow, zd);
            }
        } catch (SQLException ex) {
            Common.logException(ex);
        } finally {
            SqlPool.release(con);
        }
        setDataModified(false);
    }

    /**
     * Pending form edits are applied first. Queued zones are then deleted, and if the list is
     * empty the reload is sent and the method returns. Otherwise all dep rows are deleted and
     * rebuilt from memory while each zone is inserted or updated.
     */
    @Override
    public void panelToCfg() {
        applySettings();

        SqlConnection con = SqlPool.alloc();
        try {
            if (!zonesToRemove.isEmpty()) {
                StringBuilder sb = new StringBuilder("DELETE FROM MISC_ZONEDEPRESTR_ZONES WHERE ID IN (");
                for (ZoneData zd : zonesToRemove) {
                    sb.append(zd.id).append(",");
                }
                // Replaces the trailing comma with the closing parenthesis; with ids 4 and 9, "IN
                // (4,9," becomes "IN (4,9)".
                sb.replace(sb.length() - 1, sb.length(), ")");
                con.update(sb.toString());
            }
            if (zoneData.isEmpty()) {
                sendReloadAsync();
                return;
            }

            // Clears every dep row so that rows for removed deps and removed zones disappear; the
            // remaining ones are re-inserted below.
            con.update("DELETE FROM MISC_ZONEDEPRESTR_DEPS");

            if (!zoneData.isEmpty()) {
                StringBuilder sb2 = new StringBuilder("INSERT INTO MISC_ZONEDEPRESTR_DEPS (ZONE_ID,DEP_ID,LIMIT_VALUE) VALUES ");
                // Length of the bare INSERT prefix, used afterwards to tell whether any value
                // tuple was appended.
                int len2 = sb2.length();

                for (ZoneData zd : zoneData) {
                    if (!zd.isInDb()) {
                        StringBuilder sb = new StringBuilder("INSERT INTO MISC_ZONEDEPRESTR_ZONES (NAME,IN_BEGIN_APS,OUT_END_APS,OUT_BEGIN_APS,IN_END_APS) VALUES ");
                        // single quotes in the user-entered name are doubled for the SQL literal
                        sb.append("(")
                                .append("'").append(zd.name.replace("'", "''")).append("',")
                                .append("'").append(zd.inBeginAps.getString()).append("',")
                                .append("'").append(zd.outEndAps.getString()).append("',")
                                .append("'").append(zd.outBeginAps.getString()).append("',")
                                .append("'").append(zd.inEndAps.getString()).append("')");
                        con.update(sb.toString());
                        // The generated id is read right after the insert, so this zone's dep rows
                        // below use it, and isInDb turns true so a later save updates instead of
                        // inserting again.
                        zd.id = con.queryLastAutoId("MISC_ZONEDEPRESTR_ZONES");
                    } else {
                        // Stored zones are updated in place; the name is trimmed and its single
                        // quotes doubled, while the mask strings are inserted as returned by
                        // getString.
                        String query = String.format(
                                "UPDATE MISC_ZONEDEPRESTR_ZONES SET NAME='%s',IN_BEGIN_APS='%s'," +
                                        "OUT_END_APS='%s',OUT_BEGIN_APS='%s',IN_END_APS='%s' WHERE ID=%d",
                                zd.name.trim().replace("'", "''"),
                                zd.inBeginAps.getString(), zd.outEndAps.getString(),
                                zd.outBeginAps.getString(), zd.inEndAps.getString(), zd.id);
                        con.update(query);
                    }
                    for (DepData dd : zd.deps) {
                        // For zone 3 with deps (12, limit 5) and (15, limit 0), this appends
                        // "(3,12,5),(3,15,0),".
                        sb2.append("(")
                                .append(zd.id).append(",")
                                .append(dd.depId).append(",")
                                .append(dd.limit)
                                .append("),");
                    }
                }
                // Runs only when at least one tuple was added; the trailing comma is removed
                // before the single multi-row INSERT runs.
                if (sb2.length() > len2) {
                    sb2.deleteCharAt(sb2.length() - 1);
                    con.update(sb2.toString());
                }
            }
        } catch (SQLException ex) {
            // A failing statement is logged and the remaining statements are skipped; the reload
            // message below is still sent.
            Common.logException(ex);
        } finally {
            SqlPool.release(con);
        }
        sendReloadAsync();
    }

    /**
     * Sends an async message with the GATE_ASYNC_MISCZONEDEPRESTRUPD header to the server; a
     * buffer overflow while building it is only logged.
     */
    private void sendReloadAsync() {
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCZONEDEPRESTRUPD);
            Server.get().sendAsync(xMessage);
        } catch (Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
        }
    }
}
