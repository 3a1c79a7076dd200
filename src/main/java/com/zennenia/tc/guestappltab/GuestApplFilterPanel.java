/*
 * Builds the Swing filter bar for the guest application overview: a date-and-time range, a set of
 * status checkboxes, a routes/roles filter with its own item chooser, an owner filter and a
 * refresh button. Pressing refresh checks the period and owner choice, then calls the registered
 * FilterListener, which reads the current choices back through the public getters. saveSession and
 * loadSession persist every control through Session parameters, and loadSession is what gives most
 * controls their first enabled and selected state. toApplicationType and toBlackListType switch
 * between two modes; the black-list mode hides every row except owner and refresh.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UserSelDialog;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Holds the selection state that the listener reads after filterApplied. The three ID lists are
 * replaced by new list objects rather than edited in place, so a reference obtained from a getter
 * does not follow later choices; ownerIds is a single set that is cleared and refilled.
 */
public class GuestApplFilterPanel extends JPanel {

    /**
     * Called only from onRefreshButtonClick, and only after the period and owner checks have
     * passed.
     */
    public interface FilterListener {

        void filterApplied();
    }

    /**
     * Pairs a date picker with a time picker for each end of the range; getFromDate and
     * getTillDate merge each pair into one Date.
     */
    private static class DateRangePanel extends JPanel {

        private final JLabel fromLabel;
        private final SpnxDatePicker fromDate;
        private final SpnxTimePicker fromTime;
        private final JLabel tillLabel;
        private final SpnxDatePicker tillDate;
        private final SpnxTimePicker tillTime;

        private DateRangePanel() {
            // Six columns: label, date and time for the start, then a 20 px gap and the same three
            // columns for the end.
            setLayout(new MigLayout("insets 0, fillx, flowx, gapx 5", "[right]10[fill]5[fill]20[right]10[fill]5[fill]"));

            // Minimum, preferred and maximum sizes are all set to this value, so the date pickers
            // stay 90 by 20 whatever space the layout offers.
            Dimension datePickerSize = new Dimension(90, 20);

            fromLabel = new JLabel(Common.getStr("GuestAppl.Tab.DateRangePanel.From"));
            fromDate = new SpnxDatePicker(true, false);
            fromTime = new SpnxTimePicker(true, false);

            add(fromLabel, "alignx right");
            add(fromDate);
            add(fromTime);
            // Every change of the start date's value calls updateUI on this panel; the end date
            // below is wired the same way.
            fromDate.addPropertyChangeListener("value", evt -> updateUI());
            fromDate.setMinimumSize(datePickerSize);
            fromDate.setPreferredSize(datePickerSize);
            fromDate.setMaximumSize(datePickerSize);

            tillLabel = new JLabel(Common.getStr("GuestAppl.Tab.DateRangePanel.Till"));
            tillDate = new SpnxDatePicker(true, false);
            tillTime = new SpnxTimePicker(true, false);

            add(tillLabel, "gapleft 20, alignx right");
            add(tillDate);
            add(tillTime);
            tillDate.addPropertyChangeListener("value", evt -> updateUI());
            tillDate.setMinimumSize(datePickerSize);
            tillDate.setPreferredSize(datePickerSize);
            tillDate.setMaximumSize(datePickerSize);
        }

        /**
         * Returns null while no date is picked, whatever the time picker shows; otherwise the
         * picked day and the time string are merged by Common.createDate.
         */
        private Date getFromDate() {
            return fromDate.getSelectedDate() != null ? Common.createDate(fromDate.getSelectedDate(), fromTime.getSelectedTimeAsString(), false) : null;
        }

        private Date getTillDate() {
            return tillDate.getSelectedDate() != null ? Common.createDate(tillDate.getSelectedDate(), tillTime.getSelectedTimeAsString(), false) : null;
        }

        /**
         * The date must not be null, because Calendar.setTime dereferences it. Only hour and
         * minute reach the time picker, so 23:59:30 is shown as 23:59.
         */
        private void setFromDate(Date date) {
            fromDate.setSelectedDate(date);
            Calendar cal = Common.createCalendar();
            cal.setTime(date);
            fromTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }

        private void setTillDate(Date date) {
            tillDate.setSelectedDate(date);
            Calendar cal = Common.createCalendar();
            cal.setTime(date);
            tillTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
    }

    /**
     * Four independent checkboxes whose states getSelected turns into status names.
     */
    private static class StatusPanel extends JPanel {

        private final JCheckBox approvedCheckBox;
        private final JCheckBox declinedCheckBox;
        private final JCheckBox underApprovalCheckBox;
        private final JCheckBox noStatusCheckBox;

        private StatusPanel() {
            setLayout(new MigLayout("insets 0, flowx, align left top, gapx 15"));

            approvedCheckBox = new JCheckBox(Common.getStr("GuestApplFilterPanel.ApprovedStatus"));
            declinedCheckBox = new JCheckBox(Common.getStr("GuestApplFilterPanel.DeclinedStatus"));
            underApprovalCheckBox = new JCheckBox(Common.getStr("GuestApplFilterPanel.UnderApprovalStatus"));
            noStatusCheckBox = new JCheckBox(Common.getStr("GuestApplFilterPanel.NoStatus"));

            add(approvedCheckBox);
            add(declinedCheckBox);
            add(underApprovalCheckBox);
            add(noStatusCheckBox);
        }

        private void setEnabledCheckBoxes(boolean enabled) {
            approvedCheckBox.setEnabled(enabled);
            declinedCheckBox.setEnabled(enabled);
            underApprovalCheckBox.setEnabled(enabled);
            noStatusCheckBox.setEnabled(enabled);
        }

        private void setSelectedCheckBoxes(boolean selected) {
            approvedCheckBox.setSelected(selected);
            declinedCheckBox.setSelected(selected);
            underApprovalCheckBox.setSelected(selected);
            noStatusCheckBox.setSelected(selected);
        }

        /**
         * Builds a new set on each call and does not look at the outer status checkbox. When that
         * box is off, the four boxes are all selected, so the result holds three status names plus
         * an empty string.
         */
        private Set<String> getSelected() {
            Set<String> selected = new HashSet<>();

            if (approvedCheckBox.isSelected()) {
                selected.add(GuestApplOverviewData.ApplStatus.APPROVED.name());
            }
            if (declinedCheckBox.isSelected()) {
                selected.add(GuestApplOverviewData.ApplStatus.DECLINED.name());
            }
            if (underApprovalCheckBox.isSelected()) {
                selected.add(GuestApplOverviewData.ApplStatus.UNDER_APPROVAL.name());
            }
            if (noStatusCheckBox.isSelected()) {
                // The "no status" choice is carried as an empty string next to the enum names.
                selected.add("");
            }
            return selected;
        }
    }

    /**
     * A master checkbox plus three radio buttons in one ButtonGroup. The radios start with none
     * selected, and the master checkbox enables or disables them.
     */
    private static class RoutesAndRolesPanel extends JPanel {

        private final JCheckBox routesAndRolesCheckBox;
        private final JRadioButton byRoutesButton;
        private final JRadioButton byRoutesStagesButton;
        private final JRadioButton byRolesButton;

        private RoutesAndRolesPanel() {
            setLayout(new MigLayout("insets 0, flowy, align left top, gapy 2"));

            routesAndRolesCheckBox = new JCheckBox(Common.getStr("GuestApplFilterPanel.RoutesAndRoles"));
            byRoutesButton = new JRadioButton(Common.getStr("GuestApplFilterPanel.ByRoutes"));
            byRoutesStagesButton = new JRadioButton(Common.getStr("GuestApplFilterPanel.ByRoutesStages"));
            byRolesButton = new JRadioButton(Common.getStr("GuestApplFilterPanel.ByRoles"));

            ButtonGroup group = new ButtonGroup();
            group.add(byRoutesButton);
            group.add(byRoutesStagesButton);
            group.add(byRolesButton);

            add(routesAndRolesCheckBox);
            add(byRoutesButton, "gapleft 15");
            add(byRoutesStagesButton, "gapleft 15");
            add(byRolesButton, "gapleft 15");

            // Only enables or disables the radios; the outer constructor adds a second listener to
            // this checkbox that shows or hides the details panel.
            routesAndRolesCheckBox.addActionListener(e -> {
                boolean enabled = routesAndRolesCheckBox.isSelected();
                byRoutesButton.setEnabled(enabled);
                byRoutesStagesButton.setEnabled(enabled);
                byRolesButton.setEnabled(enabled);
            });
        }

        /**
         * BY_NOTHING covers two cases: the master checkbox is off, or no radio has been selected
         * yet.
         */
        private RoutesAndRolesType getRoutesAndRolesFilterType() {
            if (!routesAndRolesCheckBox.isSelected()) {
                return RoutesAndRolesType.BY_NOTHING;
            }
            if (byRoutesButton.isSelected()) {
                return RoutesAndRolesType.BY_ROUTES;
            }
            if (byRoutesStagesButton.isSelected()) {
                return RoutesAndRolesType.BY_ROUTES_STAGES;
            }
            if (byRolesButton.isSelected()) {
                return RoutesAndRolesType.BY_ROLES;
            }
            return RoutesAndRolesType.BY_NOTHING;
        }
    }

    /**
     * Shows one chooser button whose caption follows the routes/roles mode, above a card area
     * holding mode-specific options. The routes card has the guest-card checkbox, the roles card
     * has the wait/agree pair, and routes-stages mode hides the card area.
     */
    private static class RoutesAndRolesDetailsPanel extends JPanel {

        private final CardLayout cardLayout;
        private final JPanel cardsPanel;
        private final JPanel routesPanel;
        private final JPanel rolesPanel;
        private final JButton itemsFilterButton;
        private final JCheckBox byRoutesGuestCardIssuedCheck;
        private final JRadioButton byRolesWaitButton;
        private final JRadioButton byRolesAgreeButton;

        private RoutesAndRolesDetailsPanel() {
            setLayout(new MigLayout("insets 0, flowy, align left top"));

            // The caption stays empty until one of the set*State methods runs; its clicks are
            // wired in the outer constructor.
            itemsFilterButton = new JButton();
            add(itemsFilterButton, "w 200!, h 30!");

            cardLayout = new CardLayout();
            cardsPanel = new JPanel(cardLayout);

            routesPanel = new JPanel(new MigLayout("insets 0, flowy, align left top, gapy 2"));

            byRoutesGuestCardIssuedCheck = new JCheckBox(Common.getStr("GuestApplFilterPanel.ByRoutes.AgreedApplications.GuestCardIssued"));
            routesPanel.add(byRoutesGuestCardIssuedCheck);

            rolesPanel = new JPanel(new MigLayout("insets 0, flowy, align left top, gapy 2"));
            byRolesWaitButton = new JRadioButton(Common.getStr("GuestApplFilterPanel.ByRoles.Wait"));
            byRolesAgreeButton = new JRadioButton(Common.getStr("GuestApplFilterPanel.ByRoles.Agreed"));
            // Grouped so that at most one of wait and agree is selected; loadSession selects wait
            // before applying any stored value.
            ButtonGroup group = new ButtonGroup();
            group.add(byRolesWaitButton);
            group.add(byRolesAgreeButton);
            rolesPanel.add(byRolesWaitButton);
            rolesPanel.add(byRolesAgreeButton);

            cardsPanel.add(routesPanel, "routes");
            cardsPanel.add(rolesPanel, "roles");
            add(cardsPanel, "growx");
        }

        /**
         * Each state method sets the caption and picks a card; routes-stages mode has no card and
         * hides the whole card area instead.
         */
        private void setByRoutesState() {
            itemsFilterButton.setText(Common.getStr("ApplEditTab.Routes"));
            cardsPanel.setVisible(true);
            cardLayout.show(cardsPanel, "routes");
        }

        private void setByRoutesStagesState() {
            itemsFilterButton.setText(Common.getStr("GuestApplFilterPanel.RoutesStages"));
            cardsPanel.setVisible(false);
        }

        private void setByRolesState() {
            itemsFilterButton.setText(Common.getStr("ApplEditTab.Roles"));
            cardsPanel.setVisible(true);
            cardLayout.show(cardsPanel, "roles");
        }
    }

    /**
     * A read-only text field that lists the chosen owners' logins, next to a "..." button wired in
     * the outer constructor to open the user dialog.
     */
    private static class OwnerPanel extends JPanel {

        private final JTextField ownerField;
        private final JButton ownerButton;

        public OwnerPanel() {
            setLayout(new MigLayout("insets 0, flowx, align left top, gapx 5"));
            ownerField = new TextFieldWithContextMenu();
            // Not editable, so the text only changes through onOwnerButtonClick,
            // onOwnerCheckBoxClick and loadSession.
            ownerField.setEditable(false);
            ownerButton = new JButton("...");

            add(ownerField, "h 20!, w 390!");
            add(ownerButton, "h 20!, w 20!");
        }
    }

    public enum RoutesAndRolesType {
        BY_NOTHING, BY_ROUTES, BY_ROUTES_STAGES, BY_ROLES
    }

    /**
     * Current route, stage and role IDs, set by onItemsFilterButton and loadSession and saved as
     * comma-separated strings.
     */
    private List<Integer> routesIDsSelected = new ArrayList<>();
    private List<Integer> routesStagesIDsSelected = new ArrayList<>();
    private List<Integer> rolesIDsSelected = new ArrayList<>();

    private final JCheckBox ownerCheckBox;
    private final OwnerPanel ownerPanel;
    /**
     * Passed to UserSelDialog and read back after it returns true to rebuild the login text;
     * getOwnerIds returns this same set.
     */
    private final Set<Integer> ownerIds = new HashSet<>();
    /**
     * Follows the owner checkbox and can be true while ownerIds is empty; onRefreshButtonClick
     * refuses that combination.
     */
    private boolean hasOwnerFilter = false;

    private final JButton refreshButton;

    /**
     * Starts in application mode, so a first call to toApplicationType returns at once without
     * changing anything.
     */
    private GuestApplOverviewData.Type type = GuestApplOverviewData.Type.APPLICATION;

    private final JLabel dateRangeLabel;
    private final DateRangePanel dateRangePanel;

    private final JCheckBox statusCheckBox;

    private final StatusPanel statusPanel;

    private final RoutesAndRolesPanel rArPanel;
    private final RoutesAndRolesDetailsPanel rArDetailsPanel;

    private FilterListener listener;

    /**
     * Written only by validatePanel. It starts true, and isDefaultFilter reports false while the
     * last validation failed.
     */
    private boolean isPanelValid = true;

    /**
     * GridBag grid: column 0 holds the row labels and checkboxes, column 1 the matching content
     * with an 80 px left inset, rows 0 to 3. The refresh button sits in column 3, spans all four
     * rows and takes the spare width through weightx 1.0. The enabled and selected states of the
     * status, owner and routes/roles controls are not set here; loadSession sets them.
     */
    public GuestApplFilterPanel() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(Common.getStr("GuestAppl.Tab.FilterPanel.Title")));

        dateRangeLabel = new JLabel(Common.getStr("GuestAppl.Tab.FilterPanel.DateRange"));
        dateRangePanel = new DateRangePanel();

        add(dateRangeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        add(dateRangePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 80, 0, 0), 0, 0));

        statusCheckBox = new JCheckBox(Common.getStr("GuestApplFilterPanel.Status"));

        statusPanel = new StatusPanel();

        add(statusCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        add(statusPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 80, 5, 0), 0, 0));

        statusCheckBox.addActionListener(e -> onStatusCheckBoxClick());

        rArPanel = new RoutesAndRolesPanel();
        rArDetailsPanel = new RoutesAndRolesDetailsPanel();
        add(rArPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(rArDetailsPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 80, 0, 0), 0, 0));

        // A second listener on the same checkbox: the inner panel's listener switches the radios
        // on or off, and this one shows or hides the details panel.
        rArPanel.routesAndRolesCheckBox.addActionListener(e -> rArDetailsPanel.setVisible(rArPanel.routesAndRolesCheckBox.isSelected()));
        // Each radio switches the details panel into its mode: caption plus card, or no card for
        // routes-stages.
        rArPanel.byRoutesButton.addActionListener(e -> rArDetailsPanel.setByRoutesState());
        rArPanel.byRoutesStagesButton.addActionListener(e -> rArDetailsPanel.setByRoutesStagesState());
        rArPanel.byRolesButton.addActionListener(e -> rArDetailsPanel.setByRolesState());
        rArDetailsPanel.itemsFilterButton.addActionListener(e -> onItemsFilterButton());

        ownerCheckBox = new JCheckBox(Common.getStr("GuestAppl.Tab.FilterPanel.Owner"));
        ownerPanel = new OwnerPanel();
        add(ownerCheckBox, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        add(ownerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 80, 5, 0), 0, 0));

        ownerCheckBox.addActionListener(e -> onOwnerCheckBoxClick());
        ownerPanel.ownerButton.addActionListener(e -> onOwnerButtonClick());

        // Sized 160 by 80 for application mode; toBlackListType lowers the preferred size to 120
        // by 30, and toApplicationType restores it.
        refreshButton = new JButton(Common.getStr("ArchiveTab.toolbar.refresh"), Common.createFlatSVGIcon("toolicon-refresh.svg", Common.IconType.NORMAL));
        refreshButton.setToolTipText(Common.getStr("Common.ApplyFilter"));
        Dimension refreshButtonSize = new Dimension(160, 80);
        refreshButton.setMinimumSize(refreshButtonSize);
        refreshButton.setPreferredSize(refreshButtonSize);
        refreshButton.setMaximumSize(refreshButtonSize);
        add(refreshButton, new GridBagConstraints(3, 0, 1, 4, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 80, 5, 5), 0, 0));

        refreshButton.addActionListener(e -> onRefreshButtonClick());
    }

    /**
     * Turning the status filter off also selects all four boxes, so the getters then return every
     * status. Turning it on only enables the boxes and keeps their earlier checks.
     */
    private void onStatusCheckBoxClick() {
        if (statusCheckBox.isSelected()) {
            statusPanel.setEnabledCheckBoxes(true);
        } else {
            statusPanel.setEnabledCheckBoxes(false);
            statusPanel.setSelectedCheckBoxes(true);
        }
    }

    /**
     * Turning the owner filter off discards the chosen owners and their text. Turning it on does
     * not open the dialog, so ownerIds stays empty until the "..." button is used, and refresh
     * rejects that state.
     */
    private void onOwnerCheckBoxClick() {
        if (!ownerCheckBox.isSelected()) {
            hasOwnerFilter = false;
            ownerIds.clear();
            ownerPanel.ownerField.setText("");
            ownerPanel.ownerButton.setEnabled(false);
        } else {
            hasOwnerFilter = true;
            ownerPanel.ownerButton.setEnabled(true);
        }
    }

    /**
     * The text is rebuilt only when the dialog returns true. Logins are joined with ", " in the
     * iteration order of the HashSet, which need not match the order in which users were picked;
     * two IDs give a text of the form "a, b".
     */
    private void onOwnerButtonClick() {
        if (UserSelDialog.execute(MainWindow.get(), ownerIds, false, GuestApplTabPanel.usersList)) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<Integer> it = ownerIds.iterator(); it.hasNext();) {
                sb.append(GuestApplTabPanel.usersList.getCachedUserLogin(it.next()));

                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            ownerPanel.ownerField.setText(sb.toString());
        }
    }

    /**
     * Does nothing until a listener is registered. In application mode both ends of the period
     * must be set and the start must come strictly before the end: 10:00 to 10:00 gives compareTo
     * 0 and shows the period message. Black-list mode skips the period check, but the owner check
     * applies in both modes.
     */
    private void onRefreshButtonClick() {
        if (listener == null) {
            return;
        }

        if (type == GuestApplOverviewData.Type.APPLICATION) {
            Date begin = dateRangePanel.getFromDate();
            Date end = dateRangePanel.getTillDate();
            if (begin == null || end == null || begin.compareTo(end) >= 0) {
                Common.info(MainWindow.get(), Common.getStr("GuestAppl.Tab.FilterPanel.Info.Period"));
                return;
            }
        }

        if (hasOwnerFilter && ownerIds.isEmpty()) {
            Common.info(MainWindow.get(), Common.getStr("GuestAppl.Tab.FilterPanel.Info.Owners"));
            return;
        }
        listener.filterApplied();
    }

    /**
     * Shows the date, status and routes/roles rows again. The details panel follows the
     * routes/roles checkbox instead of always being shown, so a filter that was off stays hidden.
     */
    public void toApplicationType() {
        if (type == GuestApplOverviewData.Type.APPLICATION) {
            return;
        }

        type = GuestApplOverviewData.Type.APPLICATION;

        dateRangeLabel.setVisible(true);
        dateRangePanel.setVisible(true);

        statusCheckBox.setVisible(true);
        statusPanel.setVisible(true);

        rArPanel.setVisible(true);
        rArDetailsPanel.setVisible(rArPanel.routesAndRolesCheckBox.isSelected());

        refreshButton.setPreferredSize(new Dimension(160, 80));
    }

    /**
     * Hides every row except owner and the refresh button. Stored values stay in the hidden
     * controls and are still saved by saveSession.
     */
    public void toBlackListType() {
        if (type == GuestApplOverviewData.Type.BLACK_LIST) {
            return;
        }

        type = GuestApplOverviewData.Type.BLACK_LIST;

        dateRangeLabel.setVisible(false);
        dateRangePanel.setVisible(false);

        statusCheckBox.setVisible(false);
        statusPanel.setVisible(false);

        rArPanel.setVisible(false);
        rArDetailsPanel.setVisible(false);

        refreshButton.setPreferredSize(new Dimension(120, 30));
    }

    /**
     * Null while no start date is picked; the same holds for getTillDate.
     */
    public Date getFromDate() {
        return dateRangePanel.getFromDate();
    }

    public Date getTillDate() {
        return dateRangePanel.getTillDate();
    }

    public Set<String> getSelectedStatuses() {
        return statusPanel.getSelected();
    }

    public boolean hasOwnerIdsFilter() {
        return hasOwnerFilter;
    }

    /**
     * Returns the field itself, not a copy, so changes the caller makes show up in the panel's own
     * owner state.
     */
    public Set<Integer> getOwnerIds() {
        return ownerIds;
    }

    public RoutesAndRolesType getRoutesAndRolesFilterType() {
        return rArPanel.getRoutesAndRolesFilterType();
    }

    /**
     * The list object returned here is replaced, not changed, by later selections or a loadSession
     * call.
     */
    public List<Integer> getRoutes() {
        return routesIDsSelected;
    }

    /**
     * Read even when the routes card is hidden, so it reports the checkbox's last state in every
     * mode.
     */
    public boolean isByRoutesGuestCardIssuedCheck() {
        return rArDetailsPanel.byRoutesGuestCardIssuedCheck.isSelected();
    }

    public List<Integer> getRoutesStages() {
        return routesStagesIDsSelected;
    }

    public List<Integer> getRoles() {
        return rolesIDsSelected;
    }

    /**
     * True when wait is selected and false when agree is selected.
     */
    public boolean isByRolesWaitOrAgree() {
        return rArDetailsPanel.byRolesWaitButton.isSelected();
    }

    public void setFilterListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * The checks run in a fixed order: a failed last validation or an active owner filter makes
     * the filter non-default; black-list mode is default with no further checks; otherwise the
     * no-status box must be checked and the period must overlap today.
     */
    public boolean isDefaultFilter() {
        if (!isPanelValid) {
            return false;
        }

        if (hasOwnerFilter == true) {
            return false;
        }

        if (type == GuestApplOverviewData.Type.BLACK_LIST) {
            return true;
        }

        // filter is not default unless the "no status" checkbox is selected
        if (!statusPanel.noStatusCheckBox.isSelected()) {
            return false;
        }

        // The dates are compared without a null check, so this step depends on both ends being
        // set, which validatePanel checks.
        Date filterFromDate = getFromDate();
        Date filterTillDate = getTillDate();
        Date now = new Date();
        Date defaultPeriodBegin = Common.truncDate(now);
        // The same two day boundaries are computed in resetPeriodToDefault, so a period reset
        // there passes this test.
        Date defaultPeriodEnd = new Date(Common.truncDate(new Date(now.getTime() + Common.DAY)).getTime() - 60 * 1000);
        // default when the filter period overlaps today (00:00 - 23:59)
        if ((defaultPeriodBegin.compareTo(filterTillDate) < 0 && defaultPeriodBegin.compareTo(filterFromDate) > 0)
                || (defaultPeriodEnd.compareTo(filterTillDate) < 0 && defaultPeriodEnd.compareTo(filterFromDate) > 0)
                || (defaultPeriodBegin.compareTo(filterFromDate) <= 0 && defaultPeriodEnd.compareTo(filterTillDate) >= 0)) {
            return true;
        }

        return false;
    }

    /**
     * Calls onOwnerCheckBoxClick after unchecking, so the owner IDs, text and button go back
     * through the same path as a user click. Only the no-status box is forced on; the other status
     * boxes and the routes/roles filter keep their state.
     */
    public void resetFilterToDefault() {
        ownerCheckBox.setSelected(false);
        onOwnerCheckBoxClick();

        if (type == GuestApplOverviewData.Type.APPLICATION) {
            resetPeriodToDefault();
        }

        statusPanel.noStatusCheckBox.setSelected(true);
    }

    /**
     * Only widens the period. The start moves back to today's start when it is empty or later, and
     * the end moves forward to today's end when it is empty or earlier. Today 10:00 to 15:00
     * becomes today's full day; yesterday to tomorrow is left as it is.
     */
    private void resetPeriodToDefault() {
        Date now = new Date();
        Date defaultPeriodBegin = Common.truncDate(now);
        Date defaultPeriodEnd = new Date(Common.truncDate(new Date(now.getTime() + Common.DAY)).getTime() - 60 * 1000);
        if (dateRangePanel.getFromDate() == null || defaultPeriodBegin.before(dateRangePanel.getFromDate())) {
            dateRangePanel.setFromDate(defaultPeriodBegin);
        }
        if (dateRangePanel.getTillDate() == null || defaultPeriodEnd.after(dateRangePanel.getTillDate())) {
            dateRangePanel.setTillDate(defaultPeriodEnd);
        }
    }

    /**
     * Checks only that both ends are set, not their order, and stores the result for
     * isDefaultFilter.
     */
    protected boolean validatePanel() {
        isPanelValid = this.getFromDate() != null && this.getTillDate() != null;
        return this.isPanelValid;
    }

    public void saveSession() {
        // A missing start or end is replaced through resetFilterToDefault first, so in application
        // mode the date formatting below has non-null values to work with.
        if (!validatePanel()) {
            resetFilterToDefault();
        }

        // Dates are written only in application mode, as text in the form yyyy-MM-dd HH:mm:ss,
        // which loadSession parses with the same pattern.
        if (type == GuestApplOverviewData.Type.APPLICATION) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Session.setParam("ApplTab.Filter.From", sdf.format(getFromDate()));
            Session.setParam("ApplTab.Filter.Till", sdf.format(getTillDate()));
        }
        // Checkbox states are stored as 1 or 0; loadSession treats only 1 as selected.
        Session.setParam("GuestApplFilterPanel.Status", statusCheckBox.isSelected() ? 1 : 0);
        Session.setParam("GuestApplFilterPanel.ApprovedStatus", statusPanel.approvedCheckBox.isSelected() ? 1 : 0);
        Session.setParam("GuestApplFilterPanel.DeclinedStatus", statusPanel.declinedCheckBox.isSelected() ? 1 : 0);
        Session.setParam("GuestApplFilterPanel.UnderApprovalStatus", statusPanel.underApprovalCheckBox.isSelected() ? 1 : 0);
        Session.setParam("GuestApplFilterPanel.NoStatus", statusPanel.noStatusCheckBox.isSelected() ? 1 : 0);
        Session.setParam("ApplTab.Filter.HasOwnerFilter", hasOwnerFilter ? 1 : 0);
        // Owner IDs are joined with a comma and a space, the separator that loadSession passes to
        // split.
        StringBuilder sb = new StringBuilder();
        Set<Integer> ids = getOwnerIds();
        for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
            sb.append(it.next());

            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        Session.setParam("ApplTab.Filter.OwnerIds", sb.toString());

        Session.setParam("GuestApplFilterPanel.RoutesAndRoles", rArPanel.routesAndRolesCheckBox.isSelected() ? 1 : 0);

        // Nothing is written when no radio is selected, so the saved routes/roles type is only set
        // once a mode has been chosen.
        if (rArPanel.byRoutesButton.isSelected()) {
            Session.setParam("GuestApplFilterPanel.RoutesAndRolesType", "ByRoutes");
        } else if (rArPanel.byRoutesStagesButton.isSelected()) {
            Session.setParam("GuestApplFilterPanel.RoutesAndRolesType", "ByRoutesStages");
        } else if (rArPanel.byRolesButton.isSelected()) {
            Session.setParam("GuestApplFilterPanel.RoutesAndRolesType", "ByRoles");
        }
        Session.setParam("GuestApplFilterPanel.ByRoutesGuestCardIssued", rArDetailsPanel.byRoutesGuestCardIssuedCheck.isSelected() ? 1 : 0);
        Session.setParam("GuestApplFilterPanel.ByRolesSignType", rArDetailsPanel.byRolesWaitButton.isSelected() ? "Wait" : "Agree");

        // Route, stage and role IDs are joined with a bare comma to match the Scanner delimiter in
        // loadSession: the list [4, 9] is stored as "4,9", and an empty list as an empty string.
        StringBuilder xSbIDs = new StringBuilder();
        for (int iID : routesIDsSelected) {
            if (xSbIDs.length() > 0) {
                xSbIDs.append(",");
            }
            xSbIDs.append(iID);
        }
        Session.setParam("GuestApplFilterPanel.SelectedRoutesIDs", xSbIDs.toString());
        xSbIDs = new StringBuilder();
        for (int iID : routesStagesIDsSelected) {
            if (xSbIDs.length() > 0) {
                xSbIDs.append(",");
            }
            xSbIDs.append(iID);
        }
        Session.setParam("GuestApplFilterPanel.SelectedRoutesStagesIDs", xSbIDs.toString());
        xSbIDs = new StringBuilder();
        for (int iID : rolesIDsSelected) {
            if (xSbIDs.length() > 0) {
                xSbIDs.append(",");
            }
            xSbIDs.append(iID);
        }
        Session.setParam("GuestApplFilterPanel.SelectedRolesIDs", xSbIDs.toString());
    }

    /**
     * Restores every control from Session parameters and sets the enabled states that the
     * constructor leaves open. A stored ID list replaces the current one only when its parameter
     * exists.
     */
    public void loadSession() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String from = Session.getParam("ApplTab.Filter.From");
        String till = Session.getParam("ApplTab.Filter.Till");
        // If either date is missing, both fall back to the default day. If parsing fails after the
        // start date was already set, resetPeriodToDefault then widens that start only when it
        // lies after today's start.
        if (from == null || till == null) {
            resetPeriodToDefault();
        } else {
            try {
                dateRangePanel.setFromDate(sdf.parse(from));
                dateRangePanel.setTillDate(sdf.parse(till));
            } catch (ParseException ex) {
                Common.logException(ex);
                resetPeriodToDefault();
            }
        }
        int i = Session.getParamI("GuestApplFilterPanel.Status");
        // A value of -1 is handled as no stored state: the status filter is then off, with all
        // four boxes selected and disabled.
        if (i != -1) {
            statusCheckBox.setSelected(i == 1);
            statusPanel.setEnabledCheckBoxes(i == 1);
            statusPanel.approvedCheckBox.setSelected(Session.getParamI("GuestApplFilterPanel.ApprovedStatus") == 1);
            statusPanel.declinedCheckBox.setSelected(Session.getParamI("GuestApplFilterPanel.DeclinedStatus") == 1);
            statusPanel.underApprovalCheckBox.setSelected(Session.getParamI("GuestApplFilterPanel.UnderApprovalStatus") == 1);
            statusPanel.noStatusCheckBox.setSelected(Session.getParamI("GuestApplFilterPanel.NoStatus") == 1);
        } else {
            statusCheckBox.setSelected(false);
            statusPanel.setEnabledCheckBoxes(false);
            statusPanel.setSelectedCheckBoxes(true);
        }

        i = Session.getParamI("ApplTab.Filter.HasOwnerFilter");
        ownerIds.clear();
        ownerPanel.ownerField.setText("");
        // Zero or below, including the -1 used for a missing value, means no owner filter.
        if (i <= 0) {
            hasOwnerFilter = false;
            ownerCheckBox.setSelected(false);
            ownerPanel.ownerButton.setEnabled(false);
        } else {
            hasOwnerFilter = true;
            ownerCheckBox.setSelected(true);
            ownerPanel.ownerButton.setEnabled(true);
            String s = Session.getParam("ApplTab.Filter.OwnerIds");
            // An owner filter with no stored IDs falls back to the active user as the only owner.
            if (s == null || s.isEmpty()) {
                ownerIds.add(ActiveUser.getId());
                ownerPanel.ownerField.setText(ActiveUser.getUser().getLogin());
            } else {
                // Entries that fail to parse are logged and left at -1, which the check below
                // skips together with zero and negative IDs. IDs with no cached login are also
                // dropped, so "5, x, 0" keeps at most 5.
                String[] parts = s.split(", ");
                StringBuilder sb = new StringBuilder();
                for (String p : parts) {
                    if (p == null || p.isEmpty()) {
                        continue;
                    }
                    int id = -1;
                    try {
                        id = Integer.parseInt(p);
                    } catch (Exception e) {
                        Common.log("s:[" + s + "]. p:[" + p + "]");
                    }
                    if (id < 1) {
                        continue;
                    }
                    String login = GuestApplTabPanel.usersList.getCachedUserLogin(id);
                    if (login != null) {
                        ownerIds.add(id);
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(login);
                    }
                }
                ownerPanel.ownerField.setText(sb.toString());
            }
        }

        int routesAndRoles = Session.getParamI("GuestApplFilterPanel.RoutesAndRoles");
        rArPanel.routesAndRolesCheckBox.setSelected(routesAndRoles == 1);
        rArDetailsPanel.setVisible(routesAndRoles == 1);
        // With no stored value (-1) the routes mode is preselected as a starting point. The radios
        // are disabled whenever the filter is not stored as on.
        if (routesAndRoles != 1) {
            if (routesAndRoles == -1) {
                rArPanel.byRoutesButton.setSelected(true);
                rArDetailsPanel.setByRoutesState();
            }
            rArPanel.byRoutesButton.setEnabled(false);
            rArPanel.byRoutesStagesButton.setEnabled(false);
            rArPanel.byRolesButton.setEnabled(false);
        }

        // A stored type then overrides the radio choice and detail state above, even while the
        // routes/roles filter is off.
        String sSignFilterType = Session.getParam("GuestApplFilterPanel.RoutesAndRolesType");
        if ("ByRoutes".equals(sSignFilterType)) {
            rArPanel.byRoutesButton.setSelected(true);
            rArDetailsPanel.setByRoutesState();
        } else if ("ByRoutesStages".equals(sSignFilterType)) {
            rArPanel.byRoutesStagesButton.setSelected(true);
            rArDetailsPanel.setByRoutesStagesState();
        } else if ("ByRoles".equals(sSignFilterType)) {
            rArPanel.byRolesButton.setSelected(true);
            rArDetailsPanel.setByRolesState();
        }

        rArDetailsPanel.byRoutesGuestCardIssuedCheck.setSelected(Session.getParamI("GuestApplFilterPanel.ByRoutesGuestCardIssued") == 1);

        // Selecting wait first ensures one of the pair is selected even when no sign type is
        // stored.
        rArDetailsPanel.byRolesWaitButton.setSelected(true);
        String sByRolesSignType = Session.getParam("GuestApplFilterPanel.ByRolesSignType");
        if ("Wait".equals(sByRolesSignType)) {
            rArDetailsPanel.byRolesWaitButton.setSelected(true);
        } else if ("Agree".equals(sByRolesSignType)) {
            rArDetailsPanel.byRolesAgreeButton.setSelected(true);
        }

        ArrayList<Integer> xIDsSelected = null;
        String sIDs = Session.getParam("GuestApplFilterPanel.SelectedRoutesIDs");
        Scanner xScanner = null;
        // Tokens are not trimmed, so a stored " 9" fails to parse, is logged and skipped. An empty
        // string gives no tokens and therefore an empty list.
        if (sIDs != null) {
            xIDsSelected = new ArrayList<>();
            xScanner = new Scanner(sIDs);
            xScanner.useDelimiter(",");
            while (xScanner.hasNext()) {
                String sRouteID = xScanner.next();
                try {
                    xIDsSelected.add(Integer.parseInt(sRouteID));
                } catch (NumberFormatException xNFE) {
                    Common.logException(xNFE);
                }
            }
            routesIDsSelected = xIDsSelected;
        }
        sIDs = Session.getParam("GuestApplFilterPanel.SelectedRoutesStagesIDs");
        if (sIDs != null) {
            xIDsSelected = new ArrayList<>();
            xScanner = new Scanner(sIDs);
            xScanner.useDelimiter(",");
            while (xScanner.hasNext()) {
                String sRouteStageID = xScanner.next();
                try {
                    xIDsSelected.add(Integer.parseInt(sRouteStageID));
                } catch (NumberFormatException xNFE) {
                    Common.logException(xNFE);
                }
            }
            routesStagesIDsSelected = xIDsSelected;
        }

        sIDs = Session.getParam("GuestApplFilterPanel.SelectedRolesIDs");
        if (sIDs != null) {
            xIDsSelected = new ArrayList<>();
            xScanner = new Scanner(sIDs);
            xScanner.useDelimiter(",");
            while (xScanner.hasNext()) {
                String sRoleID = xScanner.next();
                try {
                    xIDsSelected.add(Integer.parseInt(sRoleID));
                } catch (NumberFormatException xNFE) {
                    Common.logException(xNFE);
                }
            }
            rolesIDsSelected = xIDsSelected;
        }
    }

    /**
     * Acts on the selected radio and does nothing when none is selected. In each mode the current
     * IDs preselect items in ObjectsChooser, and the ID list is replaced only when the returned
     * set differs from that preselection; the new list follows the returned set's iteration order.
     */
    private void onItemsFilterButton() {

        if (rArPanel.byRoutesButton.isSelected()) {
            // Every route is offered: the auto-approval route plus each key of the routes-stages
            // map. The HashSet removes duplicates.
            Set<GuestApplDataHolder.Route> allRoutes = new HashSet<>();
            GuestApplDataHolder.Route withoutApprovalRoute = GuestApplDataHolder.Route.getAutoApprovalRoute();
            allRoutes.add(withoutApprovalRoute);
            allRoutes.addAll(Database.getGuestApplDataHolder().getRoutesStagesMap().keySet());

            Set<GuestApplDataHolder.Route> selected = allRoutes.stream().filter(r -> routesIDsSelected.contains(r.id)).collect(Collectors.toSet());
            Set<GuestApplDataHolder.Route> result = ObjectsChooser.execute(allRoutes, selected);
            if (!result.equals(selected)) {
                routesIDsSelected = result.stream().map(r -> r.id).collect(Collectors.toList());
            }
        } else if (rArPanel.byRoutesStagesButton.isSelected()) {
            // Stages are grouped by their route for the two-level chooser, and any stage whose ID
            // is already chosen goes into the preselection.
            LinkedHashMap<GuestApplDataHolder.Route, ArrayList<GuestApplDataHolder.RouteStage>> stages = Database.getGuestApplDataHolder().getRoutesStagesMap();
            Map<Object, Collection<Object>> allData = new HashMap<>();
            Collection<Object> selection = new HashSet<>();
            stages.forEach((k, v) -> {
                ArrayList<Object> value = new ArrayList<>();

                for (GuestApplDataHolder.RouteStage routeStage : v) {
                    if (routesStagesIDsSelected.contains(routeStage.id)) {
                        selection.add(routeStage);
                    }
                    value.add(routeStage);
                }
                allData.put(k, value);
            });
            Set<GuestApplDataHolder.RouteStage> result = ObjectsChooser.execute(Common.getStr("Common.Select"), allData, selection);
            if (!result.equals(selection)) {
                routesStagesIDsSelected = result.stream().map(r -> r.id).collect(Collectors.toList());
            }
        } else if (rArPanel.byRolesButton.isSelected()) {
            int[] aIDs = new int[Database.getGuestApplDataHolder().getRoles().size()];
            String[] aNames = new String[Database.getGuestApplDataHolder().getRoles().size()];

            int iIndex = 0;
            for (GuestApplDataHolder.Role r : Database.getGuestApplDataHolder().getRoles()) {
                if (r != null) {
                    aIDs[iIndex] = r.id;
                    aNames[iIndex] = r.name;
                    iIndex++;
                }
            }

            // All roles are offered, and roles whose IDs are already chosen are preselected.
            Collection<GuestApplDataHolder.Role> allData = Database.getGuestApplDataHolder().getRoles();
            Collection<GuestApplDataHolder.Role> selection = allData.stream().filter(r -> rolesIDsSelected.contains(r.id)).collect(Collectors.toSet());
            Set<GuestApplDataHolder.Role> result = ObjectsChooser.execute(allData, selection);
            if (!result.equals(selection)) {
                rolesIDsSelected = result.stream().map(r -> r.id).collect(Collectors.toList());
            }
        }
    }
}
