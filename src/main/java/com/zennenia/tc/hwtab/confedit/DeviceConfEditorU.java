/*
 * Provides a modal Swing editor for a universal controller's DeviceConf, covering object types per
 * access point, timing and option parameters, reader ports, logic-line to terminal mappings and
 * optional OSDP settings. The static execute method builds the dialog, shows it and, after OK,
 * returns the edited deviceConf. Every tab shares one tabbedPanel holding the scrollable
 * AccessPointPanel, and switching tabs only changes its filter and refilters it. Edits in
 * parameter panels and terminal combos reach onMainPanelChanged through Notifier callbacks. That
 * method writes reader choices into deviceConf, matches the result against saved configurations
 * and updates the name combo. Listeners on configName and objectTypeChanger are removed around
 * each programmatic change so that reloads do not re-enter the editing path.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.StatusManager.SmEntity;
import com.zennenia.tc.StatusManager.SmParamLog;
import com.zennenia.tc.StatusManager.SmStatus;
import com.zennenia.tc.StatusManager.StatusManager;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.LineType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.hwtab.confedit.dto.ReaderModel;
import com.zennenia.tc.hwtab.confedit.osdpinput.DeviceOsdpPort;
import com.zennenia.tc.hwtab.confedit.osdpinput.ReaderOsdpInput;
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
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVar.ConfigurationStyle;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.zennenia.tc.hw.HwConf.DOOR;
import static com.zennenia.tc.hw.HwConf.GATE;
import static com.zennenia.tc.hw.HwConf.NO_DATA;
import static com.zennenia.tc.hw.HwConf.REG;
import static com.zennenia.tc.hw.HwConf.TURNSTILE;
import static com.zennenia.tc.hw.HwConf.UNKNOWN;
import static com.zennenia.tc.hw.HwConf.getHwConfByNum;
import static com.zennenia.tc.hwtab.confedit.DeviceConf.isBranchAvail;
import static com.zennenia.tc.hwtab.confedit.osdpinput.DeviceOsdpPort.toPortNumber;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e210Branches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e2Branches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e2ProBranches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e310Branches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e4Branches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e4ProBranches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e500uBranches;
import static com.zennenia.tc.unit1.fw.ControllerInfo.e510Branches;

/**
 * Keeps deviceConf as the working configuration and customConf as the state shown for the unsaved
 * "custom" entry, so the user can switch to a saved configuration and back without losing edits.
 */
public class DeviceConfEditorU extends TCDialog {
  /**
   * Shared status source; reloadOsdpData asks it for the OSDP entity on each device port.
   */
  private static final @NonNull StatusManager statusManager = StatusManager.get();

  private static final int minWindowWidth = 1040;
  private static final int minWindowHeight = 800;
  /**
   * Upper limit on port-map entries. generateErrorReport reports an error above it, and
   * onMainPanelChanged never matches an over-limit configuration to a saved one.
   */
  private static final int maxMappingsCount = 43;

  private static final int defaultButtonsWidth = 40;
  private static final int defaultButtonsHeight = 40;

  /**
   * Label for the unsaved configuration. It is the only String item configName ever holds, and the
   * code tells the custom entry from saved ones with instanceof String, usually on item 0.
   */
  private static final String customString = Common.getStr("DeviceConfEditor.Custom");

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

  private AccessPointPanel mainPanel;//center
  private JScrollPane scrollPane;

  private JPanel upTabbedpanel;
  /**
   * Holds an optional "not selected" String followed by DOOR, TURNSTILE, GATE and REG.
   * onTabbedPaneStateChanged removes the String on the first access point tab and inserts it again
   * on the others.
   */
  private FilterableComboBox objectTypeChanger;

  /**
   * The configuration being edited: parameter panels, terminal combos and reader panels all write
   * into it, and execute returns it. customConf is refilled from it after every edit, so choosing
   * the custom entry restores the latest unsaved state.
   */
  private DeviceConf deviceConf;
  private DeviceConf customConf;

  /**
   * Scrollable content panel for every tab. components is built once in the constructor, and
   * refilter rebuilds the visible children from showBasic, type and apFilter. Listeners registered
   * through Notifier hear every user edit, except those made while updateComponents reloads
   * values.
   */
  private class AccessPointPanel extends JPanel implements Notifier {
    private static final int CLAMP_EDITOR_HEIGHT = 50;

    /**
     * Display order follows insertion order. The DINGO reader panels are added directly, before
     * readerChoosers is appended, so they appear above the NORMAL and EXT reader panels.
     */
    Vector<ParamPanel> components;
    /**
     * A new vector is created on each refilter, holding only the combos built for the current tab;
     * markIncorrect walks it.
     */
    Vector<KlemmComboBox> klemmComboBoxes;
    boolean showBasic;

    HwConf type;
    /**
     * AccessPointsFilter value of the selected tab, either COMMON or one of AP1 to AP4. It decides
     * which panels and logic lines refilter shows and which access point a terminal combo writes
     * to.
     */
    int apFilter;

    private ActionListener componentsChangeListener;
    private boolean updatingComponents = false;
    /**
     * NORMAL and EXT reader panels. They get their own refilter listener because
     * isDeviceOsdpPortAvailable offers an OSDP input only on a device port one of these panels has
     * selected.
     */
    private final @NonNull List<@NonNull PortReaderParamPanel> readerChoosers = new ArrayList<>();

    /**
     * Editor for one logic line. portBox holds a "not selected" String, Port.PortSelecter items
     * and DeviceOsdpPort items, and inversionBox offers the plain and inverted form of the chosen
     * port. Each change is written at once into deviceConf's port map.
     */
    private class KlemmComboBox extends JPanel implements Notifier {
      private LogicLine line;
      /**
       * Access point index for the per-access-point 0x36 line combos built by the int constructor.
       * For other lines the access point comes from apFilter instead.
       */
      private int ledCPort = 0;
      private FilterableComboBox portBox;
      private FilterableComboBox inversionBox;

      /**
       * Uses absolute layout. inversionBox stays hidden until onPortChanged gets a real port
       * selection and fills it.
       */
      private void init() {
        setLayout(null);
        portBox = new FilterableComboBox();
        portBox.setBounds(0, 0, 250, 20);

        add(portBox);
        inversionBox = new FilterableComboBox();
        inversionBox.setBounds(255, 0, 285, 20);
        inversionBox.setVisible(false);
        add(inversionBox);
      }

      public KlemmComboBox(LogicLine l) {
        init();
        line = l;
      }

      /**
       * Used only for the common tab's 0x36 rows, one per access point, so the port-map entry is
       * keyed by ledCPort instead of the tab filter.
       */
      public KlemmComboBox(int port) {
        init();
        line = new LogicLine(0x36);
        ledCPort = port;
      }

      /**
       * Writes the current selection into the port map, keyed by source access point and line
       * number. An OSDP item goes to bindOsdpPort. Otherwise the first matching entry is removed
       * when "not selected" is chosen, or gets the new target port. With no match and a real port
       * selected, a new entry is added. Listeners are notified in every case.
       */
      private void dataChanged() {
        int ap = (line.getLine() == 0x36) ?
            ledCPort : AccessPointsFilter.getAPorZero(apFilter);

        if (portBox.getSelectedItem() instanceof DeviceOsdpPort osdpPort) {
          deviceConf.bindOsdpPort(osdpPort, isOsdpInversion(), line, ap);
          notifyNotifierListeners();
          return;
        }

        // Only the first entry with the same access point and line is touched; the break leaves
        // any later duplicates as they are.
        boolean portFound = false;
        for (int i = 0; i < deviceConf.getPortMap().size(); i++) {
          if ((deviceConf.getPortMap().get(i).getSourceAp() == ap)
              && (deviceConf.getPortMap().get(i).getSourceLine().getLine() == line.getLine())) {
            portFound = true;
            if (portBox.getSelectedItem() instanceof String)
              deviceConf.getPortMap().remove(i);
            else {
              deviceConf.getPortMap().get(i).setTargetPort(
                  ((Port.PortSelecter) portBox.getSelectedItem()).getPort((String) inversionBox.getSelectedItem()));
            }
            break;
          }
        }
        // "Not selected" with no existing entry leaves the map unchanged; only a real PortSelecter
        // creates an entry.
        if (!portFound && !(portBox.getSelectedItem() instanceof String))
          deviceConf.getPortMap().add(
              new PortMapEntry(line, ap, ((Port.PortSelecter) portBox.getSelectedItem()).getPort((String) inversionBox.getSelectedItem())));
        notifyNotifierListeners();
      }

      /**
       * Refills inversionBox for the kind of item now in portBox. Its listeners are removed first
       * because removeAllItems and addItem would otherwise call onInversionChanged and write a
       * half-built selection. After they are restored, dataChanged runs once.
       */
      private void onPortChanged() {
        ActionListener[] inversionBoxListeners = inversionBox.getActionListeners();
        for (ActionListener l : inversionBoxListeners) {
          inversionBox.removeActionListener(l);
        }
        if (portBox.getSelectedItem() instanceof String) {
          inversionBox.removeAllItems();
          inversionBox.setVisible(false);
        } else if (portBox.getSelectedItem() instanceof DeviceOsdpPort osdpPort) {
          // The OSDP inversion choices are built from a Port with the matching port number, plain
          // first and inverted second. isOsdpInversion treats only the second as inverted, by
          // comparing with the localized Port.0.1 string.
          Port port = new Port(toPortNumber(osdpPort), false);
          inversionBox.removeAllItems();
          inversionBox.addItem(port.getInversionName());
          inversionBox.addItem(new Port(port.getPort(), true).getInversionName());

          inversionBox.setVisible(true);
        } else if (portBox.getSelectedItem() instanceof Port.PortSelecter p) {
          inversionBox.removeAllItems();
          inversionBox.addItem(p.getInvName(false));
          inversionBox.addItem(p.getInvName(true));

          inversionBox.setVisible(true);
        }
        for (ActionListener l : inversionBoxListeners) {
          inversionBox.addActionListener(l);
        }

        dataChanged();
      }

      private void onInversionChanged() {
        dataChanged();
      }

      private boolean isOsdpInversion() {
        Object selected = inversionBox.getSelectedItem();
        return (selected != null) && selected.equals(Common.getStr("Port.0.1"));
      }

      /**
       * Returns null for "not selected" and for OSDP items. Otherwise the PortSelecter resolves
       * the port from the chosen inversion name.
       */
      public Port getSelectedPort() {
        if ((portBox.getSelectedItem() instanceof String)
            || (portBox.getSelectedItem() instanceof DeviceOsdpPort)) return null;

        return ((Port.PortSelecter) portBox.getSelectedItem())
            .getPort((String) inversionBox.getSelectedItem());
      }

      /**
       * Called only after the items are added, so filling the combo does not write to deviceConf.
       * refilter then restores the stored selection, which does pass through dataChanged. Notifier
       * listeners are attached after that, so the replay notifies nobody.
       */
      public void startActionListener() {
        portBox.addActionListener(e -> onPortChanged());
        inversionBox.addActionListener(e -> onInversionChanged());
      }

      /**
       * Accepts only String, Port.PortSelecter and DeviceOsdpPort items; anything else is ignored.
       */
      public void addItem(Object anObject) {
        if (anObject instanceof String)
          portBox.addItem(anObject);
        else if (anObject instanceof Port.PortSelecter)
          portBox.addItem((Port.PortSelecter) anObject);
        else if (anObject instanceof DeviceOsdpPort)
          portBox.addItem((DeviceOsdpPort) anObject);

      }

      /**
       * Selects the item for a stored target. Strings and OSDP items are selected directly. A Port
       * is matched either to an OSDP item with the same port number, which returns at once, or to
       * a PortSelecter containing it. The PortSelecter loop does not stop, so the last containing
       * selector wins. The inversion is set by name.
       */
      public void setSelectedItem(Object anObject) {
        if ((anObject instanceof String) || (anObject instanceof DeviceOsdpPort)) {
          portBox.setSelectedItem(anObject);
          return;
        }
        if (!(anObject instanceof Port)) return;

        for (int i = 0; i < portBox.getItemCount(); i++) {
          if ((portBox.getItemAt(i) instanceof DeviceOsdpPort osdpPort)
              && (toPortNumber(osdpPort) == ((Port) anObject).getPort())) {
            portBox.setSelectedIndex(i);
            inversionBox.setSelectedItem(((Port) anObject).getInversionName());
            return;
          }

          if ((portBox.getItemAt(i) instanceof Port.PortSelecter)
              && ((Port.PortSelecter) portBox.getItemAt(i)).contain((Port) anObject)) {
            portBox.setSelectedIndex(i);
            inversionBox.setSelectedItem(((Port.PortSelecter) portBox.getItemAt(i))
                .getInvName(((Port) anObject).getInversion()));
          }
        }
      }

      /**
       * Marks an output whose target port is already used by another port-map entry. Unselected
       * combos and input lines are always valid. For each entry, it skips this combo's own entry
       * (same access point and line), entries whose line the owner's object type does not offer
       * (0x36 is exempt), and entries with a different port. The first clash sets the error
       * outline and returns false.
       */
      public boolean markIncorrect() {
        int ap = (line.getLine() == 0x36)
            ? ledCPort
            : AccessPointsFilter.getAPorZero(apFilter);
        setIncorrect(false);

        if (portBox.getSelectedItem() instanceof String || !line.isOut()) return true;

        for (PortMapEntry entry : deviceConf.getPortMap()) {
          boolean duplicate =
              entry.getSourceAp() == ap && entry.getSourceLine().equals(this.line);
          boolean portIsAvailable = entry.getSourceLine().getLine() == 0x36 ||
              entry.getSourceLine().isAvailableForHwConf(getHwConfByNum(getApTypeNum(entry.getSourceAp())));
          // Despite its name, this is true when the entry targets the same port number as this
          // combo. Only then does the entry count as a clash, for example two AP1 outputs both
          // mapped to port 5.
          boolean inversionDuplicates = getSelectedPort().getPort() == entry.getTargetPort().getPort();

          if (duplicate || !portIsAvailable || !inversionDuplicates) continue;

          setIncorrect(true);
          return false;
        }

        return true;
      }

      /**
       * Sets or clears the JComponent.outline client property on both combos. The value "error"
       * requests an error outline from look-and-feels that support it, and null removes it.
       */
      private void setIncorrect(boolean incorrect) {
        Object validationProperty = incorrect ? "error" : null;

        portBox.putClientProperty("JComponent.outline", validationProperty);
        inversionBox.putClientProperty("JComponent.outline", validationProperty);
      }
    }

    /**
     * Placeholder inside components marking where the terminal rows go. refilter and exportToExcel
     * detect it with instanceof and expand it into logic-line rows, so its own ParamPanel methods
     * do nothing.
     */
    private class KlemmsParamsPanel extends ParamPanel {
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
     * Reads the outer deviceConf, style, branchAvail and objectTypeChanger. The dialog constructor
     * therefore creates this panel only after all four are set.
     */
    public AccessPointPanel() {
      setLayout(null);

      componentsChangeListener = e -> onComponentsChange();

      String sec = Common.getStr("DeviceConfEditor.sec");
      String ms = Common.getStr("DeviceConfEditor.ms");

      components = new Vector<>();

      // Each access point gets NORMAL readers in directions B, A and X, EXT readers in B and A,
      // and DINGO readers in B and A. The third argument is the access point index 0 to 3,
      // matching filter AP1 to AP4. Only the NORMAL B and A readers are marked basic.
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL)
          .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP1));
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL)
          .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP1));
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL)
          .setCommon().setAPFilter(AccessPointsFilter.AP1));

      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT)
          .setCommon().setAPFilter(AccessPointsFilter.AP1));
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT)
          .setCommon().setAPFilter(AccessPointsFilter.AP1));

      components.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO)
          .setCommon().setAPFilter(AccessPointsFilter.AP1));
      components.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 0, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO)
          .setCommon().setAPFilter(AccessPointsFilter.AP1));

      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL)
          .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP2));
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL)
          .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP2));
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL)
          .setCommon().setAPFilter(AccessPointsFilter.AP2));

      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT)
          .setCommon().setAPFilter(AccessPointsFilter.AP2));
      readerChoosers.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT)
          .setCommon().setAPFilter(AccessPointsFilter.AP2));

      components.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO)
          .setCommon().setAPFilter(AccessPointsFilter.AP2));
      components.add(new PortReaderParamPanel(
          deviceConf, style.getMinPortCount(), 1, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO)
          .setCommon().setAPFilter(AccessPointsFilter.AP2));

      // Access points 3 and 4 exist only when the style reports four. With two, no panel for them
      // is built and their tabs are not added.
      if (style.getApCount() == 4) {
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL)
            .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP3));
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL)
            .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP3));
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL)
            .setCommon().setAPFilter(AccessPointsFilter.AP3));

        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT)
            .setCommon().setAPFilter(AccessPointsFilter.AP3));
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT)
            .setCommon().setAPFilter(AccessPointsFilter.AP3));

        components.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO)
            .setCommon().setAPFilter(AccessPointsFilter.AP3));
        components.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 2, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO)
            .setCommon().setAPFilter(AccessPointsFilter.AP3));

        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL)
            .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP4));
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.NORMAL)
            .setBasic().setCommon().setAPFilter(AccessPointsFilter.AP4));
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.X, PortReaderParamPanel.Type.NORMAL)
            .setCommon().setAPFilter(AccessPointsFilter.AP4));

        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.EXT)
            .setCommon().setAPFilter(AccessPointsFilter.AP4));
        readerChoosers.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.EXT)
            .setCommon().setAPFilter(AccessPointsFilter.AP4));

        components.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.DINGO)
            .setCommon().setAPFilter(AccessPointsFilter.AP4));
        components.add(new PortReaderParamPanel(
            deviceConf, style.getMinPortCount(), 3, PortReaderParamPanel.ReaderDirection.A, PortReaderParamPanel.Type.DINGO)
            .setCommon().setAPFilter(AccessPointsFilter.AP4));
      }

      // A reader port change rebuilds the visible rows, because the OSDP choices in terminal
      // combos depend on which device ports are selected.
      for (ParamPanel panel : readerChoosers) {
        panel.addChangeListener(e -> refilter());
      }

      // The reader panels are added after the DINGO ones, then the gate panel and the terminal
      // placeholder.
      components.addAll(readerChoosers);
      components.add(new GateSmParamPanel(deviceConf, true).setGate().setBasic());

      components.add(new KlemmsParamsPanel(deviceConf));

      // Arguments are the parameter index, unit label, lower and upper bound, and two optional
      // labels, null where unused. The chained setDoor, setGate, setTurn, setReg and setCommon
      // calls tag the object types; refilter checks these tags through HwConf.isShowPanel, and
      // setBasic keeps the panel in basic mode.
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


      // Parameter 30 is edited bit by bit: BoolParamPanel takes the parameter index and a bit
      // number, and bits 0 to 14 are spread over the panels below.
      components.add(new BoolParamPanel(deviceConf, 30, 14).setDoor().setTurn().setGate());
      components.add(new RangeParamPanel(deviceConf, 25, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.25.value60000")).setDoor().setTurn().setGate().setAPFilter(AccessPointsFilter.COMMON));

      // Parameters 9 and 10 are offered only when the controller's branch flags include one of the
      // listed branch groups.
      if (isBranchAvail(branchAvail, e510Branches, e2Branches, e4Branches, e310Branches, e210Branches)) {

        components.add(new RangeParamPanel(deviceConf, 9, sec, 0, 60000, null, null).setCommon().setAPFilter(AccessPointsFilter.COMMON));
        components.add(new RangeParamPanel(deviceConf, 10, sec, 1000, 60000, null, null).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      }

      components.add(new KeyParamPanel(deviceConf, 26, Common.getStr("DeviceConfEditor.Param.26")).setGate());

      components.add(new BoolParamPanel(deviceConf, 30, 0).setGate());

      components.add(new BoolParamPanel(deviceConf, 30, 1).setGate());
      components.add(new BoolParamPanel(deviceConf, 30, 2).setTurn().setBasic());
      components.add(new BoolParamPanel(deviceConf, 30, 3).setTurn().setBasic());
      components.add(new BitOptionsParamPanel(deviceConf, 30, 4, 1).setDoor());

      // Bits 5 and 6 of parameter 30 depend on one specific branch flag rather than on a branch
      // group.
      if (branchAvail[39]) {
        components.add(new BoolParamPanel(deviceConf, 30, 5).setDoor().setBasic());
        components.add(new BoolParamPanel(deviceConf, 30, 6).setDoor().setBasic());
      }

      components.add(new BoolParamPanel(deviceConf, 30, 7).setDoor());
      // One single-bit option per access point, at bits 8 to 11 of parameter 30, each shown only
      // on its own tab.
      components.add(new BitOptionsParamPanel(deviceConf, 30, 8, 1).setDoor().setTurn().setBasic().setAPFilter(AccessPointsFilter.AP1));
      components.add(new BitOptionsParamPanel(deviceConf, 30, 9, 1).setDoor().setTurn().setBasic().setAPFilter(AccessPointsFilter.AP2));
      if (style.getApCount() == 4) {
        components.add(new BitOptionsParamPanel(deviceConf, 30, 10, 1).setDoor().setTurn().setBasic().setAPFilter(AccessPointsFilter.AP3));
        components.add(new BitOptionsParamPanel(deviceConf, 30, 11, 1).setDoor().setTurn().setBasic().setAPFilter(AccessPointsFilter.AP4));
      }

      components.add(new BoolParamPanel(deviceConf, 30, 12).setReg());
      components.add(new BoolParamPanel(deviceConf, 30, 13).setCommon());

      components.add(new RangeParamPanel(deviceConf, 31, sec, 10, 500, null, null).setTurn());

      components.add(new RangeParamPanel(deviceConf, 32, sec, 10, 60000, null, null).setDoor().setTurn().setGate());
      components.add(new RangeParamPanel(deviceConf, 33, sec, 0, 5000, Common.getStr("DeviceConfEditor.Param.33.value0"), null).setDoor());


      // For parameters 34 and 35 the third and fourth arguments step 0, 4, 8 and 12 with 4 each,
      // giving one 4-bit group per access point, each bound to its own tab filter.
      components.add(new BitOptionsParamPanel(deviceConf, 34, 0, 4).setDoor().setAPFilter(AccessPointsFilter.AP1));
      components.add(new BitOptionsParamPanel(deviceConf, 34, 4, 4).setDoor().setAPFilter(AccessPointsFilter.AP2));
      if (style.getApCount() == 4) {
        components.add(new BitOptionsParamPanel(deviceConf, 34, 8, 4).setDoor().setAPFilter(AccessPointsFilter.AP3));
        components.add(new BitOptionsParamPanel(deviceConf, 34, 12, 4).setDoor().setAPFilter(AccessPointsFilter.AP4));
      }

      components.add(new BitOptionsParamPanel(deviceConf, 35, 0, 4).setTurn().setBasic().setAPFilter(AccessPointsFilter.AP1));
      components.add(new BitOptionsParamPanel(deviceConf, 35, 4, 4).setTurn().setBasic().setAPFilter(AccessPointsFilter.AP2));
      if (style.getApCount() == 4) {
        components.add(new BitOptionsParamPanel(deviceConf, 35, 8, 4).setTurn().setBasic().setAPFilter(AccessPointsFilter.AP3));
        components.add(new BitOptionsParamPanel(deviceConf, 35, 12, 4).setTurn().setBasic().setAPFilter(AccessPointsFilter.AP4));
      }


      components.add(new DelegationParamPanel(deviceConf).setCommon().setAPFilter(AccessPointsFilter.COMMON));


      components.add(new ReaderLedParamPanelU(deviceConf,
          isBranchAvail(branchAvail, e2Branches, e4Branches))
          .setCommon().setBasic().setAPFilter(AccessPointsFilter.COMMON));

      components.add(new BoolParamPanel(deviceConf, 38, 1).setGate());
      components.add(new BoolParamPanel(deviceConf, 38, 2).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 38, 3).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 38, 4).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BitOptionsParamPanel(deviceConf, 38, 5, 2).setGate());
      components.add(new BoolParamPanel(deviceConf, 38, 7).setDoor());
      components.add(new ZoneLimitParamPanel(deviceConf).setCommon().setAPFilter(AccessPointsFilter.COMMON));

      components.add(new RangeParamPanel(deviceConf, 39, sec, 0, 60000, null, Common.getStr("DeviceConfEditor.Param.39.value60000")).setCommon());

      // Parameters 40 and 41 are split into four 4-bit groups each, shown for turnstiles with
      // their own labels instead of per-access-point filters.
      components.add(new BitOptionsParamPanel(deviceConf, 40, 0, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.40.0.Custom")).setTurn());
      components.add(new BitOptionsParamPanel(deviceConf, 40, 4, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.40.4.Custom")).setTurn());
      components.add(new BitOptionsParamPanel(deviceConf, 40, 8, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.40.8.Custom")).setTurn());
      components.add(new BitOptionsParamPanel(deviceConf, 40, 12, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.40.12.Custom")).setTurn());

      components.add(new BitOptionsParamPanel(deviceConf, 41, 0, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.41.0.Custom")).setTurn());
      components.add(new BitOptionsParamPanel(deviceConf, 41, 4, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.41.4.Custom")).setTurn());
      components.add(new BitOptionsParamPanel(deviceConf, 41, 8, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.41.8.Custom")).setTurn());
      components.add(new BitOptionsParamPanel(deviceConf, 41, 12, 4)
          .setCustomName(Common.getStr("DeviceConfEditor.Param.41.12.Custom")).setTurn());

      components.add(new RangeParamPanel(deviceConf, 42, sec, 50, 10000, null, null).setCommon().setAPFilter(AccessPointsFilter.COMMON));

      components.add(new RangeParamPanel(deviceConf, 43, sec, 100, 10000, null, null).setGate());
      components.add(new BitOptionsParamPanel(deviceConf, 47, 6, 2).setHelpButton("DeviceConfEditor.Param.BitOptionsHelp").setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new DingoMultiplicatorParamPanel(deviceConf).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new AlkoLanitParamPanel(deviceConf).setCommon().setBasic().setAPFilter(AccessPointsFilter.COMMON));

      components.add(new BitOptionsParamPanel(deviceConf, 51, 0, 1).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 51, 1).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      if (isBranchAvail(branchAvail, e510Branches, e2Branches, e4Branches, e310Branches, e210Branches))
        components.add(new BoolParamPanel(deviceConf, 51, 4).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 51, 2).setDoor());
      components.add(new BoolParamPanel(deviceConf, 51, 12).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 51, 13).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 51, 14).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new BoolParamPanel(deviceConf, 51, 15).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      components.add(new RangeParamPanel(deviceConf, 52, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.52.value60000")).setCommon().setBasic().setAPFilter(AccessPointsFilter.COMMON));

      components.add(new RangeParamPanel(deviceConf, 53, sec, 3000, 60000, null, Common.getStr("DeviceConfEditor.Param.53.value60000")).setCommon().setBasic().setAPFilter(AccessPointsFilter.COMMON));

      // Stored range 10 to 100 in steps of 1. The view format "%.0f0" appends a literal zero, so a
      // stored 10 shows as "100" and 25 shows as "250", next to the ms unit.
      components.add(new RangeParamPanel.RangeParamPanelBuilder(deviceConf, 2, ms, 10, 100)
          .increment(1).viewValueFormat("%.0f0").build()
          .setCommon().setBasic().setAPFilter(AccessPointsFilter.COMMON));
      // Parameter 31 also has a turnstile panel above; this instance appears on the common tab.
      components.add(new RangeParamPanel(deviceConf, 31, sec, 10, 500, null, null).setCommon().setAPFilter(AccessPointsFilter.COMMON));

      // The bit 9 option needs one of the listed branch groups, or branch flag 120 alone.
      if (isBranchAvail(branchAvail, e510Branches, e2Branches, e4Branches, e210Branches) ||
          branchAvail[120]) {
        components.add(new BoolParamPanel(deviceConf, 54, 9).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      }

      if (isBranchAvail(branchAvail, e510Branches, e310Branches, e2Branches, e4Branches, e210Branches)) {
        components.add(new BoolParamPanel(deviceConf, 54, 10).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      }

      if (isBranchAvail(branchAvail, e510Branches, e2Branches, e4Branches))
        components.add(new BoolWithComboParamPanel(deviceConf, 54, 11, 0, 0x2a, 12, 0)
            .setCommon().setAPFilter(AccessPointsFilter.COMMON));
      if (isBranchAvail(branchAvail, e2Branches, e4Branches))
        components.add(new BoolWithComboParamPanel(deviceConf, 54, 12, 0, 0x45, 38, 1)
            .setCommon().setAPFilter(AccessPointsFilter.COMMON));
      // One alarm-line panel per access point, with the argument varying by branch group.
      // inactivateNotSelectedAlarmLines later reads which of them the user left unselected.
      if (isBranchAvail(branchAvail, e2Branches, e310Branches)) {
        components.add(new AlarmLineParamPanel(deviceConf, 1).setCommon().setBasic().setAPFilter(AccessPointsFilter.AP1));
        components.add(new AlarmLineParamPanel(deviceConf, 1).setCommon().setBasic().setAPFilter(AccessPointsFilter.AP2));
      }
      if (isBranchAvail(branchAvail, e4Branches)) {
        components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(AccessPointsFilter.AP1));
        components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(AccessPointsFilter.AP2));
        components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(AccessPointsFilter.AP3));
        components.add(new AlarmLineParamPanel(deviceConf, 2).setCommon().setBasic().setAPFilter(AccessPointsFilter.AP4));
      }
      if (isBranchAvail(branchAvail, e2Branches, e4Branches)) {
        components.add(new BoolParamPanel(deviceConf, 60, 0).setCommon().setAPFilter(AccessPointsFilter.COMMON));
      }

      // On E210 branches GATE is removed from the type selector, so no access point can be
      // switched to it here.
      if (isBranchAvail(branchAvail, e210Branches)) {
        objectTypeChanger.removeItem(GATE);
      }

      // Every panel reports edits through onComponentsChange. Reader panels also keep the refilter
      // listener registered earlier, which was added first.
      for (ParamPanel p : components) {
        p.addChangeListener(componentsChangeListener);
      }

      // Children use absolute bounds, so on resize each one is stretched to the new width minus
      // the 10-pixel margin.
      addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          for (Component c : getComponents())
            c.setSize(getWidth() - 10, c.getHeight());
        }
      });
    }

    /**
     * Ignores change events fired while updateComponents loads values, so loading a configuration
     * is not treated as a user edit.
     */
    private void onComponentsChange() {
      if (updatingComponents) return;
      notifyNotifierListeners();
    }

    /**
     * Pushes deviceConf values into every panel, including hidden ones, while notifications are
     * muted.
     */
    public void updateComponents() {
      updatingComponents = true;

      for (ParamPanel p : components) {
        p.updateValueByData();
      }

      updatingComponents = false;
    }

    public void setShowBasic(boolean showBasic) {
      this.showBasic = showBasic;
    }

    public void setType(HwConf type) {
      this.type = type;
    }

    public void setAPFilter(int apFilter) {
      this.apFilter = apFilter;
    }

    /**
     * Rebuilds the per-port OSDP status map for a single device only. Keys run from 1 to the
     * style's port count, and values may be null when the status manager has no entity.
     * isDeviceOsdpPortAvailable looks ports up with devicePort + 1.
     */
    public void reloadOsdpData() {
      osdpData.clear();
      if (devs.length == 1) {
        for (int i = 1; i <= style.getPortCount(); i++) {
          SmEntity smEntity = statusManager.getOsdpEntity(devs[0], i).orElse(null);
          osdpData.put(i, smEntity);
        }
      }
    }

    /**
     * Writes reader choices into deviceConf. clearDataLocation runs once, on the first reader
     * panel found, before any save. Panels visible for their access point's type save first; if
     * any rejects its data, the location is cleared again, temp data is stored and false is
     * returned. Hidden panels save afterwards, so visible choices take priority. Temp data is
     * refreshed on both paths.
     */
    public boolean checkDeviceConf() {
      Vector<PortReaderParamPanel> saveAfterVisiblePanels
          = new Vector<>();

      boolean portReaderCleaned = false;

      for (ParamPanel p : components) {
        if (p instanceof PortReaderParamPanel portReader) {
          if (!portReaderCleaned) {
            portReader.clearDataLocation();
            portReaderCleaned = true;
          }

          int ap = AccessPointsFilter.getAPorZero(portReader.getAPFilter());
          HwConf confType = getHwConfByNum(getApTypeNum(ap));

          if (confType.isShowPanel(portReader)) {
            if (!portReader.saveToData()) {
              portReader.clearDataLocation();
              saveTempDataToDeviceConf();
              return false;
            }
          } else
            saveAfterVisiblePanels.add(portReader);
        }
      }
      for (PortReaderParamPanel portReader : saveAfterVisiblePanels)
        portReader.saveToData();

      saveTempDataToDeviceConf();
      return true;
    }

    /**
     * Collects the reader panels visible for their access point's type and has each compare itself
     * against that set. Then every terminal combo on the current tab re-checks its port.
     */
    public void markIncorrect() {
      Vector<PortReaderParamPanel> portReaders
          = new Vector<>();

      for (ParamPanel p : components) {
        if (p instanceof PortReaderParamPanel) {
          int ap = AccessPointsFilter.getAPorZero(p.getAPFilter());
          HwConf confType = getHwConfByNum(getApTypeNum(ap));

          if (confType.isShowPanel(p))
            portReaders.add((PortReaderParamPanel) p);
        }
      }

      for (PortReaderParamPanel p : portReaders) {
        p.markFromVector(portReaders);
      }

      for (KlemmComboBox comboBox : klemmComboBoxes) {
        comboBox.markIncorrect();
      }
    }

    /**
     * Appends numbered errors to sb and returns true when at least one was written, since n starts
     * at 1. It runs checkDeviceConf, which writes readers into deviceConf, and then checks output
     * port reuse. When no visible clash is found, it rewrites the port map. It then checks the
     * mapping limit and, unless ignoreAvailablePorts is set, OSDP port use and reader port limits.
     */
    public boolean generateErrorReport(
        StringBuilder sb,
        boolean ignoreAvailablePorts
    ) {
      int n = 1;
      if (!checkDeviceConf())
        sb.append(n++).append(". ").append(Common.getStr("DeviceConfEditor.Error.EqualsPortReaders"));


      boolean isIncorrect = false;
      Vector<PortMapEntry>
          correctPortMap = new Vector<>();
      Vector<PortMapEntry>
          invisiblePortmap = new Vector<>();
      Vector<Integer> portErrorShow = new Vector<>();
      // Entries whose line the owner's type does not offer (except 0x36) are set aside. A visible
      // output whose port matches an earlier kept entry is reported once per port number. It is
      // still kept, and isIncorrect blocks the rewrite below.
      for (PortMapEntry entry : deviceConf.getPortMap()) {
        HwConf confType = getHwConfByNum(getApTypeNum(entry.getSourceAp()));

        if (!(entry.getSourceLine().getLine() == 0x36) &&
            !entry.getSourceLine().isAvailableForHwConf(confType)) {

          invisiblePortmap.add(entry);
          continue;
        }

        if (entry.getSourceLine().isOut()) {
          for (PortMapEntry correctEntry : correctPortMap)
            if ((correctEntry.getTargetPort().getPort() == entry.getTargetPort().getPort())) {

              if (!portErrorShow.contains(correctEntry.getTargetPort().getPort())) {
                sb.append(n++).append(". ").append(
                    String.format(Common.getStr("DeviceConfEditor.Error.OutPortUsedMoreThanOnce"),
                        correctEntry.getTargetPort().getBasicName()));
                portErrorShow.add(correctEntry.getTargetPort().getPort());
              }

              isIncorrect = true;
              break;
            }

        }
        correctPortMap.add(entry);
      }

      // With no visible clash, hidden entries are kept only if they are not outputs on an already
      // used port. The filtered list then replaces the port map. For example, a hidden AP2 output
      // on the same port as a visible AP1 output is dropped.
      if (!isIncorrect) {
        for (PortMapEntry entry : invisiblePortmap) {
          isIncorrect = false;
          if (entry.getSourceLine().isOut()) {
            for (PortMapEntry correctEntry : correctPortMap)
              if ((correctEntry.getTargetPort().getPort() == entry.getTargetPort().getPort())) {
                isIncorrect = true;
                break;
              }
          }
          if (!isIncorrect)
            correctPortMap.add(entry);
        }

        deviceConf.setPortMap(new ArrayList<>(correctPortMap));
      }

      if (deviceConf.getPortMap().size() > maxMappingsCount) {
        sb.append(n++).append(". ").append(Common.getStr("DeviceConfEditor.Error.ManyPortMaps"));
      }

      // Only the OK button performs these checks. On the listed branches, each reader on device
      // port 3 or higher (selected value + 1) must be in use on the OSDP tab. The port-count error
      // is reported at most once.
      if (!ignoreAvailablePorts) {
        boolean duplicatePorts = false;

        for (ParamPanel p : components) {
          if (p instanceof PortReaderParamPanel portReader) {
            int port = portReader.getSelectedPortValue() + 1;
            if ((isBranchAvail(branchAvail, e2Branches, e310Branches, e210Branches)) && (port >= 3)) {
              if ((osdpEditTab != null) && !osdpEditTab.isUsedPort(port))
                sb.append(n++).append(". ").append(String.format(Common.getStr("DeviceConfEditor.Error.OsdpDeviceIsDisabled"), port));
            }
            if (!duplicatePorts && deviceConf.getStyle().getApCount() < portReader.getAp()
                && objectTypeChanger.getSelectedIndex() > 0) {
              if (portReader.getSelectedPortValue() >= style.getMinPortCount()) {
                duplicatePorts = true;
                sb.append(n++).append(". ").append(Common.getStr("DeviceConfEditor.Error.MoreThenMinPortCount"));
              }
            }
          }
        }
      }
      return n != 1;
    }

    /**
     * Clears deviceConf's temp data and has each reader panel store its current choice there
     * again.
     */
    private void saveTempDataToDeviceConf() {
      deviceConf.clearTempData();
      for (ParamPanel p : components) {
        if (p instanceof PortReaderParamPanel portReader) {
          portReader.saveToTempData();
        }
      }
    }

    /**
     * Writes the Excel rows: for each access point with a nonzero type nibble in parameter 0, a
     * name row and a type row. Then come the panels in that access point's filter, and finally a
     * separator row. For example, parameter 0 = 0x21 gives AP1 type 1 and AP2 type 2, which
     * onObjectTypeChangerSelected numbers as DOOR and TURNSTILE.
     */
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
      int types = deviceConf.getParam(0);
      for (int nPoint = 0; nPoint < style.getApCount(); nPoint++) {
        int pointType = (types >> (4 * nPoint)) & 0xF;
        if (pointType == 0) continue;
        writer.beginRow("ROW-APNAME");
        writer.setValue("APNAME", Common.getStr("DeviceConfEditor.AccessPoint" + (nPoint + 1)));
        writer.endRow();

        writer.beginRow("ROW-PARAMVALUE");
        writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Type"));
        HwConf conf = getHwConfByNum(pointType);
        if (conf == NO_DATA)
          writer.setValue("VALUE", Common.getStr("TurnStateData.HwConf.NotSelected"));
        else
          writer.setValue("VALUE", conf.toString());
        writer.endRow();

        // A type that resolves to NO_DATA ends that access point after its type row, without
        // parameters or separator.
        if (conf == NO_DATA) continue;

        for (ParamPanel p : components) {
          if (!p.isAPInFilter(AccessPointsFilter.getAPFilter(nPoint))) continue;

          // The terminal placeholder becomes one row per port-map entry of this access point. Only
          // lines offered by some enabled branch and by the object type qualify, and the target
          // port is named for the style's branch id.
          if (p instanceof KlemmsParamsPanel) {
            for (LogicLine l : LogicLine.getAvailableLines()) {
              boolean lineAvailable = false;
              for (int i = 0; i < branchAvail.length; i++)
                if (branchAvail[i] && l.isAvailableInBranch(i)) {
                  lineAvailable = true;
                  break;
                }

              if (!(lineAvailable && l.isAvailableForHwConf(conf)))
                continue;

              for (PortMapEntry entry : deviceConf.getPortMap()) {
                if (entry.getSourceLine().getLine() != l.getLine()) continue;
                if (entry.getSourceAp() != nPoint) continue;

                writer.beginRow("ROW-PARAMVALUE");
                writer.setValue("PARAM", entry.getSourceLine().toString());
                writer.setValue("VALUE", entry.getTargetPort().getName(deviceConf.getStyle().getBranchId()));
                writer.endRow();
              }
            }
            continue;
          }

          if (!conf.isShowPanel(p)) continue;

          p.exportToExcel(writer);
        }
        writer.beginRow("ROW-NEWAP");
        writer.endRow();
      }
    }

    /**
     * Decides whether an OSDP input may be listed for a line on the current access point tab. A
     * port already bound to this line and access point is always listed, so the current choice
     * stays selectable. Otherwise the reader on that device port must report status OK, its
     * ModelNumber text must parse to a Pro ReaderModel, and a reader panel on this tab must have
     * that device port selected. It throws for a filter without an access point; refilter calls it
     * only when isAnyAp holds.
     */
    private boolean isDeviceOsdpPortAvailable(
        @NonNull LogicLine line,
        @NonNull DeviceOsdpPort port
    ) {
      int ap = AccessPointsFilter.getAP(apFilter);
      if (ap == -1) throw new IllegalStateException("invalid ap filter: " + apFilter);

      boolean alreadyBound = Objects.equals(deviceConf.getBoundOsdpPort(line, ap), port);
      if (alreadyBound) return true;

      SmEntity connectedReader = osdpData.get(port.devicePort() + 1);
      boolean connected = (connectedReader != null) && (connectedReader.getStatus() == SmStatus.OK);
      if (!connected) return false;

      boolean proReader = Optional.ofNullable(connectedReader.getParam("ModelNumber"))
          .flatMap(it -> Optional.ofNullable(it.getLastLog()))
          .map(SmParamLog::getText)
          .flatMap(ReaderModel::fromModelNumber)
          .map(ReaderModel::isPro)
          .orElse(false);
      if (!proReader) return false;

      boolean devicePortAssigned = readerChoosers.stream()
          .filter(it -> it.getAPFilter() == this.apFilter)
          .anyMatch(it -> it.getSelectedPortValue() == port.devicePort());
      if (!devicePortAssigned) return false;

      return true;
    }

    /**
     * Rebuilds the visible content from y = 5 downwards. The placeholder expands into 50-pixel
     * terminal rows, and other panels keep their own height. The accumulated y becomes the
     * preferred height, so the scroll pane can scroll the whole list.
     */
    private void refilter() {
      removeAll();
      klemmComboBoxes = new Vector<>();
      int y = 5;
      for (ParamPanel p : components) {
        if (p instanceof KlemmsParamsPanel) {
          for (LogicLine l : LogicLine.getAvailableLines()) {
            // Line filters in order: basic mode, 0x36 (handled separately below), support by an
            // enabled branch, common lines only on the common tab, and on access point tabs
            // support by the selected object type.
            if (showBasic && !l.isBasic()) continue;

            if (l.getLine() == 0x36) continue;

            boolean lineAvailableForThisHw = false;
            for (int i = 0; i < branchAvail.length; i++)
              if (branchAvail[i] && l.isAvailableInBranch(i)) {
                lineAvailableForThisHw = true;
                break;
              }

            if (!lineAvailableForThisHw) continue;

            if ((apFilter == AccessPointsFilter.COMMON) && !l.isCommon()) continue;


            if (AccessPointsFilter.isAnyAp(apFilter) && type != null)
              if (!l.isAvailableForHwConf(type))
                continue;

            JPanel newKlemmPanel = new JPanel(null);
            newKlemmPanel.setBounds(5, y, getWidth() - 10, CLAMP_EDITOR_HEIGHT);

            JLabel klemmLabel = new JLabel(l.getName());
            klemmLabel.setBounds(5, 5, 540, 20);

            newKlemmPanel.add(klemmLabel);

            KlemmComboBox klemmCombo = new KlemmComboBox(l);
            klemmCombo.setBounds(5, 25, 540, 20);
            klemmCombo.addItem(Common.getStr("Port.NotSelected"));
            // getAvailablePorts holds pairs, a port at even index 2i and its partner at 2i + 1, so
            // a length of 8 yields four selectors. Only ports of the line's direction are listed.
            // The first matching branch check adds the selector with its own third argument and
            // skips the rest. Legacy ports are used only when none of the newer branch groups is
            // present.
            for (int i = 0; i < Port.getAvailablePorts().length / 2; i++) {
              if (l.isOut() != Port.getAvailablePorts()[i * 2].isOut()) continue;
              if (isBranchAvail(branchAvail, e2Branches) && Port.getAvailablePorts()[i * 2].isE2Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 0x4d));
                continue;
              }
              if (isBranchAvail(branchAvail, Set.of(DevVar.E310_REV_1_4)) && Port.getAvailablePorts()[i * 2].isE310Rev14Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 0x4f));
                continue;
              }
              if (isBranchAvail(branchAvail, Set.of(DevVar.E310_REV_1_3)) && Port.getAvailablePorts()[i * 2].isE310Rev13Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 0x78));
                continue;
              }
              if (isBranchAvail(branchAvail, Set.of(DevVar.E210_REV_1_0)) && Port.getAvailablePorts()[i * 2].isE210Rev10Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 99));
                continue;
              }
              if (isBranchAvail(branchAvail, Set.of(DevVar.E210_REV_1_3)) && Port.getAvailablePorts()[i * 2].isE210Rev13Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 0x6f));
                continue;
              }

              if (isBranchAvail(branchAvail, e4Branches) && Port.getAvailablePorts()[i * 2].isE4Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 0x4e));
              } else if (isBranchAvail(branchAvail, e510Branches) && Port.getAvailablePorts()[i * 2].isE510Port()) {
                klemmCombo.addItem(new Port.PortSelecter(
                    Port.getAvailablePorts()[i * 2],
                    Port.getAvailablePorts()[i * 2 + 1], 0x47));
              } else if (!isBranchAvail(branchAvail, e2Branches, e4Branches, e310Branches, e210Branches, e510Branches) && Port.getAvailablePorts()[i * 2].isLegacyPort()) {
                if (isBranchAvail(branchAvail, e500uBranches))
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x23));
                else
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1]));
              }
            }

            // OSDP inputs are offered only for a single device, input lines, Pro branch groups and
            // access point tabs. Each device port is combined with every ReaderOsdpInput value.
            boolean e2Pro = isBranchAvail(branchAvail, e2ProBranches);
            boolean e4Pro = isBranchAvail(branchAvail, e4ProBranches);
            boolean addOsdpControls =
                (devs.length == 1) && !l.isOut() && (e2Pro || e4Pro) && AccessPointsFilter.isAnyAp(apFilter);

            if (addOsdpControls) {
              for (int devicePort = 0; devicePort < style.getPortCount(); devicePort++) {
                for (ReaderOsdpInput input : ReaderOsdpInput.values()) {
                  DeviceOsdpPort osdpPort = new DeviceOsdpPort(input, devicePort);
                  if (!isDeviceOsdpPortAvailable(l, osdpPort)) continue;

                  klemmCombo.addItem(osdpPort);
                }
              }
            }

            klemmCombo.startActionListener();
            // Restores the first stored entry for this access point and line. The action listeners
            // are already started, so the restore also passes through dataChanged.
            for (int i = 0; i < deviceConf.getPortMap().size(); i++) {
              PortMapEntry pm = deviceConf.getPortMap().get(i);
              if (pm.getSourceAp() == AccessPointsFilter.getAPorZero(apFilter)) {
                if (pm.getSourceLine().equals(l)) {
                  klemmCombo.setSelectedItem(pm.getTargetPort());
                  break;
                }
              }
            }

            for (Notifier.Callback al : getNotifierListeners())
              klemmCombo.addNotifierListener(al);

            klemmComboBoxes.add(klemmCombo);

            newKlemmPanel.add(klemmCombo);

            add(newKlemmPanel);
            y += CLAMP_EDITOR_HEIGHT;
          }

          // On the common tab each access point gets one 0x36 row with output ports only, labelled
          // with the LogicLine.54 key suffixed by the access point index.
          if (apFilter == AccessPointsFilter.COMMON) {
            for (int port = 0; port < style.getApCount(); port++) {
              JPanel newKlemmPanel = new JPanel();
              newKlemmPanel.setBounds(5, y, getWidth() - 10, CLAMP_EDITOR_HEIGHT);
              newKlemmPanel.setLayout(null);

              JLabel klemmLabel = new JLabel(Common.getStr("LogicLine.54." + port));
              klemmLabel.setBounds(5, 5, 540, 20);

              newKlemmPanel.add(klemmLabel);

              KlemmComboBox klemmCombo = new KlemmComboBox(port);
              klemmCombo.setBounds(5, 25, 540, 20);
              klemmCombo.addItem(Common.getStr("Port.NotSelected"));
              for (int i = 0; i < Port.getAvailablePorts().length / 2; i++) {
                if (!Port.getAvailablePorts()[i * 2].isOut()) continue;

                if (isBranchAvail(branchAvail, e2Branches) && Port.getAvailablePorts()[i * 2].isE2Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x4d));
                  continue;
                }
                if (isBranchAvail(branchAvail, Set.of(DevVar.E310_REV_1_4)) && Port.getAvailablePorts()[i * 2].isE310Rev14Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x4f));
                  continue;
                }
                if (isBranchAvail(branchAvail, Set.of(DevVar.E310_REV_1_3)) && Port.getAvailablePorts()[i * 2].isE310Rev13Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x78));
                  continue;
                }
                if (isBranchAvail(branchAvail, Set.of(DevVar.E210_REV_1_0)) && Port.getAvailablePorts()[i * 2].isE210Rev10Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 99));
                  continue;
                }
                if (isBranchAvail(branchAvail, Set.of(DevVar.E210_REV_1_3)) && Port.getAvailablePorts()[i * 2].isE210Rev13Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x6f));
                  continue;
                }

                if (isBranchAvail(branchAvail, e4Branches) && Port.getAvailablePorts()[i * 2].isE4Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x4e));
                } else if (isBranchAvail(branchAvail, e510Branches) && Port.getAvailablePorts()[i * 2].isE510Port()) {
                  klemmCombo.addItem(new Port.PortSelecter(
                      Port.getAvailablePorts()[i * 2],
                      Port.getAvailablePorts()[i * 2 + 1], 0x47));
                } else if (!isBranchAvail(branchAvail, e2Branches, e4Branches, e310Branches, e210Branches, e510Branches)
                    && Port.getAvailablePorts()[i * 2].isLegacyPort()) {
                  if (isBranchAvail(branchAvail, e500uBranches))
                    klemmCombo.addItem(new Port.PortSelecter(
                        Port.getAvailablePorts()[i * 2],
                        Port.getAvailablePorts()[i * 2 + 1], 0x23));
                  else
                    klemmCombo.addItem(new Port.PortSelecter(
                        Port.getAvailablePorts()[i * 2],
                        Port.getAvailablePorts()[i * 2 + 1]));
                }
              }

              klemmCombo.startActionListener();
              for (int i = 0; i < deviceConf.getPortMap().size(); i++) {
                PortMapEntry pm = deviceConf.getPortMap().get(i);
                if (pm.getSourceAp() == port) {
                  if (pm.getSourceLine().getLine() == 0x36) {
                    klemmCombo.setSelectedItem(pm.getTargetPort());
                    break;
                  }
                }
              }

              for (Notifier.Callback al : getNotifierListeners())
                klemmCombo.addNotifierListener(al);

              klemmComboBoxes.add(klemmCombo);

              newKlemmPanel.add(klemmCombo);

              add(newKlemmPanel);
              y += CLAMP_EDITOR_HEIGHT;
            }
          }
          continue;
        }
        // Other panels: basic mode hides non-basic ones, and the common tab shows only
        // COMMON-filtered panels. An access point tab needs the panel to be shown for the chosen
        // type and to include this access point in its filter.
        if ((showBasic) && !p.isBasic()) continue;
        if ((apFilter == AccessPointsFilter.COMMON)
            && (p.getAPFilter() != AccessPointsFilter.COMMON)) continue;
        if (AccessPointsFilter.isAnyAp(apFilter) && (type != null))
          if (!type.isShowPanel(p)) continue;
        if (AccessPointsFilter.isAnyAp(apFilter) && !p.isAPInFilter(apFilter)) continue;
        int h = p.getHeight();
        p.setBounds(5, y, getWidth() - 10, h);

        add(p);

        y += h;
      }
      setPreferredSize(new Dimension(500, y));
    }
  }

  /**
   * Read by execute once setVisible returns; only onOkButtonPressed sets it to true.
   */
  private boolean okPressed = false;
  private boolean[] branchAvail;
  private ConfigurationStyle style;
  /**
   * Device ids being configured. OSDP status, OSDP inputs and the OSDP tab are used only when
   * there is exactly one.
   */
  private final int[] devs;

  /**
   * True while onTabbedPaneStateChanged runs. The object type listener then only re-marks errors
   * instead of calling onMainPanelChanged, so switching tabs is not treated as an edit.
   */
  private boolean onTabStateChange = false;

  /**
   * OSDP status per 1-based device port, filled by reloadOsdpData.
   */
  private final @NonNull Map<@NonNull Integer, @Nullable SmEntity> osdpData = new HashMap<>();

  /**
   * Reads the global MISC_OSDP_ENABLED setting and returns true when it is positive.
   */
  private static boolean isOsdpEnabled(int iId) {
    return Globals.get().getInt("MISC_OSDP_ENABLED") > 0;
  }

  protected DeviceConfEditorU(JFrame xOwner,
                              DeviceConf xDeviceConf, HwConf eConfHint, boolean[] bBranchAvail,
                              ConfigurationStyle style, int apIndexHint, int[] aDevs) {
    super(xOwner, Common.getStr("DeviceConfEditor.Title"));
    setLayout(new BorderLayout());
    setResizable(true);

    boolean savedConf = false;

    // Without an incoming configuration a new one is built from the style; otherwise the incoming
    // one is wrapped with the DeviceConf(DeviceConf) constructor.
    if (xDeviceConf == null) {
      deviceConf = new DeviceConf(style);
    } else {
      deviceConf = new DeviceConf(xDeviceConf);
    }

    // customConf is taken before any saved match, so the custom entry starts from the incoming
    // state.
    customConf = new DeviceConf(deviceConf);

    boolean isOsdpAvailable = deviceConf.isOsdpEnabled();

    // When the incoming configuration equals a saved one, that saved object becomes deviceConf but
    // keeps the incoming style and OSDP flag. savedConf then leaves the custom entry out of
    // configName.
    for (DeviceConf conf : DeviceConf.getSavedDeviceConfs(bBranchAvail)) {
      if (deviceConf.equals(conf)) {
        ConfigurationStyle oldStyle = deviceConf.getStyle();
        deviceConf = conf;
        deviceConf.setStyle(oldStyle);
        deviceConf.setOsdpEnabled(isOsdpAvailable);
        savedConf = true;
        break;
      }
    }

    branchAvail = bBranchAvail;
    this.style = style;
    devs = aDevs;

    // Static limit shared with OsdpEditPanel, set to the style's port count before the OSDP tab is
    // built.
    OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER = style.getPortCount();

    northPanel = new JPanel();
    northPanel.setLayout(null);
    northPanel.setMinimumSize(new Dimension(500, 50));
    northPanel.setPreferredSize(new Dimension(500, 50));
    add(northPanel, BorderLayout.NORTH);

    int dx = 5;
    int x = dx;

    JLabel configNameLabel = new JLabel(Common.getStr("DeviceConfEditor.Configuration"));
    configNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    configNameLabel.setBounds(x, 15, 100, 20);
    northPanel.add(configNameLabel);
    x += 100 + dx;

    configName = new FilterableComboBox();
    configName.setBounds(x, 15, 500, 20);
    if (!savedConf) configName.addItem(customString);
    for (DeviceConf conf : DeviceConf.getSavedDeviceConfs(bBranchAvail)) {
      configName.addItem(conf);
    }
    configName.setSelectedItem(deviceConf);
    configName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onConfigNameChanged();
      }
    });
    northPanel.add(configName);
    x += 500 + dx;

    renameButton = new ToolButton("edit-item");
    renameButton.setToolTipText(Common.getStr("DeviceConfEditor.RenameConfiguration"));
    renameButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
    renameButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onRenameButtonPressed();
      }
    });
    northPanel.add(renameButton);

    x += defaultButtonsWidth + dx;
    removeButton = new ToolButton("del-item");
    removeButton.setToolTipText(Common.getStr("DeviceConfEditor.RemoveConfiguration"));
    removeButton.setBounds(x, 5, defaultButtonsWidth, defaultButtonsHeight);
    // Starts enabled only when a saved configuration is selected; updateConfigChangeButtons later
    // also applies user rights.
    removeButton.setEnabled(!(configName.getSelectedItem() instanceof String));
    removeButton.addActionListener(new ActionListener() {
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
    exportButton.addActionListener(new ActionListener() {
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
    importButton.addActionListener(new ActionListener() {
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
    excelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onExcelButtonClicked();
      }
    });
    northPanel.add(excelButton);

    upTabbedpanel = new JPanel();
    upTabbedpanel.setPreferredSize(new Dimension(300, 30));
    upTabbedpanel.setMinimumSize(new Dimension(300, 30));
    upTabbedpanel.setLayout(null);

    objectTypeChanger = new FilterableComboBox();
    objectTypeChanger.setBounds(130, 5, 195, 20);

    objectTypeChanger.addItem(Common.getStr("TurnStateData.HwConf.NotSelected"));
    objectTypeChanger.addItem(DOOR);
    objectTypeChanger.addItem(TURNSTILE);
    objectTypeChanger.addItem(GATE);
    objectTypeChanger.addItem(REG);

    // Stores the chosen type in parameter 0 and passes it to the panel; the "not selected" String
    // maps to UNKNOWN. It then refilters and revalidates. A user choice goes through
    // onMainPanelChanged, while a tab switch only re-marks errors.
    objectTypeChanger.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onObjectTypeChangerSelected();

        if (objectTypeChanger.getSelectedItem() instanceof String)
          mainPanel.setType(UNKNOWN);
        else
          mainPanel.setType((HwConf) objectTypeChanger.getSelectedItem());

        mainPanel.refilter();
        scrollPane.revalidate();
        scrollPane.updateUI();

        if (!onTabStateChange)
          onMainPanelChanged();
        else
          mainPanel.markIncorrect();
      }
    });

    upTabbedpanel.add(objectTypeChanger);

    JLabel objectTypeLabel = new JLabel(Common.getStr("DeviceConfEditor.Type"));
    objectTypeLabel.setBounds(5, 5, 120, 20);
    objectTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    upTabbedpanel.add(objectTypeLabel);

    // Created only after deviceConf, style, branchAvail and objectTypeChanger exist, because its
    // constructor reads them. It starts on AP1 in basic mode.
    mainPanel = new AccessPointPanel();
    mainPanel.addNotifierListener(this::onMainPanelChanged);
    mainPanel.setAPFilter(AccessPointsFilter.AP1);
    mainPanel.reloadOsdpData();
    mainPanel.setShowBasic(true);

    scrollPane = new JScrollPane(mainPanel);
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);

    tabbedPanel = new JPanel();
    tabbedPanel.setLayout(new BorderLayout());
    tabbedPanel.add(upTabbedpanel, BorderLayout.NORTH);
    tabbedPanel.add(scrollPane, BorderLayout.CENTER);

    tabbedPane = new JTabbedPane();
    add(tabbedPane, BorderLayout.CENTER);
    // Tabs hold empty placeholders; onTabbedPaneStateChanged moves the single tabbedPanel into
    // whichever tab is selected.
    tabbedPane.addTab(Common.getStr("DeviceConfEditor.CommonTab"), new JPanel());
    tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint1"), new JPanel());
    tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint2"), new JPanel());
    if (this.style.getApCount() == 4) {
      tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint3"), new JPanel());
      tabbedPane.addTab(Common.getStr("DeviceConfEditor.AccessPoint4"), new JPanel());
    }
    // The OSDP tab exists only for a single device whose configuration has OSDP enabled, so
    // osdpEditTab may stay null.
    if ((aDevs.length == 1) && customConf.isOsdpEnabled()) {
      osdpEditTab = new OsdpEditTab(devs[0]);
      tabbedPane.addTab(Common.getStr("OsdpEditPanel.Title"), osdpEditTab);
    }

    // The hinted tab is selected before the change listener exists, so this does not run
    // onTabbedPaneStateChanged. The final onConfigNameChanged call does that instead.
    setApTab(apIndexHint);

    tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        onTabbedPaneStateChanged();
      }
    });

    southPanel = new JPanel();
    southPanel.setLayout(null);
    southPanel.setMinimumSize(new Dimension(600, 50));
    southPanel.setPreferredSize(new Dimension(600, 50));
    add(southPanel, BorderLayout.SOUTH);

    cancelButton = new JButton(Common.getStr("Common.cancel"));
    // The south panel still has width 0 here. The resize listener below places the OK and Cancel
    // buttons against its right edge once it is laid out.
    cancelButton.setBounds(southPanel.getWidth() - 105, 10, 100, 30);
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancelButtonPressed();
      }
    });
    southPanel.add(cancelButton);

    okButton = new JButton(Common.getStr("Common.ok"));
    okButton.setBounds(southPanel.getWidth() - 210, 10, 100, 30);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOkButtonPressed();
      }
    });
    southPanel.add(okButton);

    basicButton = new JCheckBox(Common.getStr("DeviceConfEditor.OnlyBaseParams"));
    basicButton.setBounds(5, 15, 400, 20);
    basicButton.setSelected(true);
    basicButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mainPanel.setShowBasic(basicButton.isSelected());
        mainPanel.refilter();
        scrollPane.revalidate();
        scrollPane.updateUI();
        mainPanel.markIncorrect();
      }
    });
    southPanel.add(basicButton);

    southPanel.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        cancelButton.setBounds(southPanel.getWidth() - 105, 10, 100, 30);
        okButton.setBounds(southPanel.getWidth() - 210, 10, 100, 30);
      }
    });

    // The content area is at least 1040 pixels wide and exactly 800 high, and the packed size
    // becomes the minimum window size.
    Dimension oldSize = getContentPane().getPreferredSize();
    int windowWidth = Math.max(oldSize.width, minWindowWidth);
    Dimension newSize = new Dimension(windowWidth, minWindowHeight);
    getContentPane().setPreferredSize(newSize);
    pack();
    center();
    setMinimumSize(getSize());

    // Loads the selected configuration into every panel and runs the first tab refresh, which
    // fills the visible content.
    onConfigNameChanged();
  }

  /**
   * Validates without the OSDP and port-count checks, then writes the HEAD row and the access
   * point rows using the bundled device_conf.xls template. Any failure is logged and shown as a
   * file access error, and the stream is closed in finally.
   */
  private void onExcelButtonClicked() {
    if (isConfigurationIncorrect(true)) return;

    XlFile xlFile = XlFile.chooseOnDisk();
    if (xlFile == null) return;

    URL xUrl = getClass().getClassLoader().getResource("resources/reports/device_conf.xls");

    XlOutputStream xlOutputStream = null;
    try {
      xlOutputStream = xlFile.getOutputStream();
      XlReportWriter xlsWriter = XlReportWriterFactory.createInstance(xUrl, xlOutputStream);

      xlsWriter.beginRow("HEAD");
      xlsWriter.endRow();
      mainPanel.exportToExcel(xlsWriter);
      xlsWriter.end();
    } catch (Exception xE) {
      Common.logException(xE);
      Common.error(this, Common.getStr("DeviceConfEditor.Error.FileAccessError"));
    } finally {
      try {
        if (xlOutputStream != null) xlOutputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void onExportButtonClicked() {
    ExportDeviceConfDialog dialog = new ExportDeviceConfDialog(this, Common.getStr("DeviceConfEditor.ExportDialogTitle"));
    dialog.execute();
  }

  /**
   * After a successful import, rebuilds the configuration list. The custom entry is kept only if
   * it was present, and the previous selection is restored. Listeners are detached so the rebuild
   * does not reload deviceConf.
   */
  private void onImportButtonClicked() {
    ImportDeviceConfDialog dialog = new ImportDeviceConfDialog(this, Common.getStr("DeviceConfEditor.ImportDialogTitle"));

    if (dialog.execute()) {
      ActionListener[] configNameListeners = configName.getActionListeners();
      for (ActionListener l : configNameListeners) {
        configName.removeActionListener(l);
      }
      Object selectedObj = configName.getSelectedItem();
      boolean addCustomString = false;
      if (configName.getItemAt(0) instanceof String) {
        addCustomString = true;
      }
      configName.removeAllItems();
      if (addCustomString) configName.addItem(customString);
      for (DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvail)) {
        configName.addItem(conf);
      }

      configName.setSelectedItem(selectedObj);

      removeButton.setEnabled(false);

      customConf.fill(deviceConf);

      for (ActionListener l : configNameListeners) {
        configName.addActionListener(l);
      }
    }
  }

  /**
   * After confirmation, deletes the selected saved configuration and lists the custom entry first
   * again. customConf is refilled from deviceConf, so the custom entry keeps the settings on
   * screen.
   */
  private void onRemoveButtonPressed() {
    if (!Common.askConfirm(this, Common.getStr("DeviceConfEditor.AreYouSureToDelete")))
      return;

    if (configName.getSelectedItem() instanceof DeviceConf) {
      ((DeviceConf) configName.getSelectedItem()).removeConfigFromSql();
      ActionListener[] configNameListeners = configName.getActionListeners();
      for (ActionListener l : configNameListeners) {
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

      for (ActionListener l : configNameListeners) {
        configName.addActionListener(l);
      }

    }

  }

  /**
   * Renames the working configuration when item 0 is selected, otherwise the selected saved one.
   * The list is then rebuilt. A saved entry equal to deviceConf is selected and refilled into
   * deviceConf with its style kept, so a new name shows. With no match the custom entry returns at
   * index 0.
   */
  private void onRenameButtonPressed() {
    if (isConfigurationIncorrect(true)) return;

    RenameDeviceConfDialog dialog = new RenameDeviceConfDialog(this, Common.getStr("DeviceConfEditor.RenameConfiguration"));
    DeviceConf executeConf;

    if (configName.getSelectedIndex() == 0) {
      executeConf = deviceConf;
    } else {
      executeConf = (DeviceConf) configName.getSelectedItem();
    }

    if (dialog.execute(executeConf)) {
      // keep the current configuration selected even if its name has changed
      ActionListener[] configNameListeners = configName.getActionListeners();
      for (ActionListener l : configNameListeners) {
        configName.removeActionListener(l);
      }

      configName.removeAllItems();
      boolean savedConf = false;

      for (DeviceConf conf : DeviceConf.getSavedDeviceConfs(branchAvail)) {
        configName.addItem(conf);
        if (conf.equals(deviceConf)) {
          savedConf = true;
          configName.setSelectedItem(conf);
          ConfigurationStyle oldStyle = deviceConf.getStyle();
          deviceConf.fill(conf);
          deviceConf.setStyle(oldStyle);
        }
      }

      if (!savedConf) {
        configName.insertItemAt(customString, 0);
        configName.setSelectedItem(customString);
      }

      removeButton.setEnabled(savedConf);

      for (ActionListener l : configNameListeners) {
        configName.addActionListener(l);
      }
    }
  }

  /**
   * Handles every user edit. Reader choices are written into deviceConf. A valid configuration
   * within the mapping limit is matched against the saved entries, and the custom entry is
   * inserted or removed to reflect the match. customConf then mirrors deviceConf and fields are
   * re-marked. Both combos' listeners are detached so these updates do not reload the
   * configuration.
   */
  private void onMainPanelChanged() {
    ActionListener[] configNameListeners = configName.getActionListeners();
    for (ActionListener l : configNameListeners) {
      configName.removeActionListener(l);
    }

    ActionListener[] objectTypeChangerListeners = objectTypeChanger.getActionListeners();
    for (ActionListener l : objectTypeChangerListeners) {
      objectTypeChanger.removeActionListener(l);
    }

    DeviceConf savedConf = null;
    if (mainPanel.checkDeviceConf()) {
      if (deviceConf.getPortMap().size() <= maxMappingsCount) {
        for (int i = 0; i < configName.getItemCount(); i++) {
          if (!(configName.getItemAt(i) instanceof String)) {
            if (deviceConf.equals((DeviceConf) configName.getItemAt(i))) {
              savedConf = (DeviceConf) configName.getItemAt(i);
              break;
            }
          }
        }
      }
    }

    // Standard configurations can never be removed; only a matched non-standard one enables the
    // remove button.
    if ((savedConf != null) && !savedConf.isStandart()) {
      removeButton.setEnabled(true);
    } else {
      removeButton.setEnabled(false);
    }
    mainPanel.checkDeviceConf();

    if (savedConf == null) {
      if (!(configName.getItemAt(0) instanceof String)) {
        configName.insertItemAt(customString, 0);
      }
      configName.setSelectedIndex(0);
    } else {
      if (configName.getItemAt(0) instanceof String) {
        configName.removeItemAt(0);
      }
      configName.setSelectedItem(savedConf);
    }
    customConf.fill(deviceConf);

    mainPanel.markIncorrect();

    for (ActionListener l : objectTypeChangerListeners) {
      objectTypeChanger.addActionListener(l);
    }

    for (ActionListener l : configNameListeners) {
      configName.addActionListener(l);
    }

    updateConfigChangeButtons();
  }

  /**
   * Rename, remove and import need the USER_T_HW_CONFIG flag, and a standard saved configuration
   * also blocks rename and remove. The export and Excel buttons are not changed here.
   */
  private void updateConfigChangeButtons() {
    boolean userCanControl = ActiveUser.getUser().getFlag("USER_T_HW_CONFIG");
    if (configName.getSelectedItem() instanceof String) {
      removeButton.setEnabled(false);
      renameButton.setEnabled(userCanControl);
      importButton.setEnabled(userCanControl);
    } else if (configName.getSelectedItem() instanceof DeviceConf) {
      DeviceConf selectedConf = (DeviceConf) configName.getSelectedItem();
      removeButton.setEnabled(userCanControl && !selectedConf.isStandart());
      renameButton.setEnabled(userCanControl && !selectedConf.isStandart());
      importButton.setEnabled(userCanControl);
    }
  }

  /**
   * Loads the chosen entry into deviceConf, from customConf for the String entry, while keeping
   * the current style. Panel values are refreshed without notifications, and the tab refresh then
   * refilters the content. A selection that is neither String nor DeviceConf, such as null, throws
   * IllegalStateException.
   */
  private void onConfigNameChanged() {
    ActionListener[] configNameListeners = configName.getActionListeners();
    for (ActionListener l : configNameListeners) {
      configName.removeActionListener(l);
    }
    ActionListener[] objectTypeChangerListeners = objectTypeChanger.getActionListeners();
    for (ActionListener l : objectTypeChangerListeners) {
      objectTypeChanger.removeActionListener(l);
    }

    ConfigurationStyle oldStyle = deviceConf.getStyle();
    if (configName.getSelectedItem() instanceof String) {
      deviceConf.fill(customConf);
    } else if (configName.getSelectedItem() instanceof DeviceConf) {
      deviceConf.fill(((DeviceConf) configName.getSelectedItem()));
    } else {
      throw new IllegalStateException();
    }

    updateConfigChangeButtons();

    deviceConf.setStyle(oldStyle);

    mainPanel.updateComponents();

    for (ActionListener l : objectTypeChangerListeners) {
      objectTypeChanger.addActionListener(l);
    }

    for (ActionListener l : configNameListeners) {
      configName.addActionListener(l);
    }

    onTabbedPaneStateChanged();
  }

  /**
   * Shows the error report in a text dialog and returns true when any error was found.
   */
  private boolean isConfigurationIncorrect(boolean ignoreAvailablePorts) {
    StringBuilder sb = new StringBuilder();
    sb.append(Common.getStr("DeviceConfEditor.Error.Preface"));
    if (mainPanel.generateErrorReport(sb, ignoreAvailablePorts)) {
      sb.append(Common.getStr("DeviceConfEditor.Error.Postface"));
      InfoTextDialog.execute(this, Common.getStr("Common.error"), sb.toString());
      return true;
    }
    return false;
  }

  /**
   * Runs the full validation, including the OSDP and port-count checks. It warns (suppressibly)
   * about bound OSDP inputs and lets the OSDP tab refuse to save. It then deactivates unselected
   * alarm lines and closes with okPressed set.
   */
  private void onOkButtonPressed() {
    if (isConfigurationIncorrect(false)) return;

    if (deviceConf.hasBoundOsdpPorts()) {
      Common.infoSuppressible(this, "DevuceConfEditorU.OsdpInputs",
          Common.getStr("DeviceConfEditor.OsdpInputsConfigured.Info"));
    }

    if ((osdpEditTab != null) && !osdpEditTab.saveData()) return;

    inactivateNotSelectedAlarmLines();

    okPressed = true;
    dispose();
  }

  /**
   * Each alarm-line panel left unselected gives its access point offset; negative offsets are
   * skipped. For every device and offset, the linked follower access point is resolved, and its
   * ER300 alarm, if any, is collected. All collected alarms are then set to state 1 in one call.
   */
  private void inactivateNotSelectedAlarmLines() {
    ArrayList<Integer> offsets = new ArrayList<>();
    for (ParamPanel p : mainPanel.components) {
      if (p instanceof AlarmLineParamPanel a) {
        if (!a.isAlarmLineSelected()) {
          int offset = AccessPointsFilter.getAP(a.getAPFilter());
          if (offset >= 0) {
            offsets.add(offset);
          }
        }
      }
    }

    Vector<Integer> alarmIds = new Vector<>();
    for (int dev : devs) {
      for (int offset : offsets) {
        int ap = Database.getDeviceLinkDataHolder().getFollower(dev, offset);
        if (ap > 0) {
          Alarm alarm = Database.getAlarmDataHolder().getByAp(ap, LineType.ER300);
          if (alarm != null) {
            alarmIds.add(alarm.getId());
          }
        }
      }
    }
    if (!alarmIds.isEmpty()) {
      Alarm.alarmsSetState(1, alarmIds, -1);
    }
  }

  private void onCancelButtonPressed() {
    okPressed = false;
    dispose();
  }

  /**
   * Extracts the 4-bit type of access point ap from parameter 0. For example, 0x0312 with ap 2
   * gives (0x0312 >> 8) & 0xF = 3.
   */
  private int getApTypeNum(int ap) {
    return ((deviceConf.getParam(0)) >> (ap * 4)) & 0xf;
  }

  /**
   * Puts empty placeholders back into every tab except the OSDP one, then moves tabbedPanel into
   * the selected tab; on the OSDP tab it stops there. The filter is taken from the tab's localized
   * title. Any ap index outside 0 to 3 falls back to 0. The object type combo is then set from
   * that access point's nibble.
   */
  private void onTabbedPaneStateChanged() {
    onTabStateChange = true;

    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      if (tabbedPane.getComponentAt(i) != osdpEditTab)
        tabbedPane.setComponentAt(i, new JPanel());
    }

    if (tabbedPane.getSelectedComponent() == osdpEditTab) {
      onTabStateChange = false;
      return;
    }

    tabbedPane.setComponentAt(tabbedPane.getSelectedIndex(), tabbedPanel);

    int apFilter = 0;
    String currentTabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());

    if (Common.getStr("DeviceConfEditor.CommonTab").equals(currentTabTitle)) apFilter = AccessPointsFilter.COMMON;
    if (Common.getStr("DeviceConfEditor.AccessPoint1").equals(currentTabTitle)) apFilter = AccessPointsFilter.AP1;
    if (Common.getStr("DeviceConfEditor.AccessPoint2").equals(currentTabTitle)) apFilter = AccessPointsFilter.AP2;
    if (Common.getStr("DeviceConfEditor.AccessPoint3").equals(currentTabTitle)) apFilter = AccessPointsFilter.AP3;
    if (Common.getStr("DeviceConfEditor.AccessPoint4").equals(currentTabTitle)) apFilter = AccessPointsFilter.AP4;

    int ap = AccessPointsFilter.getAP(apFilter);
    if ((ap < 0) || (ap > 3)) ap = 0;
    int type = getApTypeNum(ap);
    // On the first access point the "not selected" String is removed, and a zero type becomes 1
    // when it is. An unset AP1 therefore shows DOOR, and the object type listener stores that type
    // in parameter 0.
    if (ap == 0) {
      if (objectTypeChanger.getItemAt(0) instanceof String) {
        objectTypeChanger.removeItemAt(0);
        if (type == 0) type = 1;
      }
    } else {
      if (!(objectTypeChanger.getItemAt(0) instanceof String)) {
        objectTypeChanger.insertItemAt(Common.getStr("TurnStateData.HwConf.NotSelected"), 0);
      }
    }

    mainPanel.setAPFilter(apFilter);
    mainPanel.reloadOsdpData();

    HwConf conf = getHwConfByNum(type);
    if (conf == NO_DATA)
      objectTypeChanger.setSelectedIndex(0);
    else
      objectTypeChanger.setSelectedItem(conf);

    // The object type row is shown only when the filter contains an access point bit, so it is
    // hidden on the common tab.
    upTabbedpanel.setVisible((apFilter & AccessPointsFilter.ALLAP) != 0);

    onTabStateChange = false;
  }

  /**
   * Replaces the selected tab's nibble in parameter 0 with the type code (0 none, 1 DOOR, 2
   * TURNSTILE, 3 GATE, 4 REG). Non-access-point tabs change nothing. For example, choosing GATE on
   * AP3 turns 0x1221 into 0x1021 + 0x300 = 0x1321.
   */
  private void onObjectTypeChangerSelected() {
    int type = deviceConf.getParam(0);
    int newType = 0;

    if (objectTypeChanger.getSelectedItem() instanceof String) {
      newType = 0; // unknown
    } else {
      HwConf currentObjType = (HwConf) objectTypeChanger.getSelectedItem();
      if (currentObjType == DOOR)
        newType = 1;
      else if (currentObjType == TURNSTILE)
        newType = 2;
      else if (currentObjType == GATE)
        newType = 3;
      else if (currentObjType == REG)
        newType = 4;
    }

    int apIndex = getApTab();
    if ((apIndex < 0) || (apIndex > 3)) return;

    newType <<= 4 * apIndex;
    type &= ~(0x0F << (4 * apIndex));
    type += newType;

    deviceConf.setParam(0, type);
  }

  /**
   * Returns null at once for styles other than UNIVERSAL_CONTROLLER. Otherwise it shows the editor
   * and, after setVisible returns, gives back the edited configuration if OK was pressed, or null.
   */
  public static DeviceConf execute(JFrame xOwner,
                                   DeviceConf xDeviceConf, HwConf eConfHint, boolean[] bBranchAvail,
                                   ConfigurationStyle style, int apIndexHint, int[] aDevs) {
    if (style.getType() != ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER)
      return null;
    DeviceConfEditorU xInstance = new DeviceConfEditorU(xOwner, xDeviceConf, eConfHint, bBranchAvail,
        style, apIndexHint, aDevs);

    xInstance.setVisible(true);

    if (xInstance.okPressed) {
      return xInstance.deviceConf;
    }
    return null;
  }

  // apIndex 0-3
  private void setApTab(int ap) {
    if (ap < 0 || ap > 3) return;

    String name = Common.getStr("DeviceConfEditor.AccessPoint" + (ap + 1));
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      if (name.equals(tabbedPane.getTitleAt(i))) {
        tabbedPane.setSelectedIndex(i);
        return;
      }
    }
  }

  // currentIndex 0-3; -1 for other tabs
  private int getApTab() {
    String currentTabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
    if (Common.getStr("DeviceConfEditor.AccessPoint1").equals(currentTabTitle)) return 0;
    if (Common.getStr("DeviceConfEditor.AccessPoint2").equals(currentTabTitle)) return 1;
    if (Common.getStr("DeviceConfEditor.AccessPoint3").equals(currentTabTitle)) return 2;
    if (Common.getStr("DeviceConfEditor.AccessPoint4").equals(currentTabTitle)) return 3;
    return -1;
  }

  /**
   * Lets the OSDP tab run its own shutdown before the window is released.
   */
  @Override
  public void dispose() {
    if (osdpEditTab != null) {
      osdpEditTab.onDispose();
    }
    super.dispose();
  }
}
