/*
 * Lets the user pick hardware from a tree, either as a plain set of ids or, in one of four special
 * modes, as one reader side of a single device. Construction builds a tree over a derived copy of
 * the shared hardware data holder, with a filter that reads this dialog's flags, plus OK and
 * Cancel buttons. A mode setter, called before execute, hides OK and adds two side buttons. Tree
 * selection changes drive updateOkButtonState, which in special modes queries the DEVICES table to
 * decide which side buttons to enable and caches each side's values. Each button handler stores
 * its result and closes through closeImpl; execute then reports whether a result was chosen, and
 * the getters for the active mode return it.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class HwSelectionFrame
        extends TCDialog
        implements HwActionListener, HwSelectionListener {
    private HwDataHolder hwDataHolder;
    private HwTree tree;
    /**
     * Ids picked in plain mode; null means nothing was chosen, and onOkClick turns an empty pick
     * into null so the two cases never differ.
     */
    private Set<Integer> selection = null;
    private boolean selectMult = false;
    private boolean allowGroups = true;
    private boolean allowDevs = true;
    private JButton okButton;
    private JButton okOutButton;
    private JButton okInButton;
    private JButton cancelButton;
    private boolean enableUserDepFilter = true;
    /**
     * Built lazily on the first filter call and then reused for every later item.
     */
    private UserRestrictionApPrefilter userApFilter = null;
    private boolean isBiosmartMode = false;
    private boolean isPvMode       = false;
    private String selectedBiosmartIp = "";
    private int selectedBiosmartPort  = 0;
    /**
     * Side A and side B candidates cached by the last database lookup; a side button click copies
     * one pair into selectedBiosmartIp and selectedBiosmartPort.
     */
    private String selectedBiosmartIpA = "";
    private int selectedBiosmartPortA  = 0;
    private String selectedBiosmartIpB = "";
    private int selectedBiosmartPortB  = 0;

    private boolean isEyelockMode = false;
    private String selectedEyelockHost = "";
    private String selectedEyelockHostA = "";
    private String selectedEyelockHostB = "";

    private boolean isDirectionMode = false;
    /**
     * Shared by direction, iris and PalmJet modes: "OUT" for side A, "IN" for side B, empty until
     * a side button is clicked.
     */
    private String selectedDeviceDirection = "";

    private boolean isPalmJetMode = false;

    class HwFilter implements HwDataFilter {
        @Override
        public boolean isFiltered(HwDataItem item) {
            // The flags are read on every call, so setAllowDevs and setEnableUserApFilter still
            // take effect after construction; devices get false when not allowed, other items go
            // to the user restriction prefilter, or get true when that filter is off.
            if(!allowDevs && item.isDevice()) return false;
            if(enableUserDepFilter) {
                if(userApFilter == null) userApFilter = new UserRestrictionApPrefilter();
                return userApFilter.isFiltered(item);
            }
            else    return true;
        }
    }

    public HwSelectionFrame(JFrame parent) {
        super(parent, Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
        initComponents();
    }

    public HwSelectionFrame(JDialog parent) {
        super(parent, Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
        initComponents();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setEnableUserApFilter(boolean value) {
        this.enableUserDepFilter = value;
    }

    public void setSelectMult(boolean value) {
        this.selectMult = value;
        tree.setMultiplySelectionAllowed(value);
    }

    public void setAllowGroups(boolean value) {
        this.allowGroups = value;
    }

    public void setAllowDevs(boolean value) {
        this.allowDevs = value;
    }

    public boolean execute() {
        // The tree is asked for a global update before showing, so flag changes made after
        // construction can reach it.
        tree.fireGlobalUpdate();
        setVisible(true);
        // Reads what the button handlers left behind; plain mode succeeds when selection is
        // non-null, which onOkClick and onHwAction only set for a non-empty pick.
        if(isBiosmartMode == false && isEyelockMode == false && isDirectionMode == false && isPalmJetMode == false) return selection != null;
        // A Biosmart pick needs both parts, so a cancelled or never-clicked dialog (empty ip, port
        // 0) yields false.
        if(isBiosmartMode) return !selectedBiosmartIp.isEmpty() && selectedBiosmartPort != 0;
        if(isEyelockMode) return !selectedEyelockHost.isEmpty();
        // PalmJet reuses the direction click handlers, so both modes are judged by
        // selectedDeviceDirection.
        if(isDirectionMode || isPalmJetMode) return !selectedDeviceDirection.isEmpty();
        return false;
    }

    public Set<Integer> getResult() {
        return selection;
    }

    public int getSingleResult() {
        if(selection == null) return -1;
        // Only exactly one id counts: {7} gives 7, while null or {3, 7} gives -1.
        if(selection.size() != 1) return -1;
        return selection.iterator().next();
    }

    private void initComponents() {
        setSize(420, 510);
        center();
        setLayout(null);
        // The derived holder is handed back by closeImpl, so each close path must go through it.
        hwDataHolder = Database.getHwDataHolder().derive();
        hwDataHolder.setFilter(new HwFilter());
        tree = new HwTree(hwDataHolder, true);
        tree.setBounds(8, 10, 395, 400);
        // The tree starts with selectMult here; a later setSelectMult call passes the new value on
        // to the tree.
        tree.setMultiplySelectionAllowed(selectMult);
        add(tree);
        tree.addActionListener(this);
        tree.addSelectionListener(this);
        okButton = new JButton(Common.getStr("personal.Selector.Ok"));
        okButton.setBounds(60, 430, 140, 30);
        add(okButton);
        okButton.addActionListener(xEvent -> onOkClick());
        cancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
        cancelButton.setBounds(220, 430, 140, 30);
        add(cancelButton);
        cancelButton.addActionListener(xEvent -> onCancelClick());
        updateOkButtonState();
    }

    private void onOkClick() {
        // The ids are rebuilt from the tree's full multi-selection, not from the single item
        // selectionChanged stored, so multiple selection is honoured here.
        HwDataItem[] selection = tree.getSelectionMultiply();
        Set<Integer> result = new HashSet<>();
        if(selection != null) for(HwDataItem item : selection) result.add(item.getId());
        // An empty pick becomes null so that execute reports false for it.
        if(result.isEmpty()) result = null;
        this.selection = result;
        closeImpl();
    }

    private void onCancelClick() {
        // In Biosmart mode the chosen ip and port are cleared so execute returns false after
        // cancel.
        if(!isBiosmartMode) {
            selection = null;
        } else {
            selectedBiosmartIp = "";
            selectedBiosmartPort = 0;
        }
        closeImpl();
    }

    /**
     * Every close path goes through here, so the derived holder is always returned.
     */
    private void closeImpl() {
        Database.getHwDataHolder().underive(hwDataHolder);
        dispose();
    }

    @Override
    public void onHwAction(HwDataItem item) {
        // A double action on a device picks it and closes at once, but only in single-selection
        // plain mode with devices allowed.
        if(selectMult) return;
        if(isBiosmartMode) return;
        if(isEyelockMode) return;
        if(isDirectionMode || isPalmJetMode) return;
        if(!item.isDevice()) return;
        if(!allowDevs) return;
        // Replaces whatever selectionChanged stored with this one device.
        selection = new HashSet<>();
        selection.add(item.getId());
        closeImpl();
    }

    @Override
    public void selectionChanged(HwDataItem item) {
        // Only the single reported item is kept here; onOkClick later re-reads the tree's
        // multi-selection for the final result.
        selection = null;
        if(item != null) {
            selection = new HashSet<>();
            selection.add(item.getId());
        }
        updateOkButtonState();
    }

    private void updateOkButtonState() {
        // Every OK-type button is disabled first, so each early return below leaves the dialog
        // with nothing to confirm.
        if(isBiosmartMode == false && isEyelockMode == false && isDirectionMode == false && isPalmJetMode == false) {
            okButton.setEnabled(false);
        } else {
            okOutButton.setEnabled(false);
            okInButton.setEnabled(false);
        }
        HwDataItem[] selection = tree.getSelectionMultiply();
        boolean isAnythingSelected = selection != null && selection.length > 0;
        if(!isAnythingSelected) return;
        // One disallowed item anywhere in the selection blocks confirmation, e.g. a device plus a
        // group when groups are not allowed.
        if(!allowGroups) for(HwDataItem item : selection) if(item.isGroup()) return;
        if(!allowDevs) for(HwDataItem item : selection) if(item.isDevice()) return;
        if(isBiosmartMode == false && isEyelockMode == false && isDirectionMode == false && isPalmJetMode == false) {
            okButton.setEnabled(true);
        } else {
            // Special modes look at the tree's single selection; each lookup below enables only
            // the sides the database row supports.
            HwDataItem selectedHw = tree.getSelection();
            if(selectedHw != null) {
                if(isBiosmartMode)
                    setBiosmartOkButtonsState(selectedHw.getId());
                else if(isEyelockMode)
                    setEyelockOkButtonsState(selectedHw.getId());
                else if(isDirectionMode)
                    setDirectionOkButtonsState(selectedHw.getId());
                else if(isPalmJetMode)
                    setPalmJetOkButtonsState(selectedHw.getId());
            }
        }
    }

    // Biosmart mode components

    public void setBsMode(boolean isPvMode) {
        // Chooses the reader type the lookup matches: BS_PV when true, BS_FP otherwise.
        this.isPvMode = isPvMode;
        // Groups have no reader sides, so only devices can enable a side button in this mode.
        setAllowGroups(false);
        isBiosmartMode = true;
        setTitle(Common.getStr("HwSelectorFrame.BsMode.Title"));
        setSize(635, 510);
        this.tree.setBounds(8, 10, 610, 400);
        okButton.setVisible(false);
        cancelButton.setBounds(475, 430, 140, 30);

        // The side A button yields the A ip and port, and the side B button the B pair; both start
        // disabled until a device lookup enables them.
        okOutButton = new JButton(Common.getStr("HwSelectorFrame.BsMode.OkOut"));
        okOutButton.setBounds(10, 430, 225,30);
        this.add(okOutButton);
        okOutButton.addActionListener(xEvent -> onOkBsAButtonClick());
        okInButton = new JButton(Common.getStr("HwSelectorFrame.BsMode.OkIn"));
        okInButton.setBounds(242, 430, 225,30);
        this.add(okInButton);
        okInButton.addActionListener(xEvent -> onOkBsBButtonClick());

        updateOkButtonState();
    }

    private void setBiosmartOkButtonsState(int hwId) {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet sqlRes = sqlConnection.query("SELECT BIOA_TYPE,BIOA_IP,BIOA_PORT,BIOB_TYPE,BIOB_IP,BIOB_PORT FROM DEVICES WHERE TYPE='DEVICE' AND (BIOA_TYPE='" + (!isPvMode ? "BS_FP" : "BS_PV") + "' OR BIOB_TYPE='" + (!isPvMode ? "BS_FP" : "BS_PV") + "') AND ID=" + hwId);
            if(sqlRes.next()) {
                if((!isPvMode && "BS_FP".equals(sqlRes.getString("BIOA_TYPE"))) || (isPvMode && "BS_PV".equals(sqlRes.getString("BIOA_TYPE")))) {
                    String ipA = sqlRes.getString("BIOA_IP");
                    int portA  = sqlRes.getInt("BIOA_PORT");
                    // The A candidates are cached only when valid, and execute later rejects an
                    // empty ip or a port of 0.
                    if(ipA != null && !ipA.isEmpty() && portA > 0 && portA < 65535) {
                        okOutButton.setEnabled(true);
                        okOutButton.setText(Common.getStr("HwSelectorFrame.BsMode.OkOut") + " " + ipA + ":" + portA);
                        selectedBiosmartIpA   = ipA;
                        selectedBiosmartPortA = portA;
                    }
                }
                if((!isPvMode && "BS_FP".equals(sqlRes.getString("BIOB_TYPE"))) || (isPvMode && "BS_PV".equals(sqlRes.getString("BIOB_TYPE")))) {
                    String ipB = sqlRes.getString("BIOB_IP");
                    int portB  = sqlRes.getInt("BIOB_PORT");
                    if(ipB != null && !ipB.isEmpty() && portB > 0 && portB < 65535) {
                        okInButton.setEnabled(true);
                        okInButton.setText(Common.getStr("HwSelectorFrame.BsMode.OkIn") + " " + ipB + ":" + portB);
                        selectedBiosmartIpB   = ipB;
                        selectedBiosmartPortB = portB;
                    }
                }
            }
        } catch (SQLException e) {
            // On a query failure the buttons stay disabled, as updateOkButtonState already
            // disabled them.
            Common.logException(e);
        } finally {
            // Runs on success and failure alike, so the pooled connection goes back each time.
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
    }

    private void onOkBsAButtonClick() {
        // Copies the cached side A pair into the fields that execute and the getters read.
        selectedBiosmartIp      = selectedBiosmartIpA;
        selectedBiosmartPort    = selectedBiosmartPortA;
        closeImpl();
    }

    private void onOkBsBButtonClick() {
        selectedBiosmartIp      = selectedBiosmartIpB;
        selectedBiosmartPort    = selectedBiosmartPortB;
        closeImpl();
    }

    public String getSelectedBiosmartIp() {
        return selectedBiosmartIp;
    }

    public int getSelectedBiosmartPort() {
        return selectedBiosmartPort;
    }

    // EyeLock Mode components

    public void setElMode() {
        // Same layout as Biosmart mode, but each side yields only a host taken from BIOA_IP or
        // BIOB_IP, with no port.
        setAllowGroups(false);
        isEyelockMode = true;
        setTitle(Common.getStr("HwSelectorFrame.ElMode.Title"));
        setSize(635, 510);
        this.tree.setBounds(8, 10, 610, 400);
        okButton.setVisible(false);
        cancelButton.setBounds(475, 430, 140, 30);

        okOutButton = new JButton(Common.getStr("HwSelectorFrame.ElMode.OkOut"));
        okOutButton.setBounds(10, 430, 225,30);
        this.add(okOutButton);
        okOutButton.addActionListener(event -> onOkElAButtonClick());
        okInButton = new JButton(Common.getStr("HwSelectorFrame.ElMode.OkIn"));
        okInButton.setBounds(242, 430, 225,30);
        this.add(okInButton);
        okInButton.addActionListener(event -> onOkElBButtonClick());

        updateOkButtonState();
    }

    /**
     * Enables a side when its type is EL and its host is non-empty, shows the host on the button
     * and caches it for the click handlers.
     */
    private void setEyelockOkButtonsState(int hwId) {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet sqlRes = sqlConnection.query("SELECT BIOA_TYPE,BIOA_IP,BIOB_TYPE,BIOB_IP FROM DEVICES WHERE TYPE='DEVICE' AND (BIOA_TYPE='EL' OR BIOB_TYPE='EL') AND ID=" + hwId);
            if(sqlRes.next()) {
                if("EL".equals(sqlRes.getString("BIOA_TYPE"))) {
                    String hostA = sqlRes.getString("BIOA_IP");
                    if(hostA != null && !hostA.isEmpty()) {
                        okOutButton.setEnabled(true);
                        okOutButton.setText(Common.getStr("HwSelectorFrame.ElMode.OkOut") + " - " + hostA);
                        selectedEyelockHostA   = hostA;
                    }
                }
                if("EL".equals(sqlRes.getString("BIOB_TYPE"))) {
                    String sHostB = sqlRes.getString("BIOB_IP");
                    if(sHostB != null && !sHostB.isEmpty()) {
                        okInButton.setEnabled(true);
                        okInButton.setText(Common.getStr("HwSelectorFrame.ElMode.OkIn") + " " + sHostB);
                        selectedEyelockHostB   = sHostB;
                    }
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
    }

    private void onOkElAButtonClick() {
        // execute treats an empty host as no choice, so this only succeeds if the side A lookup
        // stored one.
        selectedEyelockHost = selectedEyelockHostA;
        closeImpl();
    }

    private void onOkElBButtonClick() {
        selectedEyelockHost = selectedEyelockHostB;
        closeImpl();
    }

    public String getSelectedEyelockHost() {
        return selectedEyelockHost;
    }

    // Direction Mode components

    public void setDirectionMode() {
        // Sets no title of its own, so the default title stays unless a caller such as setIrisMode
        // sets one.
        setAllowGroups(false);
        isDirectionMode = true;
        setSize(635, 510);
        this.tree.setBounds(8, 10, 610, 400);
        okButton.setVisible(false);
        cancelButton.setBounds(475, 430, 140, 30);

        okOutButton = new JButton(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderA"));
        okOutButton.setBounds(10, 430, 225,30);
        this.add(okOutButton);
        okOutButton.addActionListener(event -> onOkDirectionAButtonClick());
        okInButton = new JButton(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderB"));
        okInButton.setBounds(242, 430, 225,30);
        this.add(okInButton);
        okInButton.addActionListener(event -> onOkDirectionBButtonClick());

        updateOkButtonState();
    }

    /**
     * A side is enabled when its reader type is anything other than NOT_USED; the labels are left
     * as they are, and the result set is closed by the try-with-resources.
     */
    private void setDirectionOkButtonsState(int hwId) {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            try (ResultSet sqlRes = sqlConnection.query("SELECT ID,BIOA_TYPE,BIOB_TYPE FROM DEVICES WHERE TYPE='DEVICE' AND (BIOA_TYPE!='" + "NOT_USED" + "' OR BIOB_TYPE!='" + "NOT_USED" + "') AND ID=" + hwId)) {
                if (sqlRes.next()) {
                    String typeA = sqlRes.getString("BIOA_TYPE");
                    String typeB = sqlRes.getString("BIOB_TYPE");
                    if (!typeA.equals("NOT_USED")) okOutButton.setEnabled(true);
                    if (!typeB.equals("NOT_USED")) okInButton.setEnabled(true);
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
    }

    private void onOkDirectionAButtonClick() {
        // Side A maps to "OUT" and side B to "IN"; the PalmJet buttons use these same handlers.
        selectedDeviceDirection = "OUT";
        closeImpl();
    }

    private void onOkDirectionBButtonClick() {
        selectedDeviceDirection = "IN";
        closeImpl();
    }

    public String getSelectedDeviceDirection() {
        return selectedDeviceDirection;
    }

    /** Iris enrolment: a device and the reader side, as in direction mode. */
    public void setIrisMode() {
        // Reuses the direction layout and results; only the title differs.
        setDirectionMode();
        setTitle(Common.getStr("HwSelectorFrame.IrisMode.Title"));
    }

    /**
     * Side clicks go to the direction handlers, so the result is read with
     * getSelectedDeviceDirection.
     */
    public void setPalmJetMode() {
        setAllowGroups(false);
        isPalmJetMode = true;
        setTitle(Common.getStr("HwSelectorFrame.PalmJetMode.Title"));
        setSize(635, 510);
        this.tree.setBounds(8, 10, 610, 400);
        okButton.setVisible(false);
        cancelButton.setBounds(475, 430, 140, 30);

        okOutButton = new JButton(Common.getStr("HwSelectorFrame.PalmJetMode.OkOut"));
        okOutButton.setBounds(10, 430, 225,30);
        this.add(okOutButton);
        okOutButton.addActionListener(event -> onOkDirectionAButtonClick());
        okInButton = new JButton(Common.getStr("HwSelectorFrame.PalmJetMode.OkIn"));
        okInButton.setBounds(242, 430, 225,30);
        this.add(okInButton);
        okInButton.addActionListener(event -> onOkDirectionBButtonClick());

        updateOkButtonState();
    }

    /**
     * For each side of type BS_PJ the button is enabled and labelled with that side's BIO*_PARAM2
     * value passed as an argument to the localised label; a side of another type gets its plain
     * label back.
     */
    private void setPalmJetOkButtonsState(int hwId) {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet sqlRes = sqlConnection.query("SELECT BIOA_TYPE, BIOA_PARAM2, BIOB_TYPE, BIOB_PARAM2 FROM DEVICES WHERE TYPE='DEVICE' AND (BIOA_TYPE='BS_PJ' OR BIOB_TYPE='BS_PJ') AND ID=" + hwId);
            if(sqlRes.next()) {
                if("BS_PJ".equals(sqlRes.getString("BIOA_TYPE"))) {
                    okOutButton.setEnabled(true);
                    okOutButton.setText(Common.getStr("HwSelectorFrame.PalmJetMode.OkOut.SerialNumber",sqlRes.getString("BIOA_PARAM2")));
                }
                else okOutButton.setText(Common.getStr("HwSelectorFrame.PalmJetMode.OkOut"));
                if("BS_PJ".equals(sqlRes.getString("BIOB_TYPE"))) {
                    okInButton.setEnabled(true);
                    okInButton.setText(Common.getStr("HwSelectorFrame.PalmJetMode.OkIn.SerialNumber", sqlRes.getString("BIOB_PARAM2")));
                }
                else okInButton.setText(Common.getStr("HwSelectorFrame.PalmJetMode.OkIn"));
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            // Releases the pooled connection on every path, as the other lookups do.
            SqlPool.release(sqlConnection);
        }
    }
}
