/*
 * Builds a Swing dialog for picking a database type and editing its connection settings, and
 * exposes only package-level hooks so that calling code drives it. A chooser is docked at the top,
 * a scrollable stack of three settings panels fills the middle and the action buttons sit at the
 * bottom; callers show the right panel through the visibility setters. User actions reach callers
 * only through the Runnable listeners registered with the add methods, and form contents cross the
 * boundary as whole configuration objects through the get and set pairs. Mutating methods assert
 * that they run on the AWT event thread.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.adminui.dbconfig.dto.ExternalMysqlConfiguration;
import com.zennenia.tc.adminui.dbconfig.dto.ExternalPostgresConfiguration;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.EmptyValidator;
import com.zennenia.tc.tools.validation.FunctionalTextFieldValidator;
import com.zennenia.tc.tools.validation.HostValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * Every component is a final field created with the dialog, so the setters below always address
 * the same instances and no component is ever rebuilt.
 */
final class DatabaseConfigurationDialog extends TCDialog {
    /**
     * In this file these sizes serve only as the minimum size set in initLayout; the dialog stays
     * resizable above it.
     */
    public static final int VIEW_WIDTH = 420;
    public static final int VIEW_HEIGHT = 380;

    private final JPanel databaseContainer = new JPanel();
    private final JLabel databaseLabel = new JLabel();
    private final JComboBox<Object> databaseChooser = new JComboBox<>();

    private final JScrollPane scrollPane = new JScrollPane();
    private final JPanel configContainer = new JPanel();
    /**
     * The im-, em- and ep-prefixed components make up three panels stacked in configContainer, and
     * each panel is shown or hidden as a whole by its own visibility setter.
     */
    private final JPanel imContainer = new JPanel();
    private final JPanel imPasswordContainer = new JPanel();
    private final JLabel imPasswordStatusLabel = new JLabel();
    private final JTextField imPasswordStatusField = new JTextField();
    private final JButton imChangePasswordButton = new JButton();
    private final JButton imBinlogConfigButton = new JButton();
    private final JPanel emContainer = new JPanel();
    private final JLabel emHostLabel = new JLabel();
    private final JTextField emHostField = new TextFieldWithContextMenu();
    private final JLabel emPortLabel = new JLabel();
    private final JTextField emPortField = new TextFieldWithContextMenu();
    private final JLabel emLoginLabel = new JLabel();
    private final JTextField emLoginField = new TextFieldWithContextMenu();
    private final JLabel emPasswordLabel = new JLabel();
    private final JPasswordField emPasswordField = new JPasswordField();
    private final JPanel emLocalServiceCheckContainer = new JPanel();
    private final JCheckBox emLocalServiceCheck = new JCheckBox();
    /**
     * Created with empty help text; initLocale sets the real message.
     */
    private final HelpButton emLocalServiceHelpButton = new HelpButton("");
    private final JPanel emLocalServiceNameContainer = new JPanel();
    private final JLabel emLocalServiceNameLabel = new JLabel();
    private final JTextField emLocalServiceNameField = new TextFieldWithContextMenu();
    private final JPanel epContainer = new JPanel();
    private final JLabel epHostLabel = new JLabel();
    private final JTextField epHostField = new TextFieldWithContextMenu();
    private final JLabel epPortLabel = new JLabel();
    private final JTextField epPortField = new TextFieldWithContextMenu();
    private final JLabel epDatabaseLabel = new JLabel();
    private final JTextField epDatabaseField = new TextFieldWithContextMenu();
    private final JLabel epLoginLabel = new JLabel();
    private final JTextField epLoginField = new TextFieldWithContextMenu();
    private final JLabel epPasswordLabel = new JLabel();
    private final JPasswordField epPasswordField = new JPasswordField();
    private final JCheckBox epAdvancedCheck = new JCheckBox();
    private final JPanel epAdvancedContainer = new JPanel();
    private final JLabel epSchemeLabel = new JLabel();
    private final JTextField epSchemeField = new TextFieldWithContextMenu();
    private final JLabel epAuthServiceDatabaseLabel = new JLabel();
    private final JTextField epAuthServiceDatabaseField = new TextFieldWithContextMenu();
    private final JLabel epAuthServiceSchemeLabel = new JLabel();
    private final JTextField epAuthServiceSchemeField = new TextFieldWithContextMenu();
    private final JLabel epEventsServiceDatabaseLabel = new JLabel();
    private final JTextField epEventsServiceDatabaseField = new TextFieldWithContextMenu();
    private final JLabel epEventsServiceSchemeLabel = new JLabel();
    private final JTextField epEventsServiceSchemeField = new TextFieldWithContextMenu();
    private final JLabel epNotificationServiceDatabaseLabel = new JLabel();
    private final JTextField epNotificationServiceDatabaseField = new TextFieldWithContextMenu();
    private final JLabel epNotificationServiceSchemeLabel = new JLabel();
    private final JTextField epNotificationServiceSchemeField = new TextFieldWithContextMenu();
    private final JLabel epVisitRequestServiceDatabaseLabel = new JLabel();
    private final JTextField epVisitRequestServiceDatabaseField = new TextFieldWithContextMenu();
    private final JLabel epVisitRequestServiceSchemeLabel = new JLabel();
    private final JTextField epVisitRequestServiceSchemeField = new TextFieldWithContextMenu();
    private final JLabel epSyncServiceDatabaseLabel = new JLabel();
    private final JTextField epSyncServiceDatabaseField = new TextFieldWithContextMenu();
    private final JLabel epSyncServiceSchemeLabel = new JLabel();
    private final JTextField epSyncServiceSchemeField = new TextFieldWithContextMenu();
    private final JPanel buttonContainer = new JPanel();
    private final JButton testButton = new JButton();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();

    /**
     * Must run on the AWT event thread. initLocale has to follow initLayout, because it casts the
     * password panel's border to TitledBorder, and only the border set in initLayout makes that
     * cast valid.
     */
    DatabaseConfigurationDialog(@Nullable JFrame owner) {
        super(owner, "");
        ThreadAssertions.requireAWTThread();
        initLayout();
        initLocale();
        initValidators();

        // The close button no longer hides the dialog by itself, so a close happens only if a
        // listener from addWindowCloseListener does it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    private void initLayout() {
        // flowy stacks children vertically, and hidemode 3 lets a hidden child give up its space
        // entirely; the north, center and south docks below pin the chooser and buttons while only
        // the middle scrolls.
        setLayout(new MigLayout("flowy, fill, hidemode 3"));

        // The label column is right-aligned, and the chooser column grows to take the remaining
        // width.
        databaseContainer.setLayout(new MigLayout("fill",
                "[sizegroup label, right][grow, fill]",
                null));
        databaseContainer.add(databaseLabel);
        databaseContainer.add(databaseChooser);
        add(databaseContainer, "north");

        // One growing column, so each panel stretches to the full width; hidemode 3 means hidden
        // panels leave no gap.
        configContainer.setLayout(new MigLayout("hidemode 3", "[grow, fill]", null));

        imContainer.setLayout(new MigLayout("fillx, hidemode 3"));
        // The title starts empty only so that initLocale can later cast this border to
        // TitledBorder and set the localized text.
        imPasswordContainer.setBorder(BorderFactory.createTitledBorder(new FlatBorder(), ""));
        // Three columns hold the status label, a status field that may shrink to 0 and takes spare
        // width, and the change-password button, with related gaps at both edges; the binlog
        // button goes on the second row, spanning the field and button columns.
        imPasswordContainer.setLayout(new MigLayout(null,
                "rel[][0,grow,fill]" + "[]rel",
                "rel[][]rel"));
        imPasswordContainer.add(imPasswordStatusLabel, "cell 0 0");
        // Read-only; its text comes only from setInternalMysqlPasswordStatus.
        imPasswordStatusField.setEditable(false);
        imPasswordContainer.add(imPasswordStatusField, "cell 1 0");
        imPasswordContainer.add(imChangePasswordButton, "cell 2 0");
        imPasswordContainer.add(imBinlogConfigButton, "cell 1 1 2 1, growx");
        imContainer.add(imPasswordContainer, "growx");

        // With wrap 2, each label and field pair added below fills one row; a field minimum of 0
        // lets fields shrink with the dialog instead of forcing extra width.
        emContainer.setLayout(new MigLayout("hidemode 3,wrap 2",
                "[sizegroup label, right][0, grow, fill]",
                null));
        emContainer.add(emHostLabel);
        emContainer.add(emHostField);
        emContainer.add(emPortLabel);
        emContainer.add(emPortField);
        emContainer.add(emLoginLabel);
        emContainer.add(emLoginField);
        emContainer.add(emPasswordLabel);
        // The FlatLaf style adds a button that reveals the typed password.
        emPasswordField.putClientProperty("FlatLaf.style", "showRevealButton:true");
        emContainer.add(emPasswordField);
        // The checkbox sits in the growing column, which pushes the help button to the right edge.
        emLocalServiceCheckContainer.setLayout(new MigLayout("fill,insets 0", "[grow][]", null));
        emLocalServiceCheckContainer.add(emLocalServiceCheck);
        emLocalServiceCheckContainer.add(emLocalServiceHelpButton);
        // Spans both columns so the checkbox row is not squeezed into the narrow label column.
        emContainer.add(emLocalServiceCheckContainer, "spanx 2, grow");
        // The service name label and field sit in their own nested panel, on a row of their own
        // below the checkbox, and setExternalMysqlLocalServiceVisible toggles the two components
        // inside it.
        emLocalServiceNameContainer.setLayout(new MigLayout("insets 0",
                "[right][0, grow, fill]",
                null));
        emLocalServiceNameContainer.add(emLocalServiceNameLabel);
        emLocalServiceNameContainer.add(emLocalServiceNameField);
        emContainer.add(emLocalServiceNameContainer, "spanx 2, grow");

        epContainer.setLayout(new MigLayout("hidemode 3, wrap 2",
                "[sizegroup label, right][0, grow, fill]",
                null));
        epContainer.add(epHostLabel);
        epContainer.add(epHostField);
        epContainer.add(epPortLabel);
        epContainer.add(epPortField);
        epContainer.add(epDatabaseLabel);
        epContainer.add(epDatabaseField);
        epContainer.add(epLoginLabel);
        epContainer.add(epLoginField);
        epContainer.add(epPasswordLabel);
        epPasswordField.putClientProperty("FlatLaf.style", "showRevealButton:true");
        epContainer.add(epPasswordField);
        // Spans both columns like the checkbox row in the em panel.
        epContainer.add(epAdvancedCheck, "spanx 2, grow");
        // A nested panel with zero insets holds the scheme plus the database and scheme pairs for
        // five services, so setExternalPostgresAdvancedVisible can hide them all with a single
        // call.
        epAdvancedContainer.setLayout(new MigLayout("insets 0, wrap 2",
                "[sizegroup label, right][0, grow, fill]",
                null));
        epAdvancedContainer.add(epSchemeLabel);
        epAdvancedContainer.add(epSchemeField);
        epAdvancedContainer.add(epAuthServiceDatabaseLabel);
        epAdvancedContainer.add(epAuthServiceDatabaseField);
        epAdvancedContainer.add(epAuthServiceSchemeLabel);
        epAdvancedContainer.add(epAuthServiceSchemeField);
        epAdvancedContainer.add(epEventsServiceDatabaseLabel);
        epAdvancedContainer.add(epEventsServiceDatabaseField);
        epAdvancedContainer.add(epEventsServiceSchemeLabel);
        epAdvancedContainer.add(epEventsServiceSchemeField);
        epAdvancedContainer.add(epNotificationServiceDatabaseLabel);
        epAdvancedContainer.add(epNotificationServiceDatabaseField);
        epAdvancedContainer.add(epNotificationServiceSchemeLabel);
        epAdvancedContainer.add(epNotificationServiceSchemeField);
        epAdvancedContainer.add(epVisitRequestServiceDatabaseLabel);
        epAdvancedContainer.add(epVisitRequestServiceDatabaseField);
        epAdvancedContainer.add(epVisitRequestServiceSchemeLabel);
        epAdvancedContainer.add(epVisitRequestServiceSchemeField);
        epAdvancedContainer.add(epSyncServiceDatabaseLabel);
        epAdvancedContainer.add(epSyncServiceDatabaseField);
        epAdvancedContainer.add(epSyncServiceSchemeLabel);
        epAdvancedContainer.add(epSyncServiceSchemeField);
        epContainer.add(epAdvancedContainer, "spanx 2, grow");

        // The stacked panels live in the scroll pane's viewport, so a tall panel, such as the ep
        // panel with its advanced rows shown, scrolls in the center area.
        scrollPane.setViewportView(configContainer);
        // Scrolls 16 pixels per wheel notch or arrow step instead of the scroll bar's default step
        // of one.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, "dock center");

        // The test button spans both columns on the first row, and OK and Cancel share the second;
        // with hidemode 3 a hidden test button frees its row.
        buttonContainer.setLayout(new MigLayout("fill, hidemode 3, wrap 2", "[fill][fill]", null));
        buttonContainer.add(testButton, "spanx 2");
        buttonContainer.add(okButton);
        buttonContainer.add(cancelButton);
        add(buttonContainer, "south");

        // add config containers to scrollable structure
        configContainer.add(imContainer);
        // Together with the im panel added just above, the panels stack top to bottom in the order
        // im, em, ep.
        configContainer.add(emContainer);
        configContainer.add(epContainer);

        setResizable(true);
        // Keeps the dialog from shrinking below 420 by 380 pixels while still allowing it to grow.
        setMinimumSize(new Dimension(VIEW_WIDTH, VIEW_HEIGHT));
        center();
    }

    /**
     * All visible text comes from Common.getStr by key; the em and ep panels reuse the same Host,
     * Port, Login and Pass keys for their matching labels.
     */
    private void initLocale() {
        setTitle(Common.getStr("AdminUI.db.EditDialog.Title"));
        databaseLabel.setText(Common.getStr("AdminUI.db.EditDialog.DbmsType"));
        // The cast in the next statement works only because initLayout gave imPasswordContainer a
        // titled border.
        imPasswordStatusLabel.setText(Common.getStr("AdminUI.DbPass.Status"));
        ((TitledBorder) imPasswordContainer.getBorder())
                .setTitle(Common.getStr("AdminUI.DbPass.Title"));
        imChangePasswordButton.setText(Common.getStr("AdminUI.DbPass.Cha"));
        imBinlogConfigButton.setText(Common.getStr("AdminUI.DbPass.Binlog"));
        emHostLabel.setText(Common.getStr("AdminUI.db.EditDialog.Host"));
        emPortLabel.setText(Common.getStr("AdminUI.db.EditDialog.Port"));
        emLoginLabel.setText(Common.getStr("AdminUI.db.EditDialog.Login"));
        emPasswordLabel.setText(Common.getStr("AdminUI.db.EditDialog.Pass"));
        emLocalServiceCheck.setText(Common.getStr("AdminUI.db.EditDialog.LocalService"));
        emLocalServiceNameLabel.setText(Common.getStr("AdminUI.db.EditDialog.ServiceName"));
        // Sets the text of the help button next to the local service checkbox.
        emLocalServiceHelpButton.setHelpMessage(
                Common.getStr("AdminUI.db.EditDialog.LocalService.Info"));
        epHostLabel.setText(Common.getStr("AdminUI.db.EditDialog.Host"));
        epPortLabel.setText(Common.getStr("AdminUI.db.EditDialog.Port"));
        epDatabaseLabel.setText(Common.getStr("AdminUI.db.EditDialog.DbName"));
        epLoginLabel.setText(Common.getStr("AdminUI.db.EditDialog.Login"));
        epPasswordLabel.setText(Common.getStr("AdminUI.db.EditDialog.Pass"));
        epAdvancedCheck.setText(Common.getStr("AdminUI.db.EditDialog.ShowAdvanced"));
        epSchemeLabel.setText(Common.getStr("AdminUI.db.EditDialog.Scheme"));
        epAuthServiceDatabaseLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Database.AuthService"));
        epAuthServiceSchemeLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Scheme.AuthService"));
        epEventsServiceDatabaseLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Database.EventsService"));
        epEventsServiceSchemeLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Scheme.EventsService"));
        epNotificationServiceDatabaseLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Database.NotificationService"));
        epNotificationServiceSchemeLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Scheme.NotificationService"));
        epVisitRequestServiceDatabaseLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Database.VisitRequestService"));
        epVisitRequestServiceSchemeLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Scheme.VisitRequestService"));
        epSyncServiceDatabaseLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Database.SyncService"));
        epSyncServiceSchemeLabel.setText(
                Common.getStr("AdminUI.db.EditDialog.Scheme.SyncService"));
        testButton.setText(Common.getStr("AdminUI.db.EditDialog.Test"));
        // OK and Cancel use shared Common keys rather than dialog-specific ones.
        okButton.setText(Common.getStr("Common.ok"));
        cancelButton.setText(Common.getStr("Common.cancel"));
    }

    /**
     * Casting the first validator makes var infer AbstractTextFieldValidator, so the one variable
     * can be reassigned to each subclass below. Every bound field gets its own new validator, and
     * the login and password fields of both panels are left unbound.
     */
    private void initValidators() {
        var validator = (AbstractTextFieldValidator) new EmptyValidator();
        validator.bindTo(emHostField);

        validator = new PortValueTextFieldValidator();
        validator.bindTo(emPortField);

        validator = new EmptyValidator();
        validator.bindTo(emLocalServiceNameField);

        validator = new HostValueTextFieldValidator();
        validator.bindTo(epHostField);

        validator = new PortValueTextFieldValidator();
        validator.bindTo(epPortField);

        // Each scheme field gets its own FunctionalTextFieldValidator. Its predicate passes the
        // value to ValidationTools.validatePostgresScheme and accepts it exactly when the result
        // reports isValid.
        for (var field : List.of(
                epSchemeField,
                epAuthServiceSchemeField,
                epEventsServiceSchemeField,
                epNotificationServiceSchemeField,
                epVisitRequestServiceSchemeField,
                epSyncServiceSchemeField)) {
            validator = new FunctionalTextFieldValidator(v ->
                    ValidationTools.validatePostgresScheme(v).isValid());
            validator.bindTo(field);
        }

        // Same pattern for the main database field and the five service database fields, checked
        // with validatePostgresDatabase.
        for (var field : List.of(
                epDatabaseField,
                epAuthServiceDatabaseField,
                epEventsServiceDatabaseField,
                epNotificationServiceDatabaseField,
                epVisitRequestServiceDatabaseField,
                epSyncServiceDatabaseField)) {
            validator = new FunctionalTextFieldValidator(v ->
                    ValidationTools.validatePostgresDatabase(v).isValid());
            validator.bindTo(field);
        }
    }

    /**
     * Each call adds another listener rather than replacing one; the ActionEvent is dropped.
     * JComboBox also fires action events on a programmatic setSelectedItem, so
     * setDatabaseChooserItem runs r as well.
     */
    void addServerChooserListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        databaseChooser.addActionListener(e -> r.run());
    }

    /**
     * Runs r on each button press; repeated calls stack further listeners on the same button.
     */
    void addInternalMysqlChangePasswordListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        imChangePasswordButton.addActionListener(e -> r.run());
    }

    void addInternalMysqlBinlogListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        imBinlogConfigButton.addActionListener(e -> r.run());
    }

    /**
     * A checkbox fires action events on user clicks, not on setSelected, so filling the form
     * through setExternalMysqlConfiguration does not run r.
     */
    void addExternalMysqlLocalServiceListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        emLocalServiceCheck.addActionListener(e -> r.run());
    }

    /**
     * Likewise, setExternalPostgresAdvancedUnselected changes the checkbox without running r.
     */
    void addExternalPostgresAdvancedListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        epAdvancedCheck.addActionListener(e -> r.run());
    }

    void addTestClickListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        testButton.addActionListener(e -> r.run());
    }

    void addOkClickListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        okButton.addActionListener(e -> r.run());
    }

    void addCancelClickListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        cancelButton.addActionListener(e -> r.run());
    }

    /**
     * Because of DO_NOTHING_ON_CLOSE, the dialog stays open after the close button unless r hides
     * or disposes it.
     */
    void addWindowCloseListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                r.run();
            }
        });
    }

    /**
     * Items keep their insertion order in the chooser.
     */
    void addDatabaseChooserItem(Object item) {
        ThreadAssertions.requireAWTThread();
        databaseChooser.addItem(item);
    }

    void setInternalMysqlContainerVisible(boolean b) {
        ThreadAssertions.requireAWTThread();
        imContainer.setVisible(b);
    }

    void setExternalMysqlContainerVisible(boolean b) {
        ThreadAssertions.requireAWTThread();
        emContainer.setVisible(b);
    }

    void setExternalPostgresContainerVisible(boolean b) {
        ThreadAssertions.requireAWTThread();
        epContainer.setVisible(b);
    }

    /**
     * Hides only the label and field; their nested container itself stays visible.
     */
    void setExternalMysqlLocalServiceVisible(boolean b) {
        ThreadAssertions.requireAWTThread();
        emLocalServiceNameLabel.setVisible(b);
        emLocalServiceNameField.setVisible(b);
    }

    /**
     * Hides or shows all advanced rows at once; the checkbox state is left unchanged.
     */
    void setExternalPostgresAdvancedVisible(boolean b) {
        ThreadAssertions.requireAWTThread();
        epAdvancedContainer.setVisible(b);
    }

    void setTestButtonVisible(boolean b) {
        ThreadAssertions.requireAWTThread();
        testButton.setVisible(b);
    }

    /**
     * Returns null while nothing is selected, for example before any item has been added.
     */
    @Nullable
    Object getDatabaseChooserItem() {
        return databaseChooser.getSelectedItem();
    }

    /**
     * Fires the chooser's action listeners. The chooser is not editable, so an item that is not in
     * its list leaves the selection unchanged.
     */
    void setDatabaseChooserItem(Object item) {
        ThreadAssertions.requireAWTThread();
        databaseChooser.setSelectedItem(item);
    }

    /**
     * The status field is read-only for the user, so this is the only way its text changes.
     */
    void setInternalMysqlPasswordStatus(String status) {
        ThreadAssertions.requireAWTThread();
        imPasswordStatusField.setText(status);
    }

    /**
     * Arguments are positional and must follow the constructor's order. String.valueOf copies the
     * password characters into a new String, and the service name is read even when the local
     * service box is unchecked.
     */
    ExternalMysqlConfiguration getExternalMysqlConfiguration() {
        return new ExternalMysqlConfiguration(
                emHostField.getText(),
                emPortField.getText(),
                emLoginField.getText(),
                String.valueOf(emPasswordField.getPassword()),
                emLocalServiceCheck.isSelected(),
                emLocalServiceNameField.getText());
    }

    /**
     * Reads just the checkbox flag, without building a whole configuration.
     */
    boolean getExternalMysqlLocalService() {
        return emLocalServiceCheck.isSelected();
    }

    /**
     * setSelected here fires no action event, so listeners from
     * addExternalMysqlLocalServiceListener do not run and the service name row keeps its current
     * visibility.
     */
    void setExternalMysqlConfiguration(
            ExternalMysqlConfiguration configuration) {

        ThreadAssertions.requireAWTThread();
        emHostField.setText(configuration.host());
        emPortField.setText(configuration.port());
        emLoginField.setText(configuration.login());
        emPasswordField.setText(configuration.password());
        emLocalServiceCheck.setSelected(configuration.localService());
        emLocalServiceNameField.setText(configuration.localServiceName());
    }

    /**
     * Sixteen positional arguments in constructor order. The advanced fields are read even when
     * their container is hidden, so values entered there are still part of the result.
     */
    ExternalPostgresConfiguration getExternalPostgresConfiguration() {
        return new ExternalPostgresConfiguration(
                epHostField.getText(),
                epPortField.getText(),
                epDatabaseField.getText(),
                epLoginField.getText(),
                String.valueOf(epPasswordField.getPassword()),
                epSchemeField.getText(),
                epAuthServiceDatabaseField.getText(),
                epAuthServiceSchemeField.getText(),
                epEventsServiceDatabaseField.getText(),
                epEventsServiceSchemeField.getText(),
                epNotificationServiceDatabaseField.getText(),
                epNotificationServiceSchemeField.getText(),
                epVisitRequestServiceDatabaseField.getText(),
                epVisitRequestServiceSchemeField.getText(),
                epSyncServiceDatabaseField.getText(),
                epSyncServiceSchemeField.getText());
    }

    /**
     * Writes all sixteen fields but leaves the advanced checkbox and the visibility of the
     * advanced rows as they were.
     */
    void setExternalPostgresConfiguration(ExternalPostgresConfiguration configuration) {
        ThreadAssertions.requireAWTThread();
        epHostField.setText(configuration.host());
        epPortField.setText(configuration.port());
        epDatabaseField.setText(configuration.database());
        epLoginField.setText(configuration.login());
        epPasswordField.setText(configuration.password());
        epSchemeField.setText(configuration.scheme());
        epAuthServiceDatabaseField.setText(configuration.authServiceDatabase());
        epAuthServiceSchemeField.setText(configuration.authServiceScheme());
        epEventsServiceDatabaseField.setText(configuration.eventsServiceDatabase());
        epEventsServiceSchemeField.setText(configuration.eventsServiceScheme());
        epNotificationServiceDatabaseField.setText(configuration.notificationServiceDatabase());
        epNotificationServiceSchemeField.setText(configuration.notificationServiceScheme());
        epVisitRequestServiceDatabaseField.setText(configuration.visitRequestServiceDatabase());
        epVisitRequestServiceSchemeField.setText(configuration.visitRequestServiceScheme());
        epSyncServiceDatabaseField.setText(configuration.syncServiceDatabase());
        epSyncServiceSchemeField.setText(configuration.syncServiceScheme());
    }

    /**
     * Clears the box without firing its action listeners; the advanced rows stay as they are until
     * setExternalPostgresAdvancedVisible is called.
     */
    void setExternalPostgresAdvancedUnselected() {
        ThreadAssertions.requireAWTThread();
        epAdvancedCheck.setSelected(false);
    }

    /**
     * Reports only the checkbox state, which may differ from whether the advanced rows are shown.
     */
    boolean getExternalPostgresAdvanced() {
        return epAdvancedCheck.isSelected();
    }

    /**
     * Stand-alone launcher: runs the global setup, then builds and shows the dialog on the event
     * thread, which the constructor's thread assertion requires.
     */
    public static void main(String[] args) {
        Common.globalInit();
        SwingUtilities.invokeLater(() -> {
            DatabaseConfigurationDialog view = new DatabaseConfigurationDialog(null);
            // With EXTERNAL_MYSQL, the three comparisons below give false, true and false, so only
            // the em panel is visible and the chooser holds that single item.
            var database = SqlConnection.DbmsType.EXTERNAL_MYSQL;
            view.addDatabaseChooserItem(database);
            view.setInternalMysqlContainerVisible(database == SqlConnection.DbmsType.INTERNAL_MYSQL);
            view.setExternalMysqlContainerVisible(database == SqlConnection.DbmsType.EXTERNAL_MYSQL);
            view.setExternalPostgresContainerVisible(database == SqlConnection.DbmsType.EXTERNAL_POSTGRES);
            view.setVisible(true);
        });
    }
}
