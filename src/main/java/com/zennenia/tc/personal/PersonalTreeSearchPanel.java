/*
 * Provides a Swing panel that searches a PersonalSearchTree by a chosen search mode and optional
 * text, then selects what it finds. The text field, the ">" button and its right-click menu each
 * start a SearchWorker, which runs the search on a separate executor thread and polls until it
 * finishes, cancelling the tree search when stopSearch was called or the panel is no longer
 * showing. runSearch moves to the next match after the current selection, while onFindAllClick
 * selects every match. Input is checked per mode by isValidSearchString before the tree is
 * queried. The constructor registers a global entity listener that removeListeners unregisters,
 * and setSession restores and then tracks the chosen mode in session parameters.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.misc.personaltabmultsearch.MiscMultSearchDialog;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class PersonalTreeSearchPanel extends JPanel {
    private final Component ownerComponent;
    private PersonalSearchTree searchTree;

    JTextField textField;
    JButton searchButton;
    FilterableComboBox howCombo;
    JProgressBar progressBar;

    /**
     * Volatile because it is written on the event thread (stopSearch) and read from the worker and
     * executor threads.
     */
    private volatile boolean isStopped;

    /**
     * Stays null until setSession finishes, so combo selection changes made before or during a
     * restore are not saved to a session.
     */
    String sessionId = null;

    /**
     * When the "AD_ENABLED" notification arrives, the mode list is rebuilt, because
     * PersonalSearchHow.getAll() may return a different set of options, and the tree is reset.
     */
    EntityNotifier.Callback<String> entityNotifier = s ->
    {
        if (s.equals("AD_ENABLED")) {
            updateHowComboItems();
            searchTree.reset();
        }
    };

    /**
     * Runs one search so that the event thread stays free: it disables the controls, runs the
     * search on another thread and re-enables the controls when it is done.
     */
    private class SearchWorker extends SwingWorker<Void, Void> {
        @FunctionalInterface
        private interface Search {
            void search();
        }

        private final Search searchFunction;

        public SearchWorker(Search searchFunction) {
            this.searchFunction = searchFunction;
        }

        /**
         * Runs after doInBackground returns, including after the cancel branch, so the controls
         * come back even when a search was stopped.
         */
        @Override
        protected void done() {
            SwingUtilities.invokeLater(() -> {
                searchButton.setEnabled(true);
                textField.setEnabled(true);
                howCombo.setEnabled(true);
                progressBar.setVisible(false);
            });
        }

        @Override
        protected Void doInBackground() {
            // Cleared here so that a stop requested for an earlier search does not cancel this one
            // at once.
            isStopped = false;

            SwingUtilities.invokeLater(() -> {
                searchButton.setEnabled(false);
                textField.setEnabled(false);
                howCombo.setEnabled(false);
                progressBar.setVisible(true);
            });

            // The search runs on its own thread so that this worker thread can keep checking the
            // stop flag and the panel's visibility while it waits; a new single-thread executor is
            // created for each search.
            Future<Void> future = Executors.newSingleThreadExecutor().submit(
                    () -> {
                        searchFunction.search();
                        return null;
                    }
            );

            // Wait for the search; cancel it when stopped or the panel is no longer shown
            while (!future.isDone()) {
                // After the tree search is cancelled, the loop exits without waiting for the
                // future, so done() re-enables the controls straight away.
                if (isStopped || !isShowing()) {
                    searchTree.cancel();
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Runs on the executor thread, not the event thread; modes that need no text search with an
     * empty string, and text modes with blank input do nothing.
     */
    private void onSearchClick() {
        PersonalSearchHow how = (PersonalSearchHow) howCombo.getItemAt(howCombo.getSelectedIndex());
        if (how == null)
            return;

        String text = "";
        if (how.requiresText()) {
            text = textField.getText().trim();
            if (text.isEmpty()) {
                return;
            }
        }
        runSearch(text, how);
    }

    /**
     * Lays out row 0 as the text field and button (weights 0.92 and 0.08), row 1 as the mode combo
     * across both columns, and row 2 as a hidden progress bar.
     */
    public PersonalTreeSearchPanel(Component ownerComponent, PersonalSearchTree searchTree) {
        setBorder(new TitledBorder(
                new EmptyBorder(5, 5, 5, 5), Common.getStr("personal.Search.Title")));
        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(300, 75));

        this.ownerComponent = ownerComponent;
        this.searchTree = searchTree;

        textField = new TextFieldWithContextMenu();
        textField.setPreferredSize(new Dimension(10000, 20));
        textField.setMinimumSize(new Dimension(30, 20));
        GridBagConstraints textFieldConstraints = new GridBagConstraints();
        {
            textFieldConstraints.gridx = 0;
            textFieldConstraints.gridy = 0;
            textFieldConstraints.gridwidth = 1;
            textFieldConstraints.gridheight = 1;
            textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            textFieldConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
            textFieldConstraints.weightx = 0.92;
        }
        add(textField, textFieldConstraints);
        // Enter starts a search only when the field has text; unlike the button, it does not let
        // ISUSER or NOPHOTO run with an empty field.
        textField.addActionListener(xEvent -> {
            if (!textField.getText().isEmpty()) {
                new SearchWorker(this::onSearchClick).execute();
            }
        });

        searchButton = new JButton(">");
        searchButton.setPreferredSize(new Dimension(30, 20));
        searchButton.setMinimumSize(new Dimension(30, 20));
        searchButton.setToolTipText(Common.getStr("personal.Search.doSearchTip"));
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        {
            buttonConstraints.gridx = 1;
            buttonConstraints.gridy = 0;
            buttonConstraints.gridwidth = 1;
            buttonConstraints.gridheight = 1;
            buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
            buttonConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
            buttonConstraints.weightx = 0.08;
        }
        add(searchButton, buttonConstraints);
        // With ISUSER or NOPHOTO selected and an empty field, a search still starts; with any
        // other mode and an empty field, nothing happens.
        searchButton.addActionListener(xEvent -> {
            PersonalSearchHow how = (PersonalSearchHow) howCombo.getItemAt(howCombo.getSelectedIndex());
            if (!textField.getText().isEmpty() ||
                    how.getHow().equals(PersonalSearchHow.HOW.ISUSER) ||
                    how.getHow().equals(PersonalSearchHow.HOW.NOPHOTO)) {
                new SearchWorker(this::onSearchClick).execute();
            }
        });

        // The "find all" item uses the same start condition as the button; the multi-search item
        // is added only when the global MISC_PERSONALTAB_MULTSEARCH is above 0, which is checked
        // once here.
        final JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem(Common.getStr("personal.Search.FindAll"));
        item.addActionListener(e -> {
            PersonalSearchHow how = (PersonalSearchHow) howCombo.getItemAt(howCombo.getSelectedIndex());
            if (!textField.getText().isEmpty() ||
                    how.getHow().equals(PersonalSearchHow.HOW.ISUSER) ||
                    how.getHow().equals(PersonalSearchHow.HOW.NOPHOTO)) {
                new SearchWorker(this::onFindAllClick).execute();
            }
        });
        menu.add(item);
        if (Globals.get().getInt("MISC_PERSONALTAB_MULTSEARCH") > 0) {
            item = new JMenuItem(Common.getStr("misc.PersonalTabMultSearch.MenuItem"));
            item.addActionListener(e -> onMiscMultSearchClick());
            menu.add(item);
        }
        searchButton.addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Checking isEnabled keeps the menu from opening while a search is
                        // running, because the worker disables the button for that time.
                        if (SwingUtilities.isRightMouseButton(e) && searchButton.isEnabled()) {
                            menu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
        );

        // The button and menu listeners read howCombo only when they fire, so creating it after
        // they are registered is fine.
        howCombo = new FilterableComboBox();
        howCombo.setPreferredSize(new Dimension(1000, 20));
        howCombo.setMinimumSize(new Dimension(30, 20));
        GridBagConstraints comboBoxConstraints = new GridBagConstraints();
        {
            comboBoxConstraints.gridx = 0;
            comboBoxConstraints.gridy = 1;
            comboBoxConstraints.gridwidth = 2;
            comboBoxConstraints.gridheight = 1;
            comboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
            comboBoxConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
            comboBoxConstraints.weightx = 1;
            comboBoxConstraints.weighty = 1.0;
        }
        add(howCombo, comboBoxConstraints);

        progressBar = new JProgressBar();
        // An indeterminate bar, visible only between the worker disabling and re-enabling the
        // controls.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        add(progressBar, new GridBagConstraints(
                0,
                2,
                2,
                1,
                1.0,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 0, 1),
                0,
                0
        ));

        // The combo is filled before its action listener is attached, so the initial fill does not
        // call onHowComboSelectionChanged.
        updateHowComboItems();
        Globals.get().addEntityListener(entityNotifier);

        howCombo.addActionListener(xEvent -> onHowComboSelectionChanged());
    }

    /**
     * Only sets the flag; the worker's polling loop and the checks in onFindAllClick act on it.
     */
    public void stopSearch() {
        isStopped = true;
    }

    /**
     * Converts the key to bytes and formats it with the detected display format, then runs a
     * CODEKEY search directly on the caller's thread rather than through a SearchWorker; returns
     * whether a match was found.
     */
    public boolean searchForKey(String sKey) {
        byte[] bKey = Common.strToKey(sKey);
        String keyStr = CodeKeyDispFormat.detect(bKey).keyToString(bKey);
        return runSearch(keyStr, new PersonalSearchHow(PersonalSearchHow.HOW.CODEKEY));
    }

    private void updateHowComboItems() {
        // The previous choice is remembered so that rebuilding the list keeps the same mode
        // selected, matched through setSelectedItem.
        PersonalSearchHow oldSelection = (PersonalSearchHow) howCombo.getItemAt(howCombo.getSelectedIndex());
        howCombo.removeAllItems();
        ArrayList<PersonalSearchHow> options = PersonalSearchHow.getAll();
        for (PersonalSearchHow x : options) {
            howCombo.addItem(x);
        }

        if (oldSelection != null) {
            howCombo.setSelectedItem(oldSelection);
        }
    }

    /**
     * Searches forward from the currently selected item, or from id -1 when nothing is selected; a
     * returned id of 0 or below, or an id with no item, counts as nothing found.
     */
    private boolean runSearch(String text, PersonalSearchHow how) {
        isStopped = false;
        int selectedItemId = -1;
        PersonalDataItem selectedItem = searchTree.getSelection();
        if (selectedItem != null) {
            selectedItemId = selectedItem.id;
        }

        // On invalid input, isValidSearchString has already shown the error message, so this just
        // reports no match.
        if (how.requiresText() && !isValidSearchString(how, text)) {
            return false;
        }

        int foundItemId = searchTree.findNext(how, text, selectedItemId);
        PersonalDataItem foundItem;
        if (foundItemId > 0) {
            foundItem = searchTree.getById(foundItemId);
        } else {
            foundItem = null;
        }
        if (foundItem == null) {
            SwingUtilities.invokeLater(() ->
                    Common.info(ownerComponent, Common.getStr("personal.Search.NothingFound")));
            return false;
        }
        final PersonalDataItem fFoundItem = foundItem;
        // The inner invokeLater queues the key blink behind the selection change, so the blink
        // runs on the tab that is showing after the selection; it blinks only for CODEKEY searches
        // when a PersonalTab is active.
        SwingUtilities.invokeLater(() -> {
            searchTree.setSelection(fFoundItem);
            SwingUtilities.invokeLater(() -> {
                if (how.getHow().equals(PersonalSearchHow.HOW.CODEKEY)) {
                    Component activeTab = MainWindow.get().getSelectedTab();
                    if (activeTab instanceof PersonalTab tab) {
                        tab.blinkSearchingCodekey(text);
                    }
                }
            });
        });
        return true;
    }

    public void setSession(String sessionId) {
        // Cleared first so that selecting the restored mode does not write it back through
        // onHowComboSelectionChanged.
        this.sessionId = null;

        String s = Session.getParam(sessionId, "personalSearchHow");
        // Values of one character or less are ignored; the loop does not stop at the first match,
        // so if several options share the same session string, the last one is selected.
        if (s != null && s.length() > 1) {
            ArrayList<PersonalSearchHow> options = PersonalSearchHow.getAll();
            for (PersonalSearchHow x : options) {
                if (s.equals(x.toSessionString())) {
                    howCombo.setSelectedItem(x);
                }
            }
        }

        this.sessionId = sessionId;
    }

    public void onHowComboSelectionChanged() {
        PersonalSearchHow how = (PersonalSearchHow) howCombo.getItemAt(howCombo.getSelectedIndex());
        // A null selection leaves the field editable; modes that need no text make it read-only.
        textField.setEditable(how == null || how.requiresText());
        if (sessionId != null && how != null) {
            Session.setParam(sessionId,"personalSearchHow",how.toSessionString());
        }
    }

    /**
     * Collects every match for the chosen mode and selects them all at once; it checks the stop
     * flag before and after the full search, so a stop discards results that arrive late.
     */
    private void onFindAllClick() {
        PersonalSearchHow how = (PersonalSearchHow) howCombo.getItemAt(howCombo.getSelectedIndex());
        if (how == null)
            return;

        String text = "";
        if (how.requiresText()) {
            text = textField.getText().trim();
            if (text.isEmpty()) {
                return;
            }
            if (!isValidSearchString(how, text)) {
                return;
            }
        }

        if (this.isStopped) {
            return;
        }

        List<Integer> list = searchTree.findAll(how, text, null);
        List<PersonalDataItem> itemList = new ArrayList<>();
        // Ids that no longer resolve to an item are skipped rather than treated as an error.
        for (int empId : list) {
            PersonalDataItem foundItem = searchTree.getById(empId);
            if (foundItem != null) {
                itemList.add(foundItem);
            }
        }
        if (this.isStopped) {
            return;
        }
        if (itemList.isEmpty()) {
            SwingUtilities.invokeLater(() ->
                    Common.info(ownerComponent, Common.getStr("personal.Search.NothingFound")));
            return;
        }
        SwingUtilities.invokeLater(() ->
                searchTree.setSelection(itemList.toArray(new PersonalDataItem[0])));
    }

    private void onMiscMultSearchClick() {
        MiscMultSearchDialog d = new MiscMultSearchDialog(
                (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this), searchTree);
        d.execute();
    }

    /**
     * typeStr picks the message template key "personal.Search.IncorrectEnter.Template." plus the
     * mode or parameter type name; modes not checked here stay valid with an empty typeStr.
     */
    private boolean isValidSearchString(PersonalSearchHow how, String text) {
        boolean result = true;
        String typeStr = "";

        if (how.getHow().equals(PersonalSearchHow.HOW.SIDEPARAM)) {
            SideParamType.Type type = SideParamTypesHolder.get().
                    getParamByIdx(SideParamType.TableId.PERSONAL, how.getSideParamIdx()).getType();
            typeStr = type.name();
            switch (type) {
                // The length caps allow a 10-character value such as dd.mm.yyyy for DATE, 19
                // characters for DATETIME and 5 for HH:MM; side parameter types not listed keep
                // the result true.
                case DATE -> result = isValidSymbolsForSP(type, text) &&  text.length() <= 10;
                case DATETIME -> result = isValidSymbolsForSP(type, text) &&  text.length() <= 19;
                case TIME_HHMM -> result = isValidSymbolsForSP(type, text) &&  text.length() <= 5;
                case BOOL -> result = isValidSymbolsForSP(type, text);
            }
        }
        if (how.getHow().equals(PersonalSearchHow.HOW.SMS_PHONE)) {
            typeStr = PersonalSearchHow.HOW.SMS_PHONE.name();
            // Only digits and '+' are allowed, so "+7 900" fails because the space matches the
            // negated class.
            Pattern pattern = Pattern.compile("[^\\d+]+");
            Matcher matcher = pattern.matcher(text);
            result = !matcher.find();
        }
        if (how.getHow().equals(PersonalSearchHow.HOW.CODEKEY)) {
            typeStr = PersonalSearchHow.HOW.CODEKEY.name();
            // Only digits, ASCII letters and commas are allowed, so a key typed with spaces or
            // dashes is rejected.
            Pattern pattern = Pattern.compile("[^\\da-zA-Z,]+");
            Matcher matcher = pattern.matcher(text);
            result = !matcher.find();
        }
        if (!result) {
            Common.error(ownerComponent, Common.getStr("personal.Search.IncorrectEnter",
                    Common.getStrOrDefault("personal.Search.IncorrectEnter.Template." + typeStr, "")));
        }
        return result;
    }

    /**
     * Checks characters only. DATE allows digits, dots, backslashes and slashes, DATETIME also
     * allows whitespace and colons, and TIME_HHMM allows digits and colons. BOOL must equal the
     * localized yes or no, ignoring case and surrounding spaces. Other types pass.
     */
    private boolean isValidSymbolsForSP(SideParamType.Type type, String text) {
        Pattern pattern;
        switch (type) {
            case DATE -> {
                pattern = Pattern.compile("[^\\d.\\\\\\/]+");
                Matcher matcher = pattern.matcher(text);
                return !matcher.find();
            }
            case DATETIME -> {
                pattern = Pattern.compile("[^\\d\\s.:\\\\\\/]+");
                Matcher matcher = pattern.matcher(text);
                return !matcher.find();
            }
            case TIME_HHMM -> {
                pattern = Pattern.compile("[^\\d:]+");
                Matcher matcher = pattern.matcher(text);
                return !matcher.find();
            }
            case BOOL -> {
                List<String> ss = List.of(Common.getStr("common.yes"), Common.getStr("common.no"));
                return ss.stream().anyMatch(s -> s.equalsIgnoreCase(text.trim()));
            }
        }
        return true;
    }

    /**
     * Undoes the global listener registration made in the constructor, so the notifier no longer
     * holds this panel.
     */
    public void removeListeners() {
        Globals.get().removeEntityListener(entityNotifier);
    }
};
