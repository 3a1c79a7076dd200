/*
 * Runs a dialog that edits one universal controller's DeviceConf and returns the edited copy. All
 * panels edit one working copy, deviceConf. The name combo either loads a saved configuration into
 * it or restores the unsaved snapshot kept in customConf. Every edit made through a parameter
 * panel or terminal combo ends in onMainPanelChanged, which revalidates the data, matches it
 * against the saved list and refreshes customConf. A single AccessPointPanel inside tabbedPanel is
 * moved into whichever tab is selected; the tab sets the access point filter (16 for the common
 * tab, 1, 2, 4, 8 for points one to four), and the 4-bit type of each point inside parameter 0
 * decides which panels appear.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.LineType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.hwtab.confedit.paramtypes.AlarmLineParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.AlkoLanitParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.BitOptionsParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.BoolParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.BoolWithComboParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.DelegationParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.DingoMultiplicatorParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.GateSmParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.KeyParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ParamPanel.AccessPointsFilter;
import com.zennenia.tc.hwtab.confedit.paramtypes.PortReaderParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.RangeParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ReaderLedParamPanelU;
import com.zennenia.tc.hwtab.confedit.paramtypes.SpinnerParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.ZoneLimitParamPanel;
import com.zennenia.tc.hwtab.confedit.portmap.LogicLine;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DeviceConfEditorU extends TCDialog
{
    /**
     * Used only by shrinkAndShowDialog: the content width becomes the larger of the packed
     * preferred width and 1040, and the height is fixed at 800.
     */
    private static final int minWindowWidth = 1040, minWindowHeight = 800;
    /**
     * Upper bound on port map entries. generateErrorReport reports an error above it, and
     * onMainPanelChanged refuses to match a saved configuration while the map is longer than this.
     */
    private static final int maxMappingsCount = 43;
    private static final int defaultButtonsWidth = 40, defaultButtonsHeight = 40;
    /**
     * Text of the "custom" item that, when present, sits at index 0 of configName. The code
     * recognises it with instanceof String rather than by comparing text, so any String item at
     * index 0 is treated as the custom entry.
     */
    private static final String customString = Common.getStr("DeviceConfEditor.Custom");

    private static boolean isOsdpEnabled(int iId){return Globals.get().getInt("MISC_OSDP_ENABLED")>0;}

    private JPanel northPanel;
    private FilterableComboBox configName;
    private ToolButton renameButton;
    private ToolButton removeButton;
    private ToolButton exportButton;
    private ToolButton importButton;
    private ToolButton excelButton;
    private JTabbedPane tabbedPane;
    private OsdpEditTab osdpEditTab;
    private JPanel tabbedPanel;
    private JPanel southPanel;
    private JCheckBox basicButton;
    private JButton okButton;
    private JButton cancelButton;
    private AccessPointPanel mainPanel;
    private JScrollPane scrollPane;
    private JPanel upTabbedpanel;
    private FilterableComboBox objectTypeChanger;

    /**
     * Working copy edited by every panel and returned by execute on OK. customConf holds the last
     * unsaved state, so that selecting the custom item copies it back into deviceConf.
     */
    private DeviceConf deviceConf;
    private DeviceConf customConf;
    /**
     * Set only by onOkButtonPressed after validation passes; execute reads it to decide between
     * returning deviceConf and null.
     */
    private boolean okPressed = false;

    /**
     * Indexed by branch number; true entries decide which panels, logic lines and port families
     * exist. Some code reads fixed indexes directly (39, 32, 34, 47, 120 and others), so the array
     * must be at least that long.
     */
    private boolean[] branchAvail;
    private DevVar.ConfigurationStyle style;
    /**
     * Device ids this configuration applies to. The OSDP tab is built only when there is exactly
     * one, and inactivateNotSelectedAlarmLines walks all of them.
     */
    private final int[] devs;

    /**
     * True only while onTabbedPaneStateChanged runs. The type combo's listener then only re-marks
     * errors instead of running the full onMainPanelChanged processing, because a tab switch is
     * not a user edit.
     */
    private boolean onTabStateChange = false;

    /**
     * Scrollable content of the selected tab. It owns every ParamPanel built in its constructor,
     * while refilter lays out only those that match showBasic, apFilter and type. Its notifier
     * listeners are copied onto each terminal combo, so edits in any row reach the dialog.
     */
    private class AccessPointPanel extends JPanel implements Notifier
    {
        /**
         * Height of one terminal row: the label sits at y 5 and the combo at y 25 inside each row
         * panel.
         */
        private static final int CLAMP_EDITOR_HEIGHT = 50;

        /**
         * Editor for one logic line's mapping to a physical port. portBox holds a "not selected"
         * String first and then PortSelecter items; inversionBox offers the selected port's normal
         * and inverted names and is visible only while a port is chosen. Every change is written
         * straight into deviceConf's port map.
         */
        private class KlemmComboBox extends JPanel implements Notifier
        {
            private LogicLine line;
            private int ledCPort = 0;
            private FilterableComboBox portBox;
            private FilterableComboBox inversionBox;

            /**
             * Uses absolute bounds, with the inversion box placed to the right of the port box.
             * The inversion box starts hidden until onPortChanged fills it.
             */
            private void init()
            {
                setLayout(null);
                portBox = new FilterableComboBox();
                portBox.setBounds(0, 0, 250, 20);
                add(portBox);

                inversionBox = new FilterableComboBox();
                inversionBox.setBounds(255, 0, 285, 20);
                inversionBox.setVisible(false);
                add(inversionBox);
            }

            /**
             * Row for an ordinary logic line; its source access point comes from the panel's
             * apFilter at the moment data changes.
             */
            public KlemmComboBox(LogicLine l)
            {
                init();
                line = l;
            }

            public KlemmComboBox(int port)
            {
                init();
                line = new LogicLine(54);
                ledCPort = port;
            }

            private void dataChanged()
            {
                int ap = line.getLine() == 54 ? ledCPort : AccessPointsFilter.getAPorZero(apFilter);
                boolean portFound = false;
                for(int i = 0; i < deviceConf.getPortMap().size(); ++i) {
                    if(deviceConf.getPortMap().get(i).getSourceAp() == ap &&
                       deviceConf.getPortMap().get(i).getSourceLine().getLine() == line.getLine()) {
                        portFound = true;
                        if(portBox.getSelectedItem() instanceof String)
                        {
                            deviceConf.getPortMap().remove(i);
                        }
                        else
                        {
                            deviceConf.getPortMap().get(i).setTargetPort(((Port.PortSelecter) portBox.getSelectedItem()).getPort((String) inversionBox.getSelectedItem()));
                        }
                        // Only the first match is touched, so the code relies on at most one entry
                        // per access point and line.
                        break;
                    }
                }

                // No entry is added for "not selected" when none existed, so clearing an unmapped
                // line leaves the map unchanged.
                if(!portFound && !(portBox.getSelectedItem() instanceof String)) {
                    deviceConf.getPortMap().add(new PortMapEntry(
                        line,
                        ap,
                        ((Port.PortSelecter) portBox.getSelectedItem()).getPort((String) inversionBox.getSelectedItem())));
                }

                notifyNotifierListeners();
            }

            /**
             * The inversion listeners are detached while the inversion box is refilled, because
             * removeAllItems and addItem fire action events that would call dataChanged with a
             * half-built list. They are reattached before the single dataChanged call at the end.
             */
            private void onPortChanged() {
                ActionListener[] inversionBoxListeners = inversionBox.getActionListeners();
                for(ActionListener l : inversionBoxListeners) {
                    inversionBox.removeActionListener(l);
                }

                if(portBox.getSelectedItem() instanceof String) {
                    inversionBox.removeAllItems();
                    inversionBox.setVisible(false);
                }
                else if(portBox.getSelectedItem() instanceof Port.PortSelecter) {
                    Port.PortSelecter p = (Port.PortSelecter) portBox.getSelectedItem();
                    inversionBox.removeAllItems();
                    // The non-inverted name is added first and the inverted one second;
                    // setSelectedItem relies on the same names to pick the stored inversion.
                    inversionBox.addItem(p.getInvName(false));
                    inversionBox.addItem(p.getInvName(true));
                    inversionBox.setVisible(true);
                }

                for(ActionListener l : inversionBoxListeners) {
                    inversionBox.addActionListener(l);
                }
                dataChanged();
            }

            private void onInversionChanged() {
                dataChanged();
            }

            /**
             * Returns null for "not selected". Otherwise it asks the selected PortSelecter for the
             * Port matching the chosen inversion name.
             */
            public Port getSelectedPort()
            {
                if(portBox.getSelectedItem() instanceof String)
                {
                    return null;
                }
                return ((Port.PortSelecter) portBox.getSelectedItem()).getPort((String) inversionBox.getSelectedItem());
            }

            /**
             * Listeners are attached only after refilter has added the items, so filling the list
             * never writes to the port map. refilter then restores the stored selection through
             * these listeners, which rewrites the same entry; the notifier listeners are attached
             * after that, so the rewrite is not reported as a change.
             */
            public void startActionListener()
            {
                portBox.addActionListener(e -> onPortChanged());

                inversionBox.addActionListener(e -> onInversionChanged());
            }

            /**
             * Accepts only the "not selected" String or PortSelecter items; any other object is
             * ignored.
             */
            public void addItem(Object anObject) {
                if(anObject instanceof String)
                {
                    portBox.addItem(anObject);
                }
                else
                {
                    if(anObject instanceof Port.PortSelecter)
                    {
                        portBox.addItem((Port.PortSelecter)anObject);
                    }
                }
            }

            /**
             * For a Port, it selects the PortSelecter that contains it and then the inversion name
             * matching the port's inversion flag. The loop does not break, so if several selecters
             * contain the port, the last one wins.
             */
            public void setSelectedItem(Object anObject)
            {
                if(anObject instanceof String)
                {
                    portBox.setSelectedItem(anObject);
                }
                else
                {
                    if(anObject instanceof Port)
                    {
                        for(int i = 0;i < portBox.getItemCount();i++)
                        {
                            if(portBox.getItemAt(i) instanceof Port.PortSelecter &&
                               ((Port.PortSelecter)portBox.getItemAt(i)).contain((Port) anObject))
                            {
                                portBox.setSelectedIndex(i);
                                inversionBox.setSelectedItem(((Port.PortSelecter)portBox.getItemAt(i)).getInvName(((Port) anObject).getInversion()));
                            }
                        }
                    }
                }
            }

            public boolean markIncorrect()
            {
                int ap = line.getLine() == 54 ? ledCPort : AccessPointsFilter.getAPorZero(apFilter);
                setIncorrect(false);

                if(portBox.getSelectedItem() instanceof String || !line.isOut())
                {
                    return true;
                }

                // another visible output mapped to the same port
                for(PortMapEntry entry : deviceConf.getPortMap()) {
                    if(!(entry.getSourceAp() == ap && entry.getSourceLine().equals(line)) &&
                       (entry.getSourceLine().getLine() == 54 || entry.getSourceLine().isAvaliableForHwConf(HwConf.getHwConfByNum(getApTypeNum(entry.getSourceAp()))))
                        && getSelectedPort().getPort() == entry.getTargetPort().getPort()) {
                        setIncorrect(true);
                        return false;
                    }
                }
                return true;
            }

            /**
             * Marks or clears both combos through the "JComponent.outline" client property:
             * "error" draws the error outline and null removes it.
             */
            private void setIncorrect(boolean incorrect)
            {
                Object validationProperty = incorrect ? "error" : null;
                portBox.putClientProperty("JComponent.outline", validationProperty);
                inversionBox.putClientProperty("JComponent.outline", validationProperty);
            }
        }

        /**
         * Empty marker kept in components to fix where refilter and exportToExcel insert the
         * terminal rows. Its value and export methods do nothing, because the rows are built from
         * the port map rather than stored in the panel.
         */
        private class KlemmsParamsPanel extends ParamPanel
        {
            public KlemmsParamsPanel(DeviceConf xDeviceConf) {
                super(xDeviceConf);
            }

            @Override
            public void updateValueByData() {
            }

            @Override
            public void onValueChange() {
            }

            @Override
            public void exportToExcel(XlReportWriter writer) throws ReportingException {
            }
        }

        /**
         * Every parameter panel this dialog can show, in display order. refilter only chooses from
         * it, so the order of the add calls below is the on-screen order.
         */
        Vector<ParamPanel> components;
        /**
         * Rebuilt by every refilter with the terminal combos currently on screen; markIncorrect
         * walks it.
         */
        Vector<KlemmComboBox> klemmComboBoxes;
        /**
         * When true, only panels and lines marked basic are laid out.
         */
        boolean showBasic;
        HwConf type;
        /**
         * 16 on the common tab, or 1, 2, 4 or 8 for access points one to four; set by
         * onTabbedPaneStateChanged before the type combo triggers refilter.
         */
        int apFilter;
        private ActionListener componentsChangeListener;

        /**
         * Reads deviceConf, style, branchAvail and objectTypeChanger from the dialog, so it must
         * run after openStoredConfiguration and after initializeCenterPanel has created the type
         * combo. Panels are tagged with chained setters. refilter keeps a panel on the common tab
         * only when its filter is 16; on a point tab it keeps it only when HwConf.isShowPanel
         * accepts it for the chosen type and its filter includes that point.
         */
        public AccessPointPanel(){
            setLayout(null);
            componentsChangeListener = e -> onComponentsChange();

            String sec = Common.getStr("DeviceConfEditor.sec");
            String ms = Common.getStr("DeviceConfEditor.ms");

            components = new Vector<ParamPanel>();
            // Seven reader panels per access point: B, A and X normal, then B and A for the EXT
            // and DINGO types. The second argument is the point index, matched by filter 1, 2, 4
            // or 8, and only normal B and A are basic.
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(1));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(1));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL).setCommon().setAPFilter(1));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(1));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(1));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(1));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(1));

            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(2));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(2));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL).setCommon().setAPFilter(2));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(2));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(2));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(2));
            components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(2));

            // Points three and four exist only for a four-point style; with two points, none of
            // their reader or bit-option panels are created.
            if(style.getApCount() == 4) {
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(4));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(4));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL).setCommon().setAPFilter(4));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(4));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(4));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(4));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(4));

                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(8));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL).setBasic().setCommon().setAPFilter(8));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL).setCommon().setAPFilter(8));

                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(8));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT).setCommon().setAPFilter(8));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(8));
                components.add(new PortReaderParamPanel(deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO).setCommon().setAPFilter(8));
            }

            // The terminal marker is placed here, so terminal rows appear between the gate panel
            // and the range panels that follow.
            components.add(new GateSmParamPanel(deviceConf, true).setGate().setBasic());

            components.add(new KlemmsParamsPanel(deviceConf));

            components.add(new RangeParamPanel(deviceConf, 3, sec, 50, 60000, null, null).setDoor());
            components.add(new RangeParamPanel(deviceConf, 4, sec, 1000, 60000, null, Common.getStr("DeviceConfEditor.Param.4.value60000")).setDoor());
            components.add(new RangeParamPanel(deviceConf, 5, sec, 500, 60000, null, null).setDoor().setBasic());

            components.add(new RangeParamPanel(deviceConf, 7, sec, 50, 10000, null, null).setGate());
            components.add(new RangeParamPanel(deviceConf, 8, sec, 0, 10000, null, null).setGate());

            components.add(new RangeParamPanel(deviceConf, 11, sec, 1000, 60000, null, null).setGate().setBasic());
            components.add(new RangeParamPanel(deviceConf, 12, sec, 1000, 60000, null, null).setGate().setBasic());
            components.add(new RangeParamPanel(deviceConf, 13, sec, 0, 5000, null, null).setGate());
            components.add(new RangeParamPanel(deviceConf, 15, sec, 1000, 60000, null, Common.getStr("DeviceConfEditor.Param.15.value60000")).setGate().setBasic());
            components.add(new RangeParamPanel(deviceConf, 16, sec, 0, 60000, null, null).setGate());
            components.add(new RangeParamPanel(deviceConf, 17, sec, 0, 5000, Common.getStr("DeviceConfEditor.Param.17.value0"), null).setGate());

            components.add(new RangeParamPanel(deviceConf, 20, sec, 500, 60000, null, null).setTurn().setBasic());
            components.add(new RangeParamPanel(deviceConf, 24, sec, 10, 60000, null, null).setTurn());
            components.add(new BoolParamPanel(deviceConf, 30, 14).setDoor().setTurn().setGate());
            components.add(new RangeParamPanel(deviceConf, 25, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.25.value60000")).setDoor().setTurn().setGate().setAPFilter(16));
            // Parameters 9 and 10 appear only when branchAvail matches one of the listed
            // controller branch sets, as decided by DeviceConf.isBranchAvail.
            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e310Branches, ControllerInfo.e210Branches))
            {
                components.add(new RangeParamPanel(deviceConf, 9, sec, 0, 60000, null, null).setCommon().setAPFilter(16));
                components.add(new RangeParamPanel(deviceConf, 10, sec, 1000, 60000, null, null).setCommon().setAPFilter(16));
            }

            components.add(new KeyParamPanel(deviceConf, 26, (Common.getStr("DeviceConfEditor.Param.26"))).setGate());

            components.add(new BoolParamPanel(deviceConf, 30, 0).setGate());
            components.add(new BoolParamPanel(deviceConf, 30, 1).setGate());
            components.add(new BoolParamPanel(deviceConf, 30, 2).setTurn().setBasic());
            components.add(new BoolParamPanel(deviceConf, 30, 3).setTurn().setBasic());
            components.add(new BitOptionsParamPanel(deviceConf, 30, 4, 1).setDoor());
            // Reads branch 39 directly from branchAvail instead of through a branch set.
            if(branchAvail[39])
            {
                components.add(new BoolParamPanel(deviceConf, 30, 5).setDoor().setBasic());
                components.add(new BoolParamPanel(deviceConf, 30, 6).setDoor().setBasic());
            }
            components.add(new BoolParamPanel(deviceConf, 30, 7).setDoor());
            // Bit options at offsets 8 to 11 of parameter 30 are split one per access point by
            // filter: offset 8 goes to point one, 9 to point two, and so on.
            components.add(new BitOptionsParamPanel(deviceConf, 30, 8, 1).setDoor().setTurn().setBasic().setAPFilter(1));
            components.add(new BitOptionsParamPanel(deviceConf, 30, 9, 1).setDoor().setTurn().setBasic().setAPFilter(2));
            if(style.getApCount() == 4) {
                components.add(new BitOptionsParamPanel(deviceConf, 30, 10, 1).setDoor().setTurn().setBasic().setAPFilter(4));
                components.add(new BitOptionsParamPanel(deviceConf, 30, 11, 1).setDoor().setTurn().setBasic().setAPFilter(8));
            }
            components.add(new BoolParamPanel(deviceConf, 30, 12).setReg());
            components.add(new BoolParamPanel(deviceConf, 30, 13).setCommon());

            components.add(new RangeParamPanel(deviceConf, 31, sec, 10, 500, null, null).setTurn());
            components.add(new RangeParamPanel(deviceConf, 32, sec, 10, 60000, null, null).setDoor().setTurn().setGate());
            components.add(new RangeParamPanel(deviceConf, 33, sec, 0, 5000, Common.getStr("DeviceConfEditor.Param.33.value0"), null).setDoor());

            // Four-bit groups of parameter 34, one per access point, with offsets stepping by 4:
            // point one at 0, point two at 4, point three at 8, point four at 12.
            components.add(new BitOptionsParamPanel(deviceConf, 34, 0, 4).setDoor().setAPFilter(1));
            components.add(new BitOptionsParamPanel(deviceConf, 34, 4, 4).setDoor().setAPFilter(2));
            if(style.getApCount() == 4) {
                components.add(new BitOptionsParamPanel(deviceConf, 34, 8, 4).setDoor().setAPFilter(4));
                components.add(new BitOptionsParamPanel(deviceConf, 34, 12, 4).setDoor().setAPFilter(8));
            }

            // Same four-bit-per-point split as parameter 34, for turnstile panels of parameter 35.
            components.add(new BitOptionsParamPanel(deviceConf, 35, 0, 4).setTurn().setBasic().setAPFilter(1));
            components.add(new BitOptionsParamPanel(deviceConf, 35, 4, 4).setTurn().setBasic().setAPFilter(2));
            if(style.getApCount() == 4) {
                components.add(new BitOptionsParamPanel(deviceConf, 35, 8, 4).setTurn().setBasic().setAPFilter(4));
                components.add(new BitOptionsParamPanel(deviceConf, 35, 12, 4).setTurn().setBasic().setAPFilter(8));
            }

            components.add(new DelegationParamPanel(deviceConf).setCommon().setAPFilter(16));
            components.add(new ReaderLedParamPanelU(deviceConf, DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e4Branches)).setCommon().setBasic().setAPFilter(16));

            if(branchAvail[32] || branchAvail[34])
            {
                components.add(new BitOptionsParamPanel(deviceConf, 38, 0, 1).setTurn().setBasic());
            }

            components.add(new BoolParamPanel(deviceConf, 38, 1).setGate());
            components.add(new BoolParamPanel(deviceConf, 38, 2).setCommon().setAPFilter(16));
            components.add(new BoolParamPanel(deviceConf, 38, 3).setCommon().setAPFilter(16));
            components.add(new BoolParamPanel(deviceConf, 38, 4).setCommon().setAPFilter(16));
            components.add(new BitOptionsParamPanel(deviceConf, 38, 5, 2).setGate());
            components.add(new BoolParamPanel(deviceConf, 38, 7).setDoor());
            components.add(new ZoneLimitParamPanel(deviceConf).setCommon().setAPFilter(16));

            components.add(new RangeParamPanel(deviceConf, 39, sec, 0, 60000, null, Common.getStr("DeviceConfEditor.Param.39.value60000")).setCommon());

            // These eight panels cover parameters 40 and 41 in four-bit steps. Each has its own
            // caption, and none sets an access point filter.
            components.add(new BitOptionsParamPanel(deviceConf, 40, 0, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.0.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 40, 4, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.4.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 40, 8, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.8.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 40, 12, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.40.12.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 41, 0, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.0.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 41, 4, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.4.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 41, 8, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.8.Custom")).setTurn());
            components.add(new BitOptionsParamPanel(deviceConf, 41, 12, 4).setCustomName(Common.getStr("DeviceConfEditor.Param.41.12.Custom")).setTurn());

            components.add(new RangeParamPanel(deviceConf, 42, sec, 50, 10000, null, null).setCommon().setAPFilter(16));
            components.add(new RangeParamPanel(deviceConf, 43, sec, 100, 10000, null, null).setGate());

            // Parameter 44 gets a spinner whose upper limit depends on the branch: 255 for
            // branches 47, 46 or 59, and 247 for branch 60. If both conditions hold, both panels
            // are added.
            if(branchAvail[47] || branchAvail[46] || branchAvail[59])
            {
                components.add(new SpinnerParamPanel(deviceConf, Common.getStr("DeviceConfEditor.Param.44.bolid"), 44, 0, 8, 1, 255).setCommon().setBasic());
            }
            if(branchAvail[60])
            {
                components.add(new SpinnerParamPanel(deviceConf, Common.getStr("DeviceConfEditor.Param.44.rubezh"), 44, 0, 8, 1, 247).setCommon().setBasic());
            }

            components.add(new BitOptionsParamPanel(deviceConf, 47, 6, 2).setHelpButton("DeviceConfEditor.Param.BitOptionsHelp").setCommon().setAPFilter(16));
            components.add(new DingoMultiplicatorParamPanel(deviceConf).setCommon().setAPFilter(16));
            components.add(new AlkoLanitParamPanel(deviceConf).setCommon().setBasic().setAPFilter(16));

            components.add(new BitOptionsParamPanel(deviceConf, 51, 0, 1).setCommon().setAPFilter(16));
            components.add(new BoolParamPanel(deviceConf, 51, 1).setCommon().setAPFilter(16));
            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e310Branches, ControllerInfo.e210Branches))
            {
                components.add(new BoolParamPanel(deviceConf, 51, 4).setCommon().setAPFilter(16));
            }
            components.add(new BoolParamPanel(deviceConf, 51, 2).setDoor());
            if(branchAvail[34] || branchAvail[42] || branchAvail[56] || branchAvail[57])
            {
                components.add(new BitOptionsParamPanel(deviceConf, 51, 8, 2).setCommon());
                components.add(new BitOptionsParamPanel(deviceConf, 51, 10, 2).setCommon());
            }
            components.add(new BoolParamPanel(deviceConf, 51, 12).setCommon().setAPFilter(16));
            components.add(new BoolParamPanel(deviceConf, 51, 13).setCommon().setAPFilter(16));
            components.add(new BoolParamPanel(deviceConf, 51, 14).setCommon().setAPFilter(16));
            components.add(new BoolParamPanel(deviceConf, 51, 15).setCommon().setAPFilter(16));

            components.add(new RangeParamPanel(deviceConf, 52, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.52.value60000")).setCommon().setBasic().setAPFilter(16));
            components.add(new RangeParamPanel(deviceConf, 53, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.53.value60000")).setCommon().setBasic().setAPFilter(16));

            // Built through the range builder: values 10 to 100 in steps of 1, displayed with the
            // format "%.0f0", so a stored 25 is shown as "250" ms.
            components.add(new RangeParamPanel.RangeParamPanelBuilder(deviceConf, 2, ms, 10, 100).increment(1).viewValueFormat("%.0f0").build().setCommon().setBasic().setAPFilter(16));
            components.add(new RangeParamPanel(deviceConf, 31, sec, 10, 500, null, null).setCommon().setAPFilter(16));

            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e210Branches) || branchAvail[120])
            {
                components.add(new BoolParamPanel(deviceConf, 54, 9).setCommon().setAPFilter(16));
            }

            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches, ControllerInfo.e310Branches, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e210Branches))
            {
                components.add(new BoolParamPanel(deviceConf, 54, 10).setCommon().setAPFilter(16));
            }

            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches, ControllerInfo.e2Branches, ControllerInfo.e4Branches))
            {
                components.add(new BoolWithComboParamPanel(deviceConf, 54, 11, 0, 42, 12, 0).setCommon().setAPFilter(16));
            }

            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e4Branches))
            {
                components.add(new BoolWithComboParamPanel(deviceConf, 54, 12, 0, 69, 38, 1).setCommon().setAPFilter(16));
            }

            // One alarm line panel per access point filter. inactivateNotSelectedAlarmLines later
            // reads every AlarmLineParamPanel in components by its filter.
            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e310Branches))
            {
                components.add(new AlarmLineParamPanel(deviceConf, 1).setCommon().setBasic().setAPFilter(1));
                components.add(new AlarmLineParamPanel(deviceConf, 1).setCommon().setBasic().setAPFilter(2));
            }

            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e4Branches))
            {
                components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(1));
                components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(2));
                components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(4));
                components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(8));
            }

            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e4Branches))
            {
                components.add(new BoolParamPanel(deviceConf, 60, 0).setCommon().setAPFilter(16));
            }

            // On e210 branches the gate type is taken out of the type combo, so no access point
            // can be switched to a gate there.
            if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e210Branches))
            {
                objectTypeChanger.removeItem(HwConf.GATE);
            }

            // One shared listener for all panels; onComponentsChange drops events while
            // updateComponents is loading data.
            for(ParamPanel p : components)
            {
                p.addChangeListener(componentsChangeListener);
            }

            // Children are absolutely positioned, so on resize each one is widened to the panel
            // width minus 10 while its height is kept.
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    for(Component c : AccessPointPanel.this.getComponents())
                    {
                        c.setSize(AccessPointPanel.this.getWidth()-10, c.getHeight());
                    }
                }
            });
        }

        /**
         * Forwards a panel edit to the notifier listeners, normally onMainPanelChanged, unless
         * updateComponents is loading values into the panels.
         */
        private void onComponentsChange() {
            if(updatingComponents) return;
            notifyNotifierListeners();
        }

        private boolean updatingComponents = false;
        /**
         * Pushes deviceConf into every panel with notifications suppressed, so loading a
         * configuration is not treated as a user edit that would re-run matching and overwrite
         * customConf.
         */
        public void updateComponents()
        {
            updatingComponents = true;
            for(ParamPanel p : components) {
                p.updateValueByData();
            }
            updatingComponents = false;
        }

        public void setShowBasic(boolean showBasic)
        {
            this.showBasic = showBasic;
        }

        public void setType(HwConf type)
        {
            this.type = type;
        }

        public void setAPFilter(int apFilter)
        {
            this.apFilter = apFilter;
        }

        /**
         * Writes the reader panels into deviceConf. The first reader clears the data location
         * once. Readers visible for their access point's current type are saved first; the first
         * failure clears the location again, stores temp data and returns false. Hidden readers
         * are saved only after all visible ones succeed, so visible choices take precedence, and
         * temp data is refreshed at the end.
         */
        public boolean checkDeviceConf()
        {
            Vector<PortReaderParamPanel> saveAfterVisiblePanels = new Vector<>();
            boolean portReaderCleaned = false;
            for (ParamPanel p : components) {
                if (p instanceof PortReaderParamPanel) {
                    PortReaderParamPanel portReader = (PortReaderParamPanel) p;
                    if (!portReaderCleaned) {
                        portReader.clearDataLocation();
                        portReaderCleaned = true;
                    }

                    // The reader's filter is turned into an access point index, and that point's
                    // type nibble from parameter 0 decides whether the reader counts as visible.
                    int ap = AccessPointsFilter.getAPorZero(portReader.getAPFilter());

                    HwConf confType = HwConf.getHwConfByNum(getApTypeNum(ap));
                    if (confType.isShowPanel(portReader)) {
                        if (!portReader.saveToData()) {
                            portReader.clearDataLocation();
                            saveTempDataToDeviceConf();
                            return false;
                        }
                    } else {
                        saveAfterVisiblePanels.add(portReader);
                    }
                }
            }

            for(PortReaderParamPanel portReader : saveAfterVisiblePanels)
            {
                portReader.saveToData();
            }

            saveTempDataToDeviceConf();
            return true;
        }

        /**
         * Refreshes error outlines without changing data. Visible readers are checked against each
         * other as a group, then each on-screen terminal combo checks for output port clashes.
         */
        public void markIncorrect()
        {
            Vector<PortReaderParamPanel> portReaders = new Vector<>();

            for(ParamPanel p:components)
            {
                if(p instanceof PortReaderParamPanel)
                {
                    int ap = AccessPointsFilter.getAPorZero(p.getAPFilter());

                    HwConf confType = HwConf.getHwConfByNum(getApTypeNum(ap));
                    if (confType.isShowPanel(p))
                    {
                        portReaders.add((PortReaderParamPanel) p);
                    }
                }
            }

            for(PortReaderParamPanel p:portReaders)
            {
                p.markFromVector(portReaders);
            }

            for (KlemmComboBox comboBox : klemmComboBoxes)
            {
                comboBox.markIncorrect();
            }
        }

        /**
         * Appends a numbered list of problems to sb and returns true if any were added. Problems
         * covered: duplicate readers, an output port used twice by visible lines, too many
         * mappings, and, unless ignoreAvaliablePorts is set, disabled OSDP ports or readers beyond
         * the style's point count. When visible outputs do not clash, entries hidden for their
         * point's type are pruned and the port map is rewritten.
         */
        public boolean generateErrorReport(StringBuilder sb, boolean ignoreAvaliablePorts)
        {
            // n is the next item number; it starts at 1, so a result of n != 1 means at least one
            // item was appended.
            int n = 1;
            if(!checkDeviceConf())
            {
                sb.append(n++).append(". ").append(Common.getStr("DeviceConfEditor.Error.EqualsPortReaders"));
            }

            boolean isIncorrect = false;
            Vector<PortMapEntry> correctPortMap = new Vector<>();
            Vector<PortMapEntry> invisiblePortmap = new Vector<>();
            Vector<Integer> portErrorShow = new Vector<>();
            for (PortMapEntry entry : deviceConf.getPortMap()) {
                HwConf confType = HwConf.getHwConfByNum(getApTypeNum(entry.getSourceAp()));
                if (entry.getSourceLine().getLine() != 54 && !entry.getSourceLine().isAvaliableForHwConf(confType)) {
                    invisiblePortmap.add(entry);
                    continue;
                }
                // Example: two visible outputs both on port 5 produce one message for port 5,
                // because portErrorShow records reported ports. Later clashes on port 5 only set
                // isIncorrect. The clashing entry is still added to correctPortMap.
                if (entry.getSourceLine().isOut()) {
                    for (PortMapEntry correctEntry : correctPortMap) {
                        if (correctEntry.getTargetPort().getPort() == entry.getTargetPort().getPort()) {
                            if (!portErrorShow.contains(correctEntry.getTargetPort().getPort())) {
                                sb.append(n++).append(". ").append(String.format(Common.getStr("DeviceConfEditor.Error.OutPortUsedMoreThanOnce"),
                                        correctEntry.getTargetPort().getBasicName()));
                                portErrorShow.add(correctEntry.getTargetPort().getPort());
                            }
                            isIncorrect = true;
                            break;
                        }
                    }
                }
                correctPortMap.add(entry);
            }

            // The port map is rewritten only when visible outputs are consistent. Hidden entries
            // are then kept unless they are outputs whose port number is already used by a kept
            // entry, and the result is visible entries in their original order followed by the
            // surviving hidden ones.
            if (!isIncorrect) {
                for (PortMapEntry entry : invisiblePortmap) {
                    // Reset for each hidden entry, so one dropped entry does not cause later ones
                    // to be dropped.
                    isIncorrect = false;
                    if (entry.getSourceLine().isOut()) {
                        for (PortMapEntry correctEntry : correctPortMap) {
                            if (correctEntry.getTargetPort().getPort() == entry.getTargetPort().getPort()) {
                                isIncorrect = true;
                                break;
                            }
                        }
                    }
                    if (!isIncorrect) {
                        correctPortMap.add(entry);
                    }
                }
                deviceConf.setPortMap(new ArrayList<>(correctPortMap));
            }

            // Counted after pruning, so hidden entries dropped above do not count toward the limit
            // of 43.
            if(deviceConf.getPortMap().size() > maxMappingsCount)
            {
                sb.append(n++).append(". ").append(Common.getStr("DeviceConfEditor.Error.ManyPortMaps"));
            }

            // OK passes false and the Excel export and rename pass true. The selected port value
            // is 0-based, so adding 1 gives the port number in the message. On e2, e310 and e210
            // branches, port 3 and above must be in use on the OSDP tab when that tab exists.
            if(!ignoreAvaliablePorts) {
                boolean duplicatePorts = false;
                for (ParamPanel p : components) {
                    if (p instanceof PortReaderParamPanel) {
                        PortReaderParamPanel portReader = (PortReaderParamPanel) p;

                        int port = portReader.getSelectedPortValue() + 1;
                        if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e310Branches, ControllerInfo.e210Branches) && port >= 3)
                        {
                            if(osdpEditTab != null && !osdpEditTab.isUsedPort(port))
                            {
                                sb.append(n++).append(". ").append(String.format(Common.getStr("DeviceConfEditor.Error.OsdpDeviceIsDisabled"), port));
                            }
                        }

                        // Reported once at most. The condition is a reader for an access point
                        // above the style's point count, while the type combo is not on its first
                        // item and the reader uses a port at or above the style's minimum port
                        // count.
                        if(!duplicatePorts &&
                           deviceConf.getStyle().getApCount() < portReader.getAp() &&
                           objectTypeChanger.getSelectedIndex() > 0 &&
                           portReader.getSelectedPortValue() >= style.getMinPortCount()) {
                            duplicatePorts = true;

                            sb.append(n++).append(". ").append(Common.getStr("DeviceConfEditor.Error.MoreThenMinPortCount"));
                        }
                    }
                }
            }

            return n != 1;
        }

        /**
         * Clears deviceConf's temp data and lets every reader panel, visible or not, write its
         * temp data again.
         */
        private void saveTempDataToDeviceConf()
        {
            deviceConf.clearTempData();

            for(ParamPanel p : components)
            {
                if(p instanceof PortReaderParamPanel)
                {
                    PortReaderParamPanel portReader = (PortReaderParamPanel) p;

                    portReader.saveToTempData();
                }
            }
        }

        /**
         * Writes one block per configured access point. Parameter 0 packs a 4-bit type per point:
         * with 0x0021, point one has type 1, point two has type 2, and points three and four are 0
         * and skipped. Each block has a name row and a type row, then the point's panels, then an
         * empty ROW-NEWAP row. Row and cell names must exist in the template.
         */
        public void exportToExcel(XlReportWriter writer)throws ReportingException, XlReportWriter.EndRequest
        {
            int types = deviceConf.getParam(0);

            for(int nPoint = 0; nPoint < style.getApCount(); ++nPoint)
            {
                int pointType = (types >> nPoint*4) & 0xF;
                if(pointType == 0) continue;

                writer.beginRow("ROW-APNAME");
                writer.setValue("APNAME", Common.getStr("DeviceConfEditor.AccessPoint" + (nPoint + 1)));
                writer.endRow();

                writer.beginRow("ROW-PARAMVALUE");
                writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Type"));
                HwConf conf = HwConf.getHwConfByNum(pointType);
                if(conf == HwConf.NO_DATA)
                {
                    writer.setValue("VALUE", Common.getStr("TurnStateData.HwConf.NotSelected"));
                }
                else
                {
                    writer.setValue("VALUE", conf.toString());
                }
                writer.endRow();

                if(conf != HwConf.NO_DATA) {
                    for (ParamPanel p : components) {
                        // Panels whose filter does not include this point are skipped, and the
                        // terminal marker expands into one row per port map entry.
                        if (!p.isAPInFilter(AccessPointsFilter.getAPFilter(nPoint))) continue;

                        if (p instanceof KlemmsParamsPanel) {
                            for (LogicLine l : LogicLine.getAvailableLines()) {
                                boolean lineAvaliable = false;
                                // A line is exported only if at least one available branch
                                // supports it and it is available for this point's type. Its
                                // entries are then matched by line number and by source ap equal
                                // to the 0-based point index.
                                for (int i = 0; i < branchAvail.length; i++) {
                                    if (branchAvail[i] && l.isAvailableInBranch(i)) {
                                        lineAvaliable = true;
                                        break;
                                    }
                                }

                                if (!lineAvaliable) continue;
                                if (!l.isAvaliableForHwConf(conf)) continue;
                                for (PortMapEntry entry : deviceConf.getPortMap()) {
                                    if (entry.getSourceLine().getLine() == l.getLine() && entry.getSourceAp() == nPoint) {
                                        writer.beginRow("ROW-PARAMVALUE");
                                        writer.setValue("PARAM", entry.getSourceLine().toString());
                                        writer.setValue("VALUE", entry.getTargetPort().getName(deviceConf.getStyle().getBranchId()));
                                        writer.endRow();
                                    }
                                }
                            }
                        } else {
                            // Ordinary panels are exported only when the point's type would show
                            // them, matching what the tab displays.
                            if (!conf.isShowPanel(p)) continue;

                            p.exportToExcel(writer);
                        }
                    }


                    writer.beginRow("ROW-NEWAP");
                    writer.endRow();
                }
            }
        }
        /**
         * Rebuilds the panel's contents from scratch for the current showBasic, apFilter and type,
         * stacking rows top to bottom from y 5. Terminal rows replace the marker panel, and the
         * final y becomes the preferred height, so the scroll pane can scroll the whole list.
         */
        private void refilter()
        {
            removeAll();
            klemmComboBoxes = new Vector<>();

            int y = 5;
            for(ParamPanel p : components)
            {
                if(p instanceof KlemmsParamsPanel)
                {
                    // Общие клеммы
                    for(LogicLine l : LogicLine.getAvailableLines())
                    {
                        if(showBasic && !l.isBasic()) continue;
                        if(l.getLine() == 54) continue;
                        boolean lineAvaliableForThisHw = false;
                        for(int i = 0; i < branchAvail.length; i++) {
                            if(branchAvail[i] && l.isAvailableInBranch(i)) {
                                lineAvaliableForThisHw = true;
                                break;
                            }
                        }

                        if(!lineAvaliableForThisHw) continue;
                        // The common tab lists only common lines; a point tab lists only lines
                        // available for the chosen type when a type is set.
                        if(apFilter == 16 && !l.isCommon()) continue;
                        if(AccessPointsFilter.isAnyAp(apFilter) && type != null && !l.isAvaliableForHwConf(type)) continue;

                        JPanel newKlemmPanel = new JPanel(null);
                        newKlemmPanel.setBounds(5, y, getWidth()-10, CLAMP_EDITOR_HEIGHT);

                        JLabel klemmLabel = new JLabel(l.getName());
                        klemmLabel.setBounds(5, 5, 540, 20);
                        newKlemmPanel.add(klemmLabel);

                        KlemmComboBox klemmCombo = new KlemmComboBox(l);
                        klemmCombo.setBounds(5, 25, 540, 20);
                        klemmCombo.addItem(Common.getStr("Port.NotSelected"));
                        // The available port array holds pairs: items 2i and 2i+1 are joined into
                        // one PortSelecter, offered only when its direction matches the line's.
                        // The first family check that matches decides the numeric argument passed
                        // with it. Legacy ports are offered only when none of the newer branch
                        // sets is present.
                        for(int i = 0; i < Port.getAvailablePorts().length/2; i++) {
                            if(l.isOut() == Port.getAvailablePorts()[i*2].isOut()) {
                                if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches) && Port.getAvailablePorts()[i*2].isE2Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 77));
                                }
                                else if(DeviceConf.isBranchAvail(branchAvail, Set.of(79)) && Port.getAvailablePorts()[i*2].isE310Rev14Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 79));
                                }
                                else if(DeviceConf.isBranchAvail(branchAvail, Set.of(120)) && Port.getAvailablePorts()[i*2].isE310Rev13Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 120));
                                }
                                else if(DeviceConf.isBranchAvail(branchAvail, Set.of(99)) && Port.getAvailablePorts()[i*2].isE210Rev10Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 99));
                                }
                                else if(DeviceConf.isBranchAvail(branchAvail, Set.of(111)) && Port.getAvailablePorts()[i*2].isE210Rev13Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 111));
                                }
                                else if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e4Branches) && Port.getAvailablePorts()[i*2].isE4Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 78));
                                }
                                else if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches) && Port.getAvailablePorts()[i*2].isE510Port()) {
                                    klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 71));
                                }
                                else if(!DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e310Branches, ControllerInfo.e210Branches, ControllerInfo.e510Branches) && Port.getAvailablePorts()[i*2].isLegacyPort()) {
                                    if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e500uBranches)) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i * 2], Port.getAvailablePorts()[i * 2 + 1], 35));
                                    } else {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i * 2], Port.getAvailablePorts()[i * 2 + 1]));
                                    }
                                }
                            }
                        }
                        // Listeners are attached before the stored mapping is restored, so the
                        // restore runs dataChanged. The combo has no notifier listeners yet, so
                        // nothing is reported.
                        klemmCombo.startActionListener();
                        // The stored mapping for this line on this panel's access point is looked
                        // up; on the common tab getAPorZero gives 0.
                        for(int i = 0; i < deviceConf.getPortMap().size(); i++) {
                            PortMapEntry pm = deviceConf.getPortMap().get(i);
                            if(pm.getSourceAp() == AccessPointsFilter.getAPorZero(apFilter) &&
                                    pm.getSourceLine().equals(l)) {

                                klemmCombo.setSelectedItem(pm.getTargetPort());
                                break;
                            }
                        }

                        // The panel's notifier listeners are copied onto each combo, so a terminal
                        // edit reaches onMainPanelChanged without going through the panel.
                        for(Notifier.Callback al : getNotifierListeners()) {
                            klemmCombo.addNotifierListener(al);
                        }
                        klemmComboBoxes.add(klemmCombo);
                        newKlemmPanel.add(klemmCombo);

                        add(newKlemmPanel);
                        y+=CLAMP_EDITOR_HEIGHT;
                    }

                    // Клеммы линии 54 для каждой точки доступа
                    if(apFilter == 16)
                    {
                        for(int port = 0; port < style.getApCount(); port++) {
                            JPanel newKlemmPanel = new JPanel();
                            newKlemmPanel.setBounds(5, y, getWidth()-10, CLAMP_EDITOR_HEIGHT);
                            newKlemmPanel.setLayout(null);

                            JLabel klemmLabel = new JLabel(Common.getStr("LogicLine.54."+port));
                            klemmLabel.setBounds(5, 5, 540, 20);
                            newKlemmPanel.add(klemmLabel);

                            KlemmComboBox klemmCombo = new KlemmComboBox(port);
                            klemmCombo.setBounds(5, 25, 540, 20);
                            klemmCombo.addItem(Common.getStr("Port.NotSelected"));
                            for(int i = 0; i < Port.getAvailablePorts().length/2; i++) {
                                if(Port.getAvailablePorts()[i*2].isOut()) {
                                    if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches) && Port.getAvailablePorts()[i*2].isE2Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 77));
                                    }
                                    else if(DeviceConf.isBranchAvail(branchAvail, Set.of(79)) && Port.getAvailablePorts()[i*2].isE310Rev14Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 79));
                                    }
                                    else if(DeviceConf.isBranchAvail(branchAvail, Set.of(120)) && Port.getAvailablePorts()[i*2].isE310Rev13Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 120));
                                    }
                                    else if(DeviceConf.isBranchAvail(branchAvail, Set.of(99)) && Port.getAvailablePorts()[i*2].isE210Rev10Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 99));
                                    }
                                    else if(DeviceConf.isBranchAvail(branchAvail, Set.of(111)) && Port.getAvailablePorts()[i*2].isE210Rev13Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 111));
                                    }
                                    else if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e4Branches) && Port.getAvailablePorts()[i*2].isE4Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 78));
                                    }
                                    else if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e510Branches) && Port.getAvailablePorts()[i*2].isE510Port()) {
                                        klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i*2], Port.getAvailablePorts()[i*2+1], 71));
                                    }
                                    else if(!DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e2Branches, ControllerInfo.e4Branches, ControllerInfo.e310Branches, ControllerInfo.e210Branches, ControllerInfo.e510Branches) && Port.getAvailablePorts()[i*2].isLegacyPort()) {
                                        if(DeviceConf.isBranchAvail(branchAvail, ControllerInfo.e500uBranches)) {
                                            klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i * 2], Port.getAvailablePorts()[i * 2 + 1], 35));
                                        } else {
                                            klemmCombo.addItem(new Port.PortSelecter(Port.getAvailablePorts()[i * 2], Port.getAvailablePorts()[i * 2 + 1]));
                                        }
                                    }
                                }
                            }
                            klemmCombo.startActionListener();
                            for(int i = 0; i < deviceConf.getPortMap().size(); i++) {
                                PortMapEntry pm = deviceConf.getPortMap().get(i);
                                if(pm.getSourceAp() == port && pm.getSourceLine().getLine() == 54) {
                                    klemmCombo.setSelectedItem(pm.getTargetPort());
                                    break;
                                }
                            }

                            for(Notifier.Callback al : getNotifierListeners()) {
                                klemmCombo.addNotifierListener(al);
                            }
                            klemmComboBoxes.add(klemmCombo);
                            newKlemmPanel.add(klemmCombo);

                            add(newKlemmPanel);
                            y+=CLAMP_EDITOR_HEIGHT;
                        }
                    }
                }
                else
                {
                    // A panel is laid out only if it passes every filter: the basic-only setting,
                    // the common tab's filter of 16, the point's type, and the point's own filter
                    // bit.
                    if (showBasic && !p.isBasic()) continue;
                    if (apFilter == 16 && p.getAPFilter() != 16) continue;
                    if (AccessPointsFilter.isAnyAp(apFilter) && type != null && !type.isShowPanel(p)) continue;
                    if (AccessPointsFilter.isAnyAp(apFilter) && !p.isAPInFilter(apFilter)) continue;

                    int h = p.getHeight();
                    p.setBounds(5, y, getWidth() - 10, h);

                    add(p);
                    y += h;
                }
            }

            // Width 500 is a floor for the scroll pane; the actual row widths follow the panel
            // width through the resize listener.
            setPreferredSize(new Dimension(500, y));
        }

    }

    /**
     * Prepares the working copies: the given configuration is copied, or a default is built from
     * the style when it is null. customConf snapshots it before any saved configuration can
     * replace it. If an equal saved configuration exists, that object becomes deviceConf but keeps
     * the current style and OSDP flag. The saved object is returned, or null when none matched.
     */
    final private DeviceConf openStoredConfiguration(DeviceConf deviceConfi_, boolean[] branchAvaili_, DevVar.ConfigurationStyle config_)
    {
        DeviceConf deviceConf;

        if(null == deviceConfi_)
        {
            deviceConf = new DeviceConf(config_);
        }
        else
        {
            deviceConf = new DeviceConf(deviceConfi_);
        }

        // Taken before the saved-configuration search, so the custom snapshot always holds the
        // configuration as passed in.
        this.customConf = new DeviceConf(deviceConf);

        //capture existing controller config

        final boolean isOsdpEnabledi = deviceConf.isOsdpEnabled();

        //search for existing configuration

        boolean savedConf=false;
        // The parameter is used here because the branchAvail field is assigned only after the
        // loop.
        for(DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvaili_))
        {
            if(deviceConf.equals(conf))
            {
                DevVar.ConfigurationStyle old_style = deviceConf.getStyle();
                deviceConf = conf;
                deviceConf.setStyle(old_style);
                deviceConf.setOsdpEnabled(isOsdpEnabledi);

                savedConf = true;
                break;
            }
        }

        this.deviceConf = deviceConf;
        this.branchAvail = branchAvaili_;
        this.style = config_;
        // Writes a static field on OsdpEditPanel, so the maximum OSDP device number follows the
        // style of the most recently opened editor.
        OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER = this.style.getPortCount();

        return savedConf?deviceConf:null;
    }

    /**
     * Builds the top row with controls laid out left to right, each advancing x by its width plus
     * 5. The custom item is added only when no saved configuration matched, so index 0 is the
     * custom String or a saved configuration. The selection is set before the listener is
     * attached, so no load happens here; shrinkAndShowDialog triggers the first one.
     */
    final private JPanel initializeConfigurationPanel(boolean savedConfi_)
    {
        northPanel = new JPanel();
        northPanel.setLayout(null);

        northPanel.setMinimumSize(new Dimension(500, 50));
        northPanel.setPreferredSize(new Dimension(500, 50));
        add(northPanel, BorderLayout.NORTH);

        //Часть с названиями конфигов
        int dx = 5;
        int x = dx;

        JLabel configNameLabel = new JLabel(Common.getStr("DeviceConfEditor.Configuration"));
        configNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        configNameLabel.setBounds(x, 15,   100, 20);
        northPanel.add(configNameLabel);
        x += 100 + dx;

        configName = new FilterableComboBox();
        configName.setBounds(x, 15, 500, 20);
        if(!savedConfi_) configName.addItem(customString);

        for(DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvail))
        {
            configName.addItem(conf);
        }
        configName.setSelectedItem(deviceConf);
        configName.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onConfigNameChanged();
            }
        });
        northPanel.add(configName);
        x += 500 + dx;

        renameButton = new ToolButton("edit-item");
        renameButton.setToolTipText(Common.getStr("DeviceConfEditor.RenameConfiguration"));
        renameButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
        renameButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onRenameButtonPressed();
            }
        });
        northPanel.add(renameButton);
        x += defaultButtonsWidth + dx;

        removeButton = new ToolButton("del-item");
        removeButton.setToolTipText(Common.getStr("DeviceConfEditor.RemoveConfiguration"));
        removeButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
        // This is only the initial state; updateConfigChangeButtons and onMainPanelChanged reset
        // it on every load or edit.
        removeButton.setEnabled(!(configName.getSelectedItem() instanceof String));
        removeButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveButtonPressed();
            }
        });
        northPanel.add(removeButton);
        x += defaultButtonsWidth + dx;

        exportButton = new ToolButton("export");
        exportButton.setToolTipText(Common.getStr("DeviceConfEditor.ExportConfigurations"));
        exportButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
        exportButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onExportButtonClicked();
            }
        });
        northPanel.add(exportButton);
        x += defaultButtonsWidth + dx;

        importButton = new ToolButton("import");
        importButton.setToolTipText(Common.getStr("DeviceConfEditor.ImportConfigurations"));
        importButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
        importButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onImportButtonClicked();
            }
        });

        northPanel.add(importButton);
        x += defaultButtonsWidth + dx;

        excelButton = new ToolButton("xls");
        excelButton.setToolTipText(Common.getStr("DeviceConfEditor.ExportToExcel"));
        excelButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
        excelButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onExcelButtonClicked();
            }
        });
        northPanel.add(excelButton);

        return northPanel;
    }

    /**
     * Builds the tabs with empty placeholder panels; onTabbedPaneStateChanged later moves the
     * single tabbedPanel into the selected one. The type combo must exist before the
     * AccessPointPanel constructor runs. The hinted tab is selected before the change listener is
     * attached, so nothing is refreshed until onConfigNameChanged runs.
     */
    final private JPanel initializeCenterPanel(int iAccessPointIndexi_)
    {
        //Вкладки

        this.add(tabbedPane = new JTabbedPane(), BorderLayout.CENTER);
        tabbedPane.addTab(Common.getStr("DeviceConfEditor.CommonTab"), new JPanel());
        tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint1"), new JPanel());
        tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint2"), new JPanel());
        if (this.style.getApCount() == 4)
        {
            tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint3"), new JPanel());
            tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint4"), new JPanel());
        }

        // The OSDP tab exists only for a single device whose configuration has OSDP enabled;
        // otherwise osdpEditTab stays null and the OSDP checks are skipped.
        if ((devs.length == 1) && customConf.isOsdpEnabled())
        {
            osdpEditTab = new OsdpEditTab(devs[0]);
            tabbedPane.addTab(Common.getStr("OsdpEditPanel.Title"), osdpEditTab);
        }

        upTabbedpanel = new JPanel();
        upTabbedpanel.setPreferredSize(new Dimension(300, 30));
        upTabbedpanel.setMinimumSize(new Dimension(300, 30));
        upTabbedpanel.setLayout(null);

        objectTypeChanger = new FilterableComboBox();
        objectTypeChanger.setBounds(130, 5, 195, 20);
        objectTypeChanger.addItem(Common.getStr("TurnStateData.HwConf.NotSelected"));
        objectTypeChanger.addItem(HwConf.DOOR);
        objectTypeChanger.addItem(HwConf.TURNSTILE);
        objectTypeChanger.addItem(HwConf.GATE);
        objectTypeChanger.addItem(HwConf.REG);

        // Writes the chosen type into parameter 0, passes it to the panel (UNKNOWN for "not
        // selected"), and rebuilds the layout. After a user choice it runs the full change
        // processing; during a tab switch it only re-marks errors.
        objectTypeChanger.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onObjectTypeChangerSelected();
                if (objectTypeChanger.getSelectedItem() instanceof String)
                {
                    mainPanel.setType(HwConf.UNKNOWN);
                }
                else
                {
                    mainPanel.setType((HwConf) objectTypeChanger.getSelectedItem());
                }
                mainPanel.refilter();
                scrollPane.revalidate();
                scrollPane.updateUI();
                if (!onTabStateChange)
                {
                    onMainPanelChanged();
                }
                else mainPanel.markIncorrect();
            }
        });
        upTabbedpanel.add(objectTypeChanger);

        final JLabel objectTypeLabel = new JLabel(Common.getStr("DeviceConfEditor.Type"));
        objectTypeLabel.setBounds(5, 5, 120, 20);
        objectTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        upTabbedpanel.add(objectTypeLabel);

        mainPanel = new AccessPointPanel();
        mainPanel.addNotifierListener(this::onMainPanelChanged);
        // The editor starts on access point one with only basic parameters, matching the initially
        // checked basic checkbox.
        mainPanel.setAPFilter(1);
        mainPanel.setShowBasic(true);

        scrollPane = new JScrollPane(mainPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        tabbedPanel = new JPanel();
        tabbedPanel.setLayout(new BorderLayout());
        tabbedPanel.add(upTabbedpanel, BorderLayout.NORTH);
        tabbedPanel.add(scrollPane, BorderLayout.CENTER);

        setApTab(iAccessPointIndexi_);
        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                onTabbedPaneStateChanged();
            }
        });
        return mainPanel;
    }

    final private JPanel initializeButtonPanel()
    {
        southPanel = new JPanel();
        southPanel.setLayout(null);

        southPanel.setMinimumSize(new Dimension(600, 50));
        southPanel.setPreferredSize(new Dimension(600, 50));
        add(southPanel, BorderLayout.SOUTH);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        // The panel has no width yet, so these bounds are provisional until the resize listener
        // below repositions both buttons.
        cancelButton.setBounds(southPanel.getWidth() - 105, 10, 100, 30);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCancelButtonPressed();
            }
        });
        southPanel.add(cancelButton);

        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setBounds(southPanel.getWidth() - 210, 10, 100, 30);
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onOkButtonPressed();
            }
        });
        southPanel.add(okButton);

        basicButton = new JCheckBox(Common.getStr("DeviceConfEditor.OnlyBaseParams"));
        basicButton.setBounds(5, 15, 400, 20);
        basicButton.setSelected(true);
        // Toggling basic-only rebuilds the layout and refreshes error outlines but changes no
        // data, so onMainPanelChanged is not run.
        basicButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                mainPanel.setShowBasic(basicButton.isSelected());
                mainPanel.refilter();
                scrollPane.revalidate();
                scrollPane.updateUI();
                mainPanel.markIncorrect();
            }
        });
        southPanel.add(basicButton);

        // keep the buttons right-aligned on resize
        southPanel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                cancelButton.setBounds(southPanel.getWidth() - 105, 10, 100, 30);
                okButton.setBounds(southPanel.getWidth() - 210, 10, 100, 30);
            }
        });
        return southPanel;
    }

    /**
     * Despite its name, it does not make the dialog visible; execute does that. It fixes the
     * content height at 800 and the width at no less than 1040, packs, centers, and makes that
     * size the minimum. It then loads the selected configuration into the panels, which also
     * performs the first tab refresh.
     */
    final private void shrinkAndShowDialog()
    {
        //нормализация размеров диалога
        final Dimension oldSize = getContentPane().getPreferredSize();
        final int windowWidth = Math.max(oldSize.width, DeviceConfEditorU.minWindowWidth);
        final Dimension newSize = new Dimension(windowWidth, DeviceConfEditorU.minWindowHeight);
        getContentPane().setPreferredSize(newSize);
        pack();
        center();

        setMinimumSize(getSize());
        onConfigNameChanged();
    }

    /**
     * Validates while ignoring port availability, lets the user pick a file, and fills the
     * classpath template: a HEAD row, then the panel's per-point rows. Any failure is logged and
     * shown as a file access error, and the stream is closed in finally whenever it was opened.
     */
    private void onExcelButtonClicked() {
        if(isConfigurationIncorrect(true)) return;

        XlFile xlFile = XlFile.chooseOnDisk();
        if(xlFile == null) return; // User refused to choose a file

        URL xUrl = getClass().getClassLoader().getResource("resources/reports/device_conf.xls");

        XlOutputStream xlOutputStream = null;

        try {
            xlOutputStream = xlFile.getOutputStream();

            XlReportWriter xlsWriter = XlReportWriterFactory.createInstance(xUrl, xlOutputStream);

            xlsWriter.beginRow("HEAD");
            xlsWriter.endRow();
            mainPanel.exportToExcel(xlsWriter);

            xlsWriter.end();
        }
        catch (Exception xE) {
            Common.logException(xE);
            Common.error(this, Common.getStr("DeviceConfEditor.Error.FileAccessError"));
        }
        finally
        {
            try
            {
                if (xlOutputStream != null) {
                    xlOutputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void onExportButtonClicked()
    {
        ExportDeviceConfDialog dialog = new ExportDeviceConfDialog(this, Common.getStr("DeviceConfEditor.ExportDialogTitle"));
        dialog.execute();
    }

    /**
     * After a successful import, the saved list is rebuilt with the combo's listeners detached.
     * The custom item is kept only if it was present, and the previous selection is restored. The
     * working copy becomes the custom snapshot, and the remove button is disabled until the next
     * update.
     */
    private void onImportButtonClicked()
    {
        ImportDeviceConfDialog dialog = new ImportDeviceConfDialog(this, Common.getStr("DeviceConfEditor.ImportDialogTitle"));
        if(dialog.execute())
        {
            ActionListener[] configNameListeners = configName.getActionListeners();
            for(ActionListener l : configNameListeners) {
                configName.removeActionListener(l);
            }

            Object selectedObj = configName.getSelectedItem();
            boolean addCustomString = false;
            if(configName.getItemAt(0) instanceof String)
            {
                addCustomString = true;
            }
            configName.removeAllItems();
            if(addCustomString)
            {
                configName.addItem(customString);
            }
            for(DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvail))
            {
                configName.addItem(conf);
            }
            configName.setSelectedItem(selectedObj);

            removeButton.setEnabled(false);
            customConf.fill(deviceConf);

            for(ActionListener l : configNameListeners) {
                configName.addActionListener(l);
            }
        }
    }

    /**
     * After confirmation, the selected saved configuration is deleted from the database and the
     * list is rebuilt with the custom item selected. deviceConf is not changed, so the deleted
     * values live on as the custom snapshot.
     */
    private void onRemoveButtonPressed()
    {
        if (!Common.askConfirm(this, Common.getStr("DeviceConfEditor.AreYouSureToDelete"))) return;

        if(configName.getSelectedItem() instanceof DeviceConf) {
            ((DeviceConf) configName.getSelectedItem()).removeConfigFromSql();

            ActionListener[] configNameListeners = configName.getActionListeners();
            for(ActionListener l : configNameListeners) {
                configName.removeActionListener(l);
            }

            configName.removeAllItems();
            configName.addItem(customString);
            for (DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvail)) {
                configName.addItem(conf);
            }
            configName.setSelectedItem(customString);

            removeButton.setEnabled(false);
            customConf.fill(deviceConf);

            for(ActionListener l : configNameListeners) {
                configName.addActionListener(l);
            }
        }
    }

    /**
     * Validates first, while ignoring port availability. With the first item selected, the working
     * copy is passed to the rename dialog; otherwise the selected saved object is passed. On
     * success, the list is rebuilt without the custom item, the saved entry equal to deviceConf is
     * selected and copied back into it with its style kept, and removal is enabled.
     */
    private void onRenameButtonPressed()
    {
        if(isConfigurationIncorrect(true)) return;
        RenameDeviceConfDialog dialog = new RenameDeviceConfDialog(this, Common.getStr("DeviceConfEditor.RenameConfiguration"));
        DeviceConf executeConf;
        if(configName.getSelectedIndex() == 0)
        {
            executeConf = deviceConf;
        }
        else
        {
            executeConf = (DeviceConf) configName.getSelectedItem();
        }
        if(dialog.execute(executeConf))
        {
            ActionListener[] configNameListeners = configName.getActionListeners();
            for(ActionListener l : configNameListeners) {
                configName.removeActionListener(l);
            }

            configName.removeAllItems();
            for(DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvail)) {
                configName.addItem(conf);
                if (conf.equals(deviceConf)) {
                    configName.setSelectedItem(conf);
                    DevVar.ConfigurationStyle oldStyle = deviceConf.getStyle();
                    deviceConf.fill(conf);
                    deviceConf.setStyle(oldStyle);
                }
            }
            removeButton.setEnabled(true);

            for(ActionListener l : configNameListeners) {
                configName.addActionListener(l);
            }
        }
    }

    /**
     * Runs after every user edit. Both combos' listeners are detached so the programmatic
     * selection changes below do not reload the configuration or rewrite the type. A saved
     * configuration is matched only if the readers validate and the map has at most 43 entries.
     * Then the combo shows either that configuration or the custom item, customConf takes the
     * current values, and outlines and buttons are refreshed.
     */
    private void onMainPanelChanged()
    {
        ActionListener[] configNameListeners = configName.getActionListeners();
        for(ActionListener l : configNameListeners) {
            configName.removeActionListener(l);
        }

        ActionListener[] objectTypeChangerListeners = objectTypeChanger.getActionListeners();
        for(ActionListener l : objectTypeChangerListeners) {
            objectTypeChanger.removeActionListener(l);
        }


        DeviceConf savedConf=null;
        if(mainPanel.checkDeviceConf() && deviceConf.getPortMap().size() <= maxMappingsCount) {
            for(int i = 0; i < configName.getItemCount(); i++) {
                if(!(configName.getItemAt(i) instanceof String) && deviceConf.equals((DeviceConf)configName.getItemAt(i)))
                {
                    savedConf = (DeviceConf)configName.getItemAt(i);
                    break;
                }
            }
        }

        // Standard configurations cannot be removed, so only a non-standard match enables the
        // button.
        if(savedConf != null && !savedConf.isStandart())
        {
            removeButton.setEnabled(true);
        }
        else
        {
            removeButton.setEnabled(false);
        }

        mainPanel.checkDeviceConf();

        // With no match, the custom item is inserted at index 0 if missing and selected. With a
        // match, any custom item is removed, because the current values already equal a saved
        // configuration.
        if(savedConf == null)
        {
            if(!(configName.getItemAt(0) instanceof String))
            {
                configName.insertItemAt(customString, 0);
            }
            configName.setSelectedIndex(0);
        }
        else
        {
            if(configName.getItemAt(0) instanceof String)
            {
                configName.removeItemAt(0);
            }
            configName.setSelectedItem(savedConf);
        }

        customConf.fill(deviceConf);

        mainPanel.markIncorrect();
        for(ActionListener l : objectTypeChangerListeners) {
            objectTypeChanger.addActionListener(l);
        }

        for(ActionListener l : configNameListeners) {
            configName.addActionListener(l);
        }

        updateConfigChangeButtons();
    }

    /**
     * Rename, remove and import require the USER_T_HW_CONFIG flag. Standard configurations can be
     * neither renamed nor removed, and removal is never offered for the custom item. With no
     * selection, nothing changes.
     */
    private void updateConfigChangeButtons()
    {
        boolean userCanControl = ActiveUser.getUser().getFlag("USER_T_HW_CONFIG");
        if(configName.getSelectedItem() instanceof String)
        {
            removeButton.setEnabled(false);
            renameButton.setEnabled(userCanControl);
            importButton.setEnabled(userCanControl);
        }
        else if(configName.getSelectedItem() instanceof DeviceConf)
        {
            final DeviceConf selectedConf = (DeviceConf) configName.getSelectedItem();
            removeButton.setEnabled(userCanControl && !selectedConf.isStandart());
            renameButton.setEnabled(userCanControl && !selectedConf.isStandart());
            importButton.setEnabled(userCanControl);
        }
    }

    /**
     * Loads the selected entry into deviceConf: the custom item restores customConf and a saved
     * entry copies its values. Any other selection, including none, throws IllegalStateException.
     * The style is restored after the copy, the panels are refreshed with notifications
     * suppressed, and the tab refresh rebuilds the layout for the loaded types. Both combos'
     * listeners are detached meanwhile.
     */
    private void onConfigNameChanged()
    {
        ActionListener[] configNameListeners = configName.getActionListeners();
        for(ActionListener l : configNameListeners) {
            configName.removeActionListener(l);
        }

        ActionListener[] objectTypeChangerListeners = objectTypeChanger.getActionListeners();
        for(ActionListener l : objectTypeChangerListeners) {
            objectTypeChanger.removeActionListener(l);
        }

        DevVar.ConfigurationStyle oldStyle = deviceConf.getStyle();
        if(configName.getSelectedItem() instanceof String)
        {
            deviceConf.fill(customConf);
        }
        else if(configName.getSelectedItem() instanceof DeviceConf)
        {
            deviceConf.fill((DeviceConf)configName.getSelectedItem());
        }
        else
        {
            throw new IllegalStateException();
        }

        updateConfigChangeButtons();

        deviceConf.setStyle(oldStyle);
        mainPanel.updateComponents();

        for(ActionListener l : objectTypeChangerListeners) {
            objectTypeChanger.addActionListener(l);
        }

        for(ActionListener l : configNameListeners) {
            configName.addActionListener(l);
        }

        onTabbedPaneStateChanged();
    }

    /**
     * Wraps the panel's error report with a preface and postface and shows it in a dialog; returns
     * true when there was at least one problem.
     */
    private boolean isConfigurationIncorrect(boolean ignoreAvailablePorts)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Common.getStr("DeviceConfEditor.Error.Preface"));
        if(mainPanel.generateErrorReport(sb, ignoreAvailablePorts))
        {
            sb.append(Common.getStr("DeviceConfEditor.Error.Postface"));

            InfoTextDialog.execute(this, Common.getStr("Common.error"), sb.toString());
            return true;
        }

        return false;
    }

    /**
     * OK requires full validation, including port availability, and a successful OSDP save when
     * that tab exists. Alarm lines are then deactivated before the dialog closes with okPressed
     * set.
     */
    private void onOkButtonPressed()
    {
        if (isConfigurationIncorrect(false)) return;

        if (osdpEditTab != null)
        {
            if (!osdpEditTab.saveData()) return;
        }

        inactivateNotSelectedAlarmLines();

        okPressed = true;
        dispose();
    }

    /**
     * Collects the access point index of every alarm line panel with no line selected, skipping
     * filters that map to a negative index. For each device and index it finds the linked access
     * point and its ER300 alarm, then sets all found alarms in one call. Nothing is sent when no
     * alarm is found.
     */
    private void inactivateNotSelectedAlarmLines()
    {
        final ArrayList<Integer> offsets = new ArrayList<>();
        for(ParamPanel p : mainPanel.components)
        {
            if (p instanceof AlarmLineParamPanel)
            {
                AlarmLineParamPanel a = (AlarmLineParamPanel) p;
                if(!a.isAlarmLineSelected())
                {
                    int offset = AccessPointsFilter.getAP(a.getAPFilter());
                    if(offset >= 0)
                        offsets.add(offset);
                }
            }
        }

        Vector<Integer> alarmIds = new Vector<>();
        for (int dev : devs) {
            for (int offset : offsets) {
                int ap = Database.getDeviceLinkDataHolder().getFollower(dev, offset);
                if (ap > 0) {
                    Alarm alarm = Database.getAlarmDataHolder().getByAp(ap, LineType.ER300);
                    if (alarm != null)
                        alarmIds.add(alarm.getId());
                }
            }
        }

        if (!alarmIds.isEmpty()) {
            Alarm.alarmsSetState(1, alarmIds, -1);
        }
    }

    private void onCancelButtonPressed()
    {
        okPressed = false;
        dispose();
    }

    /**
     * Extracts access point ap's 4-bit type from parameter 0. With 0x1302, point 0 gives 2, point
     * 1 gives 0, point 2 gives 3 and point 3 gives 1.
     */
    private int getApTypeNum(int ap)
    {
        return (deviceConf.getParam(0) >> ap*4) & 0xF;
    }

    /**
     * Every non-OSDP tab gets a fresh empty panel, so the single shared tabbedPanel can be placed
     * in the selected tab only. The OSDP tab needs nothing more. Otherwise the filter is derived
     * from the tab title, the type combo is set for the matching point, and its listener rewrites
     * parameter 0 and rebuilds the layout. onTabStateChange is true throughout.
     */
    private void onTabbedPaneStateChanged()
    {
        onTabStateChange = true;
        for(int i = 0; i < tabbedPane.getTabCount(); i++)
        {
            if(tabbedPane.getComponentAt(i) != osdpEditTab)
            {
                tabbedPane.setComponentAt(i, new JPanel());
            }
        }
        if(tabbedPane.getSelectedComponent() == osdpEditTab)
        {
            onTabStateChange = false;
            return;
        }

        tabbedPane.setComponentAt(tabbedPane.getSelectedIndex(), tabbedPanel);
        int apFilter = 0;
        String currentTabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        if(Common.getStr("DeviceConfEditor.CommonTab").equals(currentTabTitle)) apFilter = 16;
        if(Common.getStr("DeviceConfEditor.AccessPoint1").equals(currentTabTitle)) apFilter = 1;
        if(Common.getStr("DeviceConfEditor.AccessPoint2").equals(currentTabTitle)) apFilter = 2;
        if(Common.getStr("DeviceConfEditor.AccessPoint3").equals(currentTabTitle)) apFilter = 4;
        if(Common.getStr("DeviceConfEditor.AccessPoint4").equals(currentTabTitle)) apFilter = 8;

        // Any index outside 0 to 3 falls back to 0, so the common tab reads point one's type.
        int ap = AccessPointsFilter.getAP(apFilter);
        if(ap < 0 || ap > 3) ap = 0;

        int type = getApTypeNum(ap);

        // Point one cannot be "not selected": the item is removed, and an unset type becomes 1
        // (door), which the combo listener then writes into parameter 0. Other points get the "not
        // selected" item back at index 0 when it is missing.
        if(ap == 0)
        {
            if(objectTypeChanger.getItemAt(0) instanceof String) {
                objectTypeChanger.removeItemAt(0);
                if (type == 0) type = 1; // Если не задан - выбираем дверь
            }
        }
        else
        {
            if(!(objectTypeChanger.getItemAt(0) instanceof String ))
            {
                objectTypeChanger.insertItemAt(Common.getStr("TurnStateData.HwConf.NotSelected"), 0);
            }
        }

        mainPanel.setAPFilter(apFilter);

        HwConf conf = HwConf.getHwConfByNum(type);
        if(conf == HwConf.NO_DATA) {
            objectTypeChanger.setSelectedIndex(0);
        } else {
            objectTypeChanger.setSelectedItem(conf);
        }

        // The type selector is hidden on the common tab because 16 has none of its low four bits
        // set.
        upTabbedpanel.setVisible((apFilter & 0xF) != 0);

        onTabStateChange = false;
    }

    /**
     * Maps the chosen type to a code (none 0, door 1, turnstile 2, gate 3, reg 4) and stores it in
     * the selected point's nibble of parameter 0. Example: 0x0021 on point two's tab (index 1)
     * with gate chosen gives 3 << 4 = 0x30; clearing 0xF0 leaves 0x0001, and the sum is 0x0031.
     * The common and OSDP tabs return -1, so they write nothing.
     */
    private void onObjectTypeChangerSelected()
    {
        int type = deviceConf.getParam(0);
        int newType = 0;
        if(objectTypeChanger.getSelectedItem() instanceof String) {
            newType = 0;
        } else {
            HwConf currentObjType = (HwConf) objectTypeChanger.getSelectedItem();

            if (currentObjType == HwConf.DOOR) {
                newType = 1;
            } else if (currentObjType == HwConf.TURNSTILE) {
                newType = 2;
            } else if (currentObjType == HwConf.GATE) {
                newType = 3;
            } else if (currentObjType == HwConf.REG) {
                newType = 4;
            }
        }
        int apIndex = getApTab();
        if(apIndex < 0 || apIndex > 3)
        {
            return;
        }


        newType <<= 4*apIndex;
        type &= ~(0xF << 4*apIndex);
        type += newType;
        deviceConf.setParam(0, type);
    }

    /**
     * Shows the editor only for universal controllers and returns null for any other controller
     * type without opening it. After setVisible returns, deviceConf is returned if OK was pressed,
     * otherwise null.
     */
    public static DeviceConf execute(JFrame xOwner, DeviceConf xDeviceConf, HwConf eConfHint, boolean[] bBranchAvail, DevVar.ConfigurationStyle style, int apIndexHint, int[] aDevs)
    {
        if (style.getType() != DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) return null;

        final DeviceConfEditorU xInstance = new DeviceConfEditorU(xOwner, xDeviceConf, eConfHint, bBranchAvail, style, apIndexHint, aDevs);
        xInstance.setVisible(true);
        if (xInstance.okPressed)
            return xInstance.deviceConf;
        else
            return null;
    }

    /**
     * Order matters: devs and the working copies (deviceConf, customConf, branchAvail, style) must
     * be set before any panel is built. The center panel needs the type combo before the
     * AccessPointPanel. The final sizing step loads the selected configuration, so it must come
     * last, once every widget exists.
     */
    protected DeviceConfEditorU(JFrame xOwner, DeviceConf xDeviceConf, HwConf eConfHint, boolean[] bBranchAvail, DevVar.ConfigurationStyle style,
                                int apIndexHint, int[] aDevs)
    {
        super(xOwner, Common.getStr("DeviceConfEditor.Title"));

        this.setLayout(new BorderLayout());
        this.setResizable(true);

        boolean savedConfig;

        {
            this.devs = aDevs;
            savedConfig=(null != openStoredConfiguration(xDeviceConf, bBranchAvail, style));
        }

        initializeConfigurationPanel(savedConfig);
        initializeCenterPanel(apIndexHint);
        initializeButtonPanel();

        shrinkAndShowDialog();
    }

    /**
     * Selects the tab whose title is access point ap + 1. Indexes outside 0 to 3 are ignored,
     * which leaves the current tab selected.
     */
    private void setApTab(int ap)
    {
        if(ap < 0 || ap > 3) return;
        String name = Common.getStr("DeviceConfEditor.AccessPoint" + (ap+1));
        for(int i = 0; i < tabbedPane.getTabCount(); i++)
        {
            if(name.equals(tabbedPane.getTitleAt(i)))
            {
                tabbedPane.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Maps the selected tab back to a 0-based access point index by its title; the common and OSDP
     * tabs return -1.
     */
    private int getApTab()
    {
        String currentTabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        if(Common.getStr("DeviceConfEditor.AccessPoint1").equals(currentTabTitle)) return 0;
        if(Common.getStr("DeviceConfEditor.AccessPoint2").equals(currentTabTitle)) return 1;
        if(Common.getStr("DeviceConfEditor.AccessPoint3").equals(currentTabTitle)) return 2;
        if(Common.getStr("DeviceConfEditor.AccessPoint4").equals(currentTabTitle)) return 3;

        return -1;
    }

    /**
     * OK and Cancel both close through here, so the OSDP tab always gets onDispose before the
     * dialog is disposed.
     */
    @Override
    public void dispose()
    {
        if (osdpEditTab != null)
        {
            osdpEditTab.onDispose();
        }
        super.dispose();
    }
}
