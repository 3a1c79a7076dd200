/*
 * Builds the database administration tab: a server-type row, an optional panel with format version
 * and service-database status, and a service panel of maintenance buttons, all placed with
 * absolute bounds. The layout depends on RestrictionsHolder.isSigur1_5Logic() at construction. In
 * that mode the version panel and the repair, save, load and reset buttons are never created, so
 * later code reaches them only through Optional.ifPresent or a null check. updateTabData reads
 * service state off the event thread and then applies texts and enabled flags through invokeLater.
 * Each click handler opens a dialog or starts a mysql tool process, and the mutating ones end by
 * calling updateTabData and notifyDataChanged.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.adminui.DeleteProtocolsDialog;
import com.zennenia.tc.adminui.PleaseWaitDialog;
import com.zennenia.tc.adminui.ServiceDbsUtils;
import com.zennenia.tc.adminui.SetMysqlAutoPassword;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.dbconfig.DatabaseConfigurationPresenter;
import com.zennenia.tc.adminui.dbservice.MysqlExeHelper;
import com.zennenia.tc.adminui.dbservice.RepairDialog;
import com.zennenia.tc.adminui.dbservice.ResetDbDialog;
import com.zennenia.tc.adminui.dbservice.UpdateDbDialog;
import com.zennenia.tc.adminui.servicecntl.AdvancedServiceFuncDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.misc.sigur2logic.RestrictionsHolder;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class DatabaseTab extends AdminUITab {
    private final JFrame owner;
    private Optional<JTextField> dbVerFactFieldOpt = Optional.empty();
    private Optional<JButton> dbVerUpdateButtonOpt = Optional.empty();
    /**
     * Unlike the Optional fields, this one stays null when the version panel is skipped, which is
     * why updateTabData null-checks it instead of using ifPresent.
     */
    private JTextField servicesDbsValLabel;
    private final JTextField dbServerTypeField;
    private final JPanel dbServicePanel;
    private Optional<JButton> repairDbButtonOpt = Optional.empty();
    private Optional<JButton> saveDbButtonOpt = Optional.empty();
    private Optional<JButton> loadDbButtonOpt = Optional.empty();
    private final JButton advancedServiceButton;
    private Optional<JButton> resetDbButtonOpt = Optional.empty();
    private final JButton deleteProtocolsButton;

    public DatabaseTab(JFrame owner) {
        super(owner, null);

        this.owner = owner;
        // Read once here. The lambdas below capture this value, so the advanced-button variant is
        // fixed for the tab's lifetime, while configureDbServicePanel reads the flag again on
        // every call.
        boolean sigur1_5 = RestrictionsHolder.isSigur1_5Logic();
        // Running top offset for the stacked panels; each panel adds its height plus a 10px gap.
        // Example: the server panel sits at 5 with height 50, giving 65; the version panel sits at
        // 65 with height 90, giving 165 for the service panel.
        int panelY = 5;

        JPanel curDbPanel = new JPanel();
        curDbPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.DbServer.Title")));
        curDbPanel.setBounds(5, panelY, 490, 50);
        curDbPanel.setLayout(null);
        this.add(curDbPanel);
        {
            JLabel dbTypeLabel = new JLabel(Common.getStr("AdminUI.DbServer.Type"));
            dbTypeLabel.setBounds(8, 20, 90, 20);
            curDbPanel.add(dbTypeLabel);

            dbServerTypeField = new JTextField();
            dbServerTypeField.setEditable(false);
            dbServerTypeField.setBounds(100, 20, 134, 20);
            curDbPanel.add(dbServerTypeField);

            JButton dbTypeChaButton = new JButton(Common.getStr("AdminUI.DbServer.Cha"));
            dbTypeChaButton.setBounds(230, 20, 120, 20);
            dbTypeChaButton.setFocusPainted(false);
            curDbPanel.add(dbTypeChaButton);

            dbTypeChaButton.addActionListener(e -> onEditDbSettingsClick());
        }

        // getHeight already returns 50 here because setBounds fixed the size and the null layout
        // never changes it.
        panelY += curDbPanel.getHeight() + 10;

        // компоненты информации версии БД в АРМ не нужны в части логики Sigur1_5
        if (!sigur1_5) {
            JPanel dbVerPanel = new JPanel();
            dbVerPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Mysql.FormatVer.Title")));
            dbVerPanel.setBounds(5, panelY, 490, 90);
            dbVerPanel.setLayout(null);
            this.add(dbVerPanel);
            {
                JLabel dbVerFactLabel = new JLabel(Common.getStr("AdminUI.Mysql.FormatVer.DbVerFact"));
                dbVerFactLabel.setBounds(8, 20, 170, 20);
                dbVerPanel.add(dbVerFactLabel);

                JTextField dbVerFactFieldLabel = new JTextField();
                dbVerFactFieldOpt = Optional.of(dbVerFactFieldLabel);
                dbVerFactFieldLabel.setEditable(false);
                dbVerFactFieldLabel.setBounds(180, 20, 40, 20);
                dbVerPanel.add(dbVerFactFieldLabel);

                JLabel dbVerExpectLabel = new JLabel(Common.getStr("AdminUI.Mysql.FormatVer.DbVerExpected"));
                dbVerExpectLabel.setBounds(8, 40, 170, 20);
                dbVerPanel.add(dbVerExpectLabel);

                // The expected version is the literal 392, the same constant that updateTabData
                // compares dbVer against, so both places must change together.
                JTextField dbVerExpectedField = new JTextField(Integer.toString(392));
                dbVerExpectedField.setEditable(false);
                dbVerExpectedField.setBounds(180, 40, 40, 20);
                dbVerPanel.add(dbVerExpectedField);

                JButton dbVerUpdateButton = new JButton(
                        Common.getStr("AdminUI.Mysql.FormatVer.DbVerUpdate"));
                dbVerUpdateButtonOpt = Optional.of(dbVerUpdateButton);
                dbVerUpdateButton.setBounds(230, 20, 120, 20);
                dbVerUpdateButton.setFocusPainted(false);
                dbVerPanel.add(dbVerUpdateButton);
                dbVerUpdateButton.addActionListener(e -> onUpdateDbClick());

                JLabel servicesDbsLabel = new JLabel(Common.getStr("AdminUI.DB.ServiceDbStatus"));
                servicesDbsLabel.setBounds(8, 60, 170, 20);
                dbVerPanel.add(servicesDbsLabel);

                servicesDbsValLabel = new JTextField();
                servicesDbsValLabel.setEditable(false);
                dbVerPanel.add(servicesDbsValLabel);
                servicesDbsValLabel.setBounds(180, 60, 40, 20);
            }

            panelY += dbVerPanel.getHeight() + 10;
        }

        dbServicePanel = new JPanel();
        dbServicePanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Mysql.Service.Title")));
        // Only the location is set here. The size comes later: from the Sigur1_5 branch at the end
        // of the constructor, or otherwise from configureDbServicePanel.
        dbServicePanel.setLocation(5, panelY);
        dbServicePanel.setLayout(null);
        add(dbServicePanel);
        {
            // Next free row inside the service panel; each row consumes 25px, or 20px for the link
            // row.
            int rowY = 20;

            if (sigur1_5) {
                JLabel urlLabel = new JLabel();
                String serverHost = ServerConnectionConfigurationProvider.getServerConfiguration().getServerHost();
                // The same URL is built for the tooltip and for the click. The click opens it only
                // when the platform supports Desktop and its BROWSE action; otherwise nothing
                // happens.
                urlLabel.setToolTipText("http://" + serverHost + ":80/system/backups");
                urlLabel.setText("<HTML><FONT color=\"#000099\"><U>"
                        + Common.getStr("AdminUI.WebDbTools") + "</U></FONT></HTML>");
                urlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                urlLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        if (Desktop.isDesktopSupported()) {
                            if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                                try {
                                    Desktop.getDesktop().browse(new URI("http://" + serverHost + ":80/system/backups"));
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                });
                urlLabel.setBounds(10, rowY, 470, 20);
                dbServicePanel.add(urlLabel);
                rowY += 20;
            }

            advancedServiceButton = new JButton(Common.getStr("AdminUI.Mysql.Service.Advanced"));
            advancedServiceButton.setToolTipText(Common.getStr("AdminUI.Mysql.Service.Advanced.Tooltip"));
            advancedServiceButton.setBounds(10, rowY, 470, 20);
            dbServicePanel.add(advancedServiceButton);
            // Starts disabled and is enabled only by updateTabData, once the database is running
            // and reports version 392.
            advancedServiceButton.setEnabled(false);
            // The variant depends on the captured sigur1_5 flag, but the DBMS type is read again
            // at click time, so a type changed later in the settings dialog is honoured.
            advancedServiceButton.addActionListener(e -> {
                if (sigur1_5) {
                    AdvancedServiceFuncDialog.executeForSigur1_5(owner, SqlConnectionFactory.getDbmsType());
                } else {
                    AdvancedServiceFuncDialog.execute(owner, SqlConnectionFactory.getDbmsType());
                }
            });

            // Evaluated once for the initial visibility. onEditDbSettingsClick recomputes the same
            // rule when the type changes.
            boolean isInternal = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL;
            rowY += 25;
            if (!sigur1_5) {
                JButton repairDbButton = new JButton(Common.getStr("AdminUI.Mysql.Service.RepairDb"));
                repairDbButtonOpt = Optional.of(repairDbButton);
                repairDbButton.setFocusPainted(false);
                repairDbButton.setBounds(10, rowY, 470, 20);
                dbServicePanel.add(repairDbButton);
                // Repair is shown for both MySQL types, internal and external, and hidden for
                // every other DBMS.
                repairDbButton.setVisible(SqlConnectionFactory.getDbmsType() == SqlConnection
                        .DbmsType.INTERNAL_MYSQL || SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MYSQL);

                repairDbButton.addActionListener(e -> onRepairDbClick());
                rowY += 25;

                JButton saveDbButton = new JButton(Common.getStr("AdminUI.Mysql.SaveRestore.SaveDb"));
                saveDbButtonOpt = Optional.of(saveDbButton);
                saveDbButton.setBounds(10, rowY, 230, 20);
                saveDbButton.setFocusPainted(false);
                dbServicePanel.add(saveDbButton);
                // Save and load run mysqldump and mysql, so they are shown only for the internal
                // MySQL server.
                saveDbButton.setVisible(isInternal);

                saveDbButton.addActionListener(e -> onSaveDbClick());

                JButton loadDbButton = new JButton(Common.getStr("AdminUI.Mysql.SaveRestore.LoadDb"));
                loadDbButtonOpt = Optional.of(loadDbButton);
                loadDbButton.setBounds(250, rowY, 230, 20);
                loadDbButton.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                loadDbButton.setFocusPainted(false);
                dbServicePanel.add(loadDbButton);
                loadDbButton.setVisible(isInternal);

                loadDbButton.addActionListener(e -> onLoadDbClick());

                rowY += 25;
                JButton resetDbButton = new JButton(Common.getStr("AdminUI.Mysql.Service.ResetDb"));
                resetDbButtonOpt = Optional.of(resetDbButton);
                // Only the size is set; configureDbServicePanel places this button in the left
                // column.
                resetDbButton.setSize(230, 20);
                resetDbButton.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                resetDbButton.setFocusPainted(false);
                dbServicePanel.add(resetDbButton);

                resetDbButton.addActionListener(e -> onResetDbClick());
            }

            // deleteProtocolsButton будет видно и для Sigur1_5, и для НЕ Sigur1_5
            deleteProtocolsButton = new JButton(Common.getStr("AdminUI.Mysql.Service.Protocols.DeleteProtocols"));
            deleteProtocolsButton.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            deleteProtocolsButton.setFocusPainted(false);

            // In Sigur1_5 mode the button takes a full-width row at the current rowY. Otherwise it
            // is half width, and configureDbServicePanel puts it in the right column beside the
            // reset button.
            if (sigur1_5) {
                deleteProtocolsButton.setBounds(10, rowY, 470, 20);
            } else {
                deleteProtocolsButton.setSize(230, 20);
            }

            dbServicePanel.add(deleteProtocolsButton);
            deleteProtocolsButton.addActionListener(e -> onDeleteProtocolsClick());

            if (sigur1_5) {
                // высота на которой этот компонент "deleteProtocolsButton"
                int panelHeight = rowY + 25;
                dbServicePanel.setSize(490, panelHeight);
            }
        }

        setListenServiceStateChange(true);
        // Applies the initial layout for the DBMS type that is current at construction; without
        // this call the non-Sigur1_5 service panel would have no size.
        configureDbServicePanel(SqlConnectionFactory.getDbmsType());
    }

    /**
     * Arranges the service panel for the given DBMS type by moving the buttons and resizing the
     * panel. Save and load keep their constructor row at 70, and the advanced button stays at row
     * 20 in every branch.
     */
    private void configureDbServicePanel(SqlConnection.DbmsType dbms) {
        // не требуется в части логики Sigur1_5
        if (RestrictionsHolder.isSigur1_5Logic()) {
            // The Sigur1_5 layout is complete after the constructor and never depends on the DBMS
            // type.
            return;
        }

        if (!(dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL || dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            if (!(dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL)) {
                // Internal MySQL, or any type that is none of the three external ones. Rows are
                // advanced 20, repair 45, save and load 70, then reset and delete at 95, so the
                // panel height is 125.
                repairDbButtonOpt.ifPresent(it -> it.setLocation(10, 45));

                int rowY = 95;
                resetDbButtonOpt.ifPresent(it -> it.setLocation(10, rowY));
                deleteProtocolsButton.setLocation(250, rowY);
                dbServicePanel.setSize(490, rowY + 30);
            } else {
                // External MySQL: save and load are hidden, so reset and delete move up into their
                // row at 70, giving a panel height of 100.
                advancedServiceButton.setLocation(10, 20);

                repairDbButtonOpt.ifPresent(it -> it.setLocation(10, 45));

                int rowY = 70;
                resetDbButtonOpt.ifPresent(it -> it.setLocation(10, rowY));
                deleteProtocolsButton.setLocation(250, rowY);
                dbServicePanel.setSize(490, rowY + 30);
            }
        } else {
            // MSSQL or Postgres: repair is hidden as well, so reset and delete sit right under the
            // advanced button at 45, giving a panel height of 75.
            advancedServiceButton.setLocation(10, 20);

            int rowY = 45;
            resetDbButtonOpt.ifPresent(it -> it.setLocation(10, rowY));
            deleteProtocolsButton.setLocation(250, rowY);
            dbServicePanel.setSize(490, rowY + 30);
        }
    }

    @Override
    public void updateTabData() {
        // Everything up to invokeLater runs on the calling thread: the DB check, the config load
        // and the service-DB check. Only the component updates are posted to the event thread.
        boolean isDatabaseAvailable = ServiceMonitor.get().isDbRunning();
        // A value of -1 marks an unknown version; every later check treats dbVer >= 0 as "version
        // known".
        int dbVer = isDatabaseAvailable ? ServiceMonitor.get().getDbVer() : -1;

        DbUsersCfg config = new DbUsersCfg();
        config.loadFromCfg();
        ServiceDbsUtils serviceDbsUtils = new ServiceDbsUtils(config);

        boolean isServicesDbsOK;
        try {
            // An IOException or an interrupt during the check is logged and counted as "not OK".
            // The update button then becomes available if the version is known.
            isServicesDbsOK = serviceDbsUtils.checkServicesDbsStatus();

        } catch (IOException | InterruptedException e) {
            Common.logException(e);
            isServicesDbsOK = false;
        }

        // A final copy is needed because isServicesDbsOK is assigned in two branches and so cannot
        // be captured by the lambda.
        boolean finalIsServicesDbsOK = isServicesDbsOK;
        SwingUtilities.invokeLater(() -> {
            dbServerTypeField.setText(SqlConnectionFactory.getDbmsType().toString());

            // Examples: dbVer 390 gives true; 392 with service DBs OK gives false; 392 with them
            // not OK gives true; -1 with them not OK gives true, but the update button still stays
            // disabled because it also needs dbVer >= 0.
            boolean isNeedUpdate = (dbVer >= 0 && dbVer < 392) || (!finalIsServicesDbsOK);

            dbVerFactFieldOpt.ifPresent(it -> it.setText((dbVer >= 0)
                    ? Integer.toString(dbVer)
                    : Common.getStr("common.no")));

            dbVerUpdateButtonOpt.ifPresent(it -> it.setEnabled((dbVer >= 0) && isNeedUpdate));

            // поле статуса служебных БД существует только вне логики Sigur1_5
            if (servicesDbsValLabel != null) {
                // Если служебные БД не в порядке, расширить поле под текст статуса
                servicesDbsValLabel.setSize((dbVer >= 0) && (!finalIsServicesDbsOK) ? 170 : 40, 20);
                // With an unknown version the field shows the common "no" text whatever the
                // service-DB result, and it stays 40px wide.
                servicesDbsValLabel.setText((dbVer >= 0) ? (finalIsServicesDbsOK ? "OK" : Common.getStr(
                        "AdminUI.DB.ServiceDbStatus.NotOk")) : Common.getStr("common.no"));
            }

            // The advanced and delete-protocols buttons require exactly version 392, while the
            // remaining buttons only need the database to be running.
            advancedServiceButton.setEnabled(isDatabaseAvailable && (dbVer == 392));
            loadDbButtonOpt.ifPresent(it -> it.setEnabled(isDatabaseAvailable));
            saveDbButtonOpt.ifPresent(it -> it.setEnabled(isDatabaseAvailable));
            repairDbButtonOpt.ifPresent(it -> it.setEnabled(isDatabaseAvailable));
            resetDbButtonOpt.ifPresent(it -> it.setEnabled(isDatabaseAvailable));

            deleteProtocolsButton.setEnabled(
                    isDatabaseAvailable && (dbVer == 392));
        });
    }

    private void onResetDbClick() {
        if (!Common.askConfirm(this, Common.getStr("AdminUI.resetDb.confirmText"),
                Common.getStr("AdminUI.resetDb.confirmTitle"))) {
            return;
        }

        // Reading the version before the reset decides whether the auto-password step must follow
        // it.
        int dbVer = ServiceMonitor.get().getDbVer(); // check old one
        resetDb();

        // A negative version means the database was not running or reported no version before the
        // reset, and only then is the automatic MySQL password set.
        if (dbVer < 0) {
            SetMysqlAutoPassword autoPassword = new SetMysqlAutoPassword();
            autoPassword.run(owner);
        }

        updateTabData();
        notifyDataChanged();
    }

    private void onDeleteProtocolsClick() {
        DeleteProtocolsDialog.execute(owner);
    }

    private void onSaveDbClick() {
        // The running-sphinxd check and its stop dialog come before the file chooser; loadDb
        // begins the same way.
        if (ServiceMonitor.get().isSphinxdRunning()) {
            StopSphinxdDialog.execute(owner);
        }

        ExtFileFilter filter = new ExtFileFilter(Common.getStr("AdminUI.SqlFilesDesc"));
        filter.addExtension("sql");

        KeepPathFileChooser fileChooser = new KeepPathFileChooser("AdminUI.saveDbClick.LastDir");
        fileChooser.setFileFilter(filter);

        int result = fileChooser.showSaveDialog(this);

        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = fileChooser.getSelectedFile();

        // The extension is appended when missing: "backup" becomes "backup.sql" and "dump.txt"
        // becomes "dump.txt.sql".
        if (!"sql".equals(ExtFileFilter.getExtension(file))) {
            file = new File(file.toString() + ".sql");
        }

        String fileName = file.toString();

        RepairDialog.execute(owner);

        // The list is mutable so that service database names can be appended after the two fixed
        // databases. The path is wrapped in quotes before it is handed to MysqlExeHelper.
        List<String> args = new ArrayList<>(Arrays.asList(
                "-f", "-r", "\"" + fileName + "\"", "--hex-blob", "--databases", "tc-db-main", "tc-db-log"));

        // find() matches the pattern anywhere in a key. For every config key containing
        // "-service.database", its value is lowercased and added as an extra database to dump.
        Pattern pattern = Pattern.compile("-service\\.database");

        DbUsersCfg dbUsersCfg = new DbUsersCfg();
        dbUsersCfg.loadFromCfg();

        Set<String> keys = dbUsersCfg.getKeys();

        for (String key : keys) {
            Matcher matcher = pattern.matcher(key);
            if (matcher.find()) {
                args.add(dbUsersCfg.getValue(key).toLowerCase());
            }
        }

        ProcessBuilder pb = MysqlExeHelper.createProcessBuilder("mysqldump.exe", args);

        try {
            Process process = pb.start();
            // The process is handed to PleaseWaitDialog. A start failure is reported with the
            // exception text and nothing else is attempted.
            PleaseWaitDialog.execute(owner, process);
        } catch (Exception ex) {
            Common.error(this, Common.getStr("AdminUI.error.failedToStartMysqlDump") + " " + ex);
        }
    }

    private void loadDb() {
        if (ServiceMonitor.get().isSphinxdRunning()) {
            StopSphinxdDialog.execute(owner);
        }

        ExtFileFilter filter = new ExtFileFilter(Common.getStr("AdminUI.SqlFilesDesc"));
        filter.addExtension("sql");

        KeepPathFileChooser fileChooser = new KeepPathFileChooser("AdminUI.loadDb.LastDir");
        fileChooser.setFileFilter(filter);

        int result = fileChooser.showOpenDialog(this);

        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = fileChooser.getSelectedFile();

        if (!"sql".equals(ExtFileFilter.getExtension(file))) {
            file = new File(file.toString() + ".sql");
        }

        // The mysql source command receives forward slashes, so "C:\dumps\a.sql" becomes
        // "C:/dumps/a.sql".
        String sFileName = file.toString().replace('\\', '/');

        ProcessBuilder pb = MysqlExeHelper.createProcessBuilder("mysql.exe", "-e",
                "\"source " + sFileName + "\""
        );

        Process process = null;

        try {
            process = pb.start();
            PleaseWaitDialog.execute(owner, process);
        } catch (Exception ex) {
            Common.error(this, Common.getStr("AdminUI.error.failedToStartMysql") + " " + ex);
            // Returning here skips the root initialisation below when mysql could not be started.
            return;
        }

        // Если работаем с внутренним сервером, попробуем инициализировать рута с паролем из конфигурации
        if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL) {
            SqlConnection dbConnection = null;

            try {
                DbUsersCfg dbUsersCfg = new DbUsersCfg();
                dbUsersCfg.loadFromCfg();

                // The connection is closed in finally whether initMysqlRoot succeeds or throws,
                // and any failure is shown as an error dialog.
                dbConnection = SqlConnectionFactory.createSqlConnection();

                dbConnection.initMysqlRoot(dbUsersCfg.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL));
            } catch (Exception ex) {
                Common.error(this, Common.getStr("AdminUI.error.failedToInitUser") + " " + ex);
            } finally {
                if (dbConnection != null) {
                    dbConnection.close();
                }
            }
        }
    }

    private void onLoadDbClick() {
        if (!Common.askConfirm(this, Common.getStr("AdminUI.loadDb.confirmText"),
                Common.getStr("AdminUI.loadDb.confirmTitle"))) {
            return;
        }

        loadDb();
        // The auto-password step runs after loadDb returns on any path, including a cancelled file
        // chooser; a false result is shown as an error.
        boolean ok = (new SetMysqlAutoPassword()).run(owner);
        if (!ok) {
            Common.error(this, Common.getStr("AdminUI.error.failedToSetDbPassword"));
        }
        updateTabData();
        notifyDataChanged();
    }

    private void updateDb() {
        UpdateDbDialog.execute(owner);
    }

    private void onUpdateDbClick() {
        // Refresh and notification happen only when the update was allowed to start.
        if (!isUpdatePossible()) {
            return;
        }
        updateDb();
        updateTabData();
        notifyDataChanged();
    }

    private void onRepairDbClick() {
        RepairDialog.execute(owner);
    }

    private void resetDb() {
        ResetDbDialog.execute(owner);
    }

    private void onEditDbSettingsClick() {
        // The type is sampled before and after the settings dialog. Visibility and layout are
        // recomputed only on a change, but the data refresh always runs.
        SqlConnection.DbmsType oldDbms = SqlConnectionFactory.getDbmsType();
        DatabaseConfigurationPresenter.execute(owner);
        SqlConnection.DbmsType newDbms = SqlConnectionFactory.getDbmsType();

        if (oldDbms != newDbms) {
            boolean isInternal = (newDbms == SqlConnection.DbmsType.INTERNAL_MYSQL);

            // Visibility follows the same rules as in the constructor: repair for both MySQL
            // types, save and load for internal MySQL only.
            repairDbButtonOpt
                    .ifPresent(it -> it.setVisible(newDbms == SqlConnection.DbmsType.INTERNAL_MYSQL || newDbms == SqlConnection.DbmsType.EXTERNAL_MYSQL));
            saveDbButtonOpt.ifPresent(it -> it.setVisible(isInternal));
            loadDbButtonOpt.ifPresent(it -> it.setVisible(isInternal));

            configureDbServicePanel(newDbms);
        }

        updateTabData();
        notifyDataChanged();
    }

    private boolean isUpdatePossible() {
        boolean isDatabaseAvailable = ServiceMonitor.get().isDbRunning();
        // When the database is not running the compatibility check is skipped and the update is
        // allowed. Only a running database with an unsupported compatibility version shows the
        // error and returns false.
        boolean isCompatibilityVerSupported = !isDatabaseAvailable
                || ServiceMonitor.get().isCompatibilityVersionSupported();

        if (isCompatibilityVerSupported) {
            return true;
        }

        Common.error(this, Common.getStr("AdminUI.Mysql.FormatVer.UpdatingImpossible"));
        return false;
    }
}
