/*
 * Runs the database-server settings dialog: it lets the user pick an internal MySQL, an external
 * MySQL or an external PostgreSQL server, edit its settings, test a connection and save. execute
 * builds the dialog on the event thread, and initialize then wires listeners, loads the stored
 * DbUsersCfg values into the view, syncs panel visibility and shows the dialog. Handlers start on
 * the AWT thread but pass slow work (the password and binlog sub-dialogs, connection tests,
 * saving) to the I/O executor. On OK the form is validated and compared key by key with the stored
 * configuration, and only changed keys are written. Before writing, a backup is made and the user
 * must agree to stop the other server. Two fields hold pending choices between handlers until OK
 * applies them.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.adminui.StartDbDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.dbconfig.dto.ExternalMysqlConfiguration;
import com.zennenia.tc.adminui.dbconfig.dto.ExternalPostgresConfiguration;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState.State;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnection.DbmsType;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

import static com.zennenia.tc.Common.getStr;

/**
 * Presenter that owns a DatabaseConfigurationDialog for its whole life. Instances come only from
 * execute, which calls initialize exactly once; the view gets its state only through the calls
 * made here.
 */
public class DatabaseConfigurationPresenter {
    private final DatabaseConfigurationDialog view;
    /**
     * Null until the binlog dialog returns a result. Each run of that dialog gets the previous
     * value and replaces it. It is saved only when OK passes validation.
     */
    private BinlogConfigDialog.@Nullable Result internalMysqlBinlogConfig;
    /**
     * Pending internal MySQL root password. It starts empty, populateView loads the stored value,
     * and the password sub-dialog may replace it. On OK it is compared with the stored password to
     * decide whether the server root password must be reset.
     */
    private String internalMysqlPassword = "";

    DatabaseConfigurationPresenter(DatabaseConfigurationDialog view) {
        this.view = Objects.requireNonNull(view);
    }

    /**
     * The order matters. The chooser items must exist before populateView selects the current one,
     * and updateView must follow so that visibility reflects the loaded values. The dialog is
     * shown only after all three steps.
     */
    private void initialize() {
        setupView();
        populateView();
        updateView();
        Common.invokeAndWait(() -> view.setVisible(true));
    }

    /**
     * The feature flags are read before entering the event thread, and only enabled server types
     * get chooser items and listeners. For example, on Windows with a non-enterprise type and
     * postgresEnabled not "1", the chooser holds only INTERNAL_MYSQL.
     */
    private void setupView() {
        final boolean isInternalMysqlEnabled = this.isInternalMysqlEnabled();
        final boolean isExternalMysqlEnabled = this.isExternalMysqlEnabled();
        final boolean isExternalPostgresEnabled = this.isExternalPostgresEnabled();

        Common.invokeAndWait(() -> {
            // Add items to the database server chooser and subscribe for their events
            if (isInternalMysqlEnabled) {
                view.addDatabaseChooserItem(DbmsType.INTERNAL_MYSQL);
                view.addInternalMysqlChangePasswordListener(this::handleInternalMysqlSetPasswordButtonClick);
                view.addInternalMysqlBinlogListener(this::handleInternalMysqlBinlogConfigButtonClick);
            }
            if (isExternalMysqlEnabled) {
                view.addDatabaseChooserItem(DbmsType.EXTERNAL_MYSQL);
                view.addExternalMysqlLocalServiceListener(this::handleExternalMysqlLocalServiceChange);
            }
            if (isExternalPostgresEnabled) {
                view.addDatabaseChooserItem(DbmsType.EXTERNAL_POSTGRES);
                // Hide advanced configuration by default
                view.setExternalPostgresAdvancedUnselected();
                view.addExternalPostgresAdvancedListener(this::handleExternalPostgresAdvancedChange);
            }

            // Subscribe for events
            view.addServerChooserListener(this::handleDatabaseChooserItemChange);
            // Cancel and the window close button both go to handleCloseClick, which only disposes
            // the view and saves nothing.
            view.addTestClickListener(this::handleTestClick);
            view.addOkClickListener(this::handleOkClick);
            view.addCancelClickListener(this::handleCloseClick);
            view.addWindowCloseListener(this::handleCloseClick);
        });
    }

    /**
     * Reads the stored configuration off the event thread and builds one DTO per external server
     * type. It then pushes everything to the view in a single event-thread batch. The view only
     * ever shows a Set/Empty status for the internal password; the value itself stays in the
     * field.
     */
    private void populateView() {
        var databaseConfiguration = new DbUsersCfg();
        databaseConfiguration.loadFromCfg();

        this.internalMysqlPassword = databaseConfiguration.getPass(DbmsType.INTERNAL_MYSQL);

        var externalMysqlConfiguration = new ExternalMysqlConfiguration(
                databaseConfiguration.getValue("mysql.host"),
                databaseConfiguration.getValue("mysql.port"),
                databaseConfiguration.getValue("mysql.login"),
                databaseConfiguration.getPass(DbmsType.EXTERNAL_MYSQL),
                databaseConfiguration.isLocalService(DbmsType.EXTERNAL_MYSQL),
                databaseConfiguration.getServiceName(DbmsType.EXTERNAL_MYSQL));

        var externalPostgresConfiguration = new ExternalPostgresConfiguration(
                databaseConfiguration.getValue("postgres.host"),
                databaseConfiguration.getValue("postgres.port"),
                databaseConfiguration.getValue("postgres.database"),
                databaseConfiguration.getValue("postgres.login"),
                databaseConfiguration.getPass(DbmsType.EXTERNAL_POSTGRES),
                databaseConfiguration.getValue("postgres.schema"),
                databaseConfiguration.getValue("auth-service.database"),
                databaseConfiguration.getValue("auth-service.schema"),
                databaseConfiguration.getValue("events-service.database"),
                databaseConfiguration.getValue("events-service.schema"),
                databaseConfiguration.getValue("notification-service.database"),
                databaseConfiguration.getValue("notification-service.schema"),
                databaseConfiguration.getValue("visit-request-service.database"),
                databaseConfiguration.getValue("visit-request-service.schema"),
                databaseConfiguration.getValue("sync-service.database"),
                databaseConfiguration.getValue("sync-service.schema"));

        // The stored type may be one that was never added to the chooser, for example
        // INTERNAL_MYSQL on a non-Windows OS.
        var currentDatabase = databaseConfiguration.getDbmsType();

        Common.invokeAndWait(() -> {
            view.setInternalMysqlPasswordStatus(getInternalMysqlPasswordStatus(this.internalMysqlPassword));
            setExternalMysqlConfiguration(externalMysqlConfiguration);
            setExternalPostgresConfiguration(externalPostgresConfiguration);
            view.setDatabaseChooserItem(currentDatabase);

            // Any type other than the two external ones shows the internal panel. updateView later
            // recomputes this from whatever the chooser actually holds.
            if (currentDatabase == DbmsType.EXTERNAL_MYSQL)
                view.setExternalMysqlContainerVisible(true);
            else if (currentDatabase == DbmsType.EXTERNAL_POSTGRES)
                view.setExternalPostgresContainerVisible(true);
            else
                view.setInternalMysqlContainerVisible(true);
        });
    }

    /**
     * Calls the three change handlers directly, as if each control had just changed, so that
     * visible panels match the loaded values without any user action.
     */
    private void updateView() {
        Common.invokeAndWait(() -> {
            handleDatabaseChooserItemChange();
            handleExternalMysqlLocalServiceChange();
            handleExternalPostgresAdvancedChange();
        });
    }

    /**
     * Leaves everything as it is when nothing is selected. Otherwise exactly one container becomes
     * visible, and the Test button is hidden for internal MySQL because handleTestClick tests only
     * the external types.
     */
    private void handleDatabaseChooserItemChange() {
        ThreadAssertions.requireAWTThread();

        var database = (DbmsType) view.getDatabaseChooserItem();

        if (database != null) {
            view.setDatabaseChooserItem(database);

            view.setInternalMysqlContainerVisible(database == DbmsType.INTERNAL_MYSQL);
            view.setExternalMysqlContainerVisible(database == DbmsType.EXTERNAL_MYSQL);
            view.setExternalPostgresContainerVisible(database == DbmsType.EXTERNAL_POSTGRES);
            view.setTestButtonVisible(database != DbmsType.INTERNAL_MYSQL);
        }
    }

    /**
     * Runs the password sub-presenter on an I/O thread and reads the model's password after
     * execute returns. The new value lives only in the field until OK writes it. The status label
     * is updated back on the event thread.
     */
    private void handleInternalMysqlSetPasswordButtonClick() {
        ThreadAssertions.requireAWTThread();

        ExecutorProvider.ioBound().execute(() -> {
            var model = InternalMysqlPasswordModel.create(this.internalMysqlPassword);

            InternalMysqlPasswordPresenter.execute(this.view, model);

            this.internalMysqlPassword = model.getPassword();

            SwingUtilities.invokeLater(() -> {
                view.setInternalMysqlPasswordStatus(getInternalMysqlPasswordStatus(this.internalMysqlPassword));
            });
        });
    }

    /**
     * Only keeps the dialog's result. Nothing is written until handleOkClick calls save on it.
     */
    private void handleInternalMysqlBinlogConfigButtonClick() {
        ThreadAssertions.requireAWTThread();

        ExecutorProvider.ioBound().execute(() -> {
            this.internalMysqlBinlogConfig = BinlogConfigDialog.execute(this.view, this.internalMysqlBinlogConfig);
        });
    }

    /**
     * Shows the service-name inputs only while the local-service option is checked.
     */
    private void handleExternalMysqlLocalServiceChange() {
        ThreadAssertions.requireAWTThread();

        var localService = view.getExternalMysqlLocalService();
        view.setExternalMysqlLocalServiceVisible(localService);
    }

    /**
     * Shows the per-service PostgreSQL database/schema fields only while Advanced is checked;
     * setupView unchecks it first.
     */
    private void handleExternalPostgresAdvancedChange() {
        ThreadAssertions.requireAWTThread();

        var advanced = view.getExternalPostgresAdvanced();
        view.setExternalPostgresAdvancedVisible(advanced);
    }

    /**
     * The chooser is read again on the worker thread. A type is tested only if it is also enabled,
     * so internal MySQL or a disabled type does nothing.
     */
    private void handleTestClick() {
        ThreadAssertions.requireAWTThread();

        ExecutorProvider.ioBound().execute(() -> {
            var type = (DbmsType) view.getDatabaseChooserItem();

            if (type == DbmsType.EXTERNAL_MYSQL && isExternalMysqlEnabled()) {
                testExternalMysqlConfiguration();
            } else if (type == DbmsType.EXTERNAL_POSTGRES && isExternalPostgresEnabled()) {
                testExternalPostgresConfiguration();
            }
        });
    }

    /**
     * Flow: validate, save binlog, detect changes against the file, back up, stop the other
     * server, write the general keys, then, on Windows only, the root password, the DB service
     * name and the local-service keys, and finally close. Every early return leaves the dialog
     * open, except the no-change case, which closes it.
     */
    private void handleOkClick() {
        ThreadAssertions.requireAWTThread();

        ExecutorProvider.ioBound().execute(() -> {
            var externalMysqlConfiguration = getExternalMysqlConfiguration();
            var externalPostgresConfiguration = getExternalPostgresConfiguration();

            var validationResult = new ValidationResult();

            // Validation covers every enabled external type, not only the selected one. An invalid
            // PostgreSQL form therefore blocks saving even while MySQL is chosen.
            if (isExternalMysqlEnabled())
                validationResult.addErrors(validateExternalMysqlConfiguration(externalMysqlConfiguration));

            if (isExternalPostgresEnabled()) {
                validationResult.addErrors(validateExternalPostgresGeneralConfiguration(externalPostgresConfiguration));
                validationResult.addErrors(validateExternalPostgresAdvancedConfiguration(externalPostgresConfiguration));
            }

            if (!validationResult.isValid()) {
                view.showInfo(validationResult.toString());
                return;
            }

            // The binlog result is saved before change detection. It is written even when nothing
            // else changed and the dialog simply closes.
            if (this.internalMysqlBinlogConfig != null) {
                this.internalMysqlBinlogConfig.save();
            }

            // A fresh copy loaded from disk serves as the baseline for every comparison below and
            // as the object that is written back.
            var conf = new DbUsersCfg();
            conf.loadFromCfg();
            var newDbms = (DbmsType) view.getDatabaseChooserItem();
            var oldDbms = conf.getDbmsType();

            boolean dbmsChanged = newDbms != oldDbms;
            boolean hostChanged = !externalMysqlConfiguration.host().equals(conf.getValue("mysql.host"));
            boolean portChanged = !externalMysqlConfiguration.port().equals(conf.getValue("mysql.port"));
            boolean loginChanged = !externalMysqlConfiguration.login().equals(conf.getValue("mysql.login"));
            boolean passChanged = !externalMysqlConfiguration.password().equals(conf.getPass(DbmsType.EXTERNAL_MYSQL));

            // One flag for all non-password PostgreSQL fields. If any single one differs, all
            // fourteen keys are rewritten together in the isPostgresChanged branch below.
            boolean isPostgresChanged =
                 !externalPostgresConfiguration.host().equals(conf.getValue("postgres.host"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.port().equals(conf.getValue("postgres.port"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.database().equals(conf.getValue("postgres.database"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.login().equals(conf.getValue("postgres.login"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.scheme().equals(conf.getValue("postgres.schema"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.authServiceDatabase().equals(conf.getValue("auth-service.database"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.authServiceScheme().equals(conf.getValue("auth-service.schema"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.eventsServiceDatabase().equals(conf.getValue("events-service.database"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.eventsServiceScheme().equals(conf.getValue("events-service.schema"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.notificationServiceDatabase().equals(conf.getValue("notification-service.database"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.notificationServiceScheme().equals(conf.getValue("notification-service.schema"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.visitRequestServiceDatabase().equals(conf.getValue("visit-request-service.database"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.visitRequestServiceScheme().equals(conf.getValue("visit-request-service.schema"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.syncServiceDatabase().equals(conf.getValue("sync-service.database"));
            isPostgresChanged =
                isPostgresChanged || !externalPostgresConfiguration.syncServiceScheme().equals(conf.getValue("sync-service.schema"));

            // The password is tracked on its own because it is written through setPass rather than
            // setValue.
            boolean isPostgresPasswordChanged =
                !externalPostgresConfiguration.password().equals(conf.getPass(DbmsType.EXTERNAL_POSTGRES));

            // These changes require rewriting the configuration and reinitialising
            // SqlConnectionFactory. The root password, local-service flag and service name are
            // handled later and do not trigger that.
            boolean generalChanged =
                dbmsChanged || hostChanged || portChanged || loginChanged || passChanged || isPostgresChanged
                    || isPostgresPasswordChanged;

            boolean intRootChanged = !internalMysqlPassword.equals(conf.getPass(DbmsType.INTERNAL_MYSQL));
            boolean lsChanged = externalMysqlConfiguration.localService() != conf.isLocalService(DbmsType.EXTERNAL_MYSQL);
            boolean snChanged = !externalMysqlConfiguration.localServiceName().equals(conf.getServiceName(DbmsType.EXTERNAL_MYSQL));
            boolean smthChanged = intRootChanged || generalChanged || lsChanged || snChanged;

            // With nothing changed, no backup is made and the other server is not touched; the
            // dialog just closes on the event thread.
            if (!smthChanged) {
                SwingUtilities.invokeLater(this::handleCloseClick);

                return;
            }

            // The backup is taken before the stop prompt, so declining to stop leaves a backup but
            // no new settings.
            DbUsersCfg.backupConfigurationFile();

            if (!ensureServerStopped()) {
                return;
            }

            if (generalChanged) {
                // Anything other than the two external types is stored as "internal".
                if (dbmsChanged) {
                    String type = "internal";
                    if (newDbms == DbmsType.EXTERNAL_MYSQL) {
                        type = "mysql";
                    } else if (newDbms == DbmsType.EXTERNAL_POSTGRES) {
                        type = "postgres";
                    }
                    conf.setValue("dbServerType", type);
                }

                if (hostChanged) {
                    conf.setValue("mysql.host", externalMysqlConfiguration.host());
                }
                if (portChanged) {
                    conf.setValue("mysql.port", externalMysqlConfiguration.port());
                }
                if (loginChanged) {
                    conf.setValue("mysql.login", externalMysqlConfiguration.login());
                }
                if (passChanged) {
                    conf.setPass("mysql.pass", externalMysqlConfiguration.password());
                }
                if (isPostgresChanged) {
                    conf.setValue("postgres.host", externalPostgresConfiguration.host());
                    conf.setValue("postgres.port", externalPostgresConfiguration.port());
                    conf.setValue("postgres.database", externalPostgresConfiguration.database());
                    conf.setValue("postgres.login", externalPostgresConfiguration.login());
                    conf.setValue("postgres.schema", externalPostgresConfiguration.scheme());
                    conf.setValue("auth-service.database", externalPostgresConfiguration.authServiceDatabase());
                    conf.setValue("auth-service.schema", externalPostgresConfiguration.authServiceScheme());
                    conf.setValue("events-service.database", externalPostgresConfiguration.eventsServiceDatabase());
                    conf.setValue("events-service.schema", externalPostgresConfiguration.eventsServiceScheme());
                    conf.setValue("notification-service.database", externalPostgresConfiguration.notificationServiceDatabase());
                    conf.setValue("notification-service.schema", externalPostgresConfiguration.notificationServiceScheme());
                    conf.setValue("visit-request-service.database", externalPostgresConfiguration.visitRequestServiceDatabase());
                    conf.setValue("visit-request-service.schema", externalPostgresConfiguration.visitRequestServiceScheme());
                    conf.setValue("sync-service.database", externalPostgresConfiguration.syncServiceDatabase());
                    conf.setValue("sync-service.schema", externalPostgresConfiguration.syncServiceScheme());
                }
                if (isPostgresPasswordChanged) {
                    conf.setPass("postgres.pass", externalPostgresConfiguration.password());
                }
                // Internal MySQL always overwrites the mysql connection keys with fixed values.
                // Any external MySQL host, port or login written just above is replaced.
                if (newDbms == DbmsType.INTERNAL_MYSQL) {
                    conf.setValue("mysql.host", "127.0.0.1");
                    conf.setValue("mysql.port", String.valueOf(3305));
                    conf.setValue("mysql.login", "root");
                }

                // The factory is reinitialised with the saved object so that connections made
                // later in this handler use the new settings.
                conf.dropDbPlainPassword();
                conf.saveToCfg();
                SqlConnectionFactory.init(conf);
            }
            // Everything below runs only on Windows. On other systems the dialog closes here,
            // after the general keys.
            if (Common.getOsType() != OsType.WINDOWS) {
                SwingUtilities.invokeLater(this::handleCloseClick);
                return;
            }
            // The root password is applied to the server only when internal MySQL was, and stays,
            // the selected server. In any other case the user gets an info message and this branch
            // does not write the new password.
            if (intRootChanged) {
                // internal DB
                if (oldDbms == DbmsType.INTERNAL_MYSQL && !dbmsChanged) {
                    // The internal DB must be running to connect. The user confirms, a start
                    // dialog runs, and the state is checked again.
                    if (ServiceMonitor.get().getDbState().getState() != State.SERVICE_RUNNING) {
                        if (!Common.askConfirm(view, getStr("DbPassDialog.DbShouldBeRunning"))) {
                            return;
                        }
                        StartDbDialog.execute(view);
                        if (ServiceMonitor.get().getDbState().getState() != State.SERVICE_RUNNING) {
                            view.showError(getStr("AdminUI.db.EditDialog.DbStartError"));
                            return;
                        }
                    }
                    // Checked again because the DB may have just been started by the dialog above.
                    if (!ensureServerStopped()) {
                        return;
                    }
                    // stopped and set root password to DB
                    SqlConnection dbConnection = null;
                    try {
                        // Writes the current internal.pass back through setPass and saves before
                        // changing the server, then stores the new password only after
                        // initMysqlRoot succeeds. If initMysqlRoot throws, the file keeps the old
                        // password, which matches the server.
                        dbConnection = SqlConnectionFactory.createSqlConnection();
                        conf.setPass("internal.pass", conf.getValue("internal.pass"));
                        conf.saveToCfg();
                        dbConnection.initMysqlRoot(internalMysqlPassword);
                        conf.setPass("internal.pass", internalMysqlPassword);
                        conf.saveToCfg();
                        SqlConnectionFactory.init(conf);
                    } catch (Exception e) {
                        // Ends the handler with the dialog still open. The general keys saved
                        // earlier stay saved.
                        Common.logException(e);
                        view.showError(getStr("AdminUI.db.EditDialog.Test.n")
                                + "[" + e.getMessage() + "]."
                        );
                        return;
                    } finally {
                        if (dbConnection != null) {
                            dbConnection.close();
                        }
                    }
                } else {
                    view.showInfo(getStr("AdminUI.db.EditDialog.RootNeedInternal"));
                }
            }
            if (generalChanged) {
                // The cached DB service state refers to the previous connection settings, so it is
                // cleared.
                ServiceMonitor.get().clearDbState();
            }
            // The old name counts only if the old server was a local service; otherwise it is
            // null. The new name defaults to the internal MySQL service name, and for external
            // MySQL it is the local service name or null. Example: moving from external MySQL
            // without a local service (null) to internal gives a non-null name, so the two differ
            // and the block below runs.
            var oldServiceName = conf.isLocalService(oldDbms) ? conf.getServiceName(oldDbms) : null;
            var newServiceName = ServiceCommon.getMysqlServiceName();

            if (newDbms == DbmsType.EXTERNAL_MYSQL) {
                newServiceName = externalMysqlConfiguration.localService() ? externalMysqlConfiguration.localServiceName() : null;
            }

            if (!Objects.equals(oldServiceName, newServiceName)) {
                // When the agent is not local, the other server is stopped and its service
                // registration deleted. Any failure from the deletion is ignored, and the DB
                // service name is still updated.
                if (!ServiceCommon.get().isLocalAgent()) {
                    if (!ensureServerStopped()) {
                        return;
                    }
                    try {
                        ScmConnection.get().deleteService(ServiceCommon.getSphinxdServiceName());
                    } catch (Exception ignored) {
                    }
                }
                ServiceCommon.get().setDbServiceName(newServiceName);
            }
            if (lsChanged) {
                // Stored as "1" or "0".
                conf.setValue("mysql.localService", externalMysqlConfiguration.localService() ? "1" : "0");
            }
            if (snChanged) {
                conf.setValue("mysql.serviceName", externalMysqlConfiguration.localServiceName());
            }
            // For internal MySQL, mysql.pass is given the same value as internal.pass.
            if (newDbms == DbmsType.INTERNAL_MYSQL) {
                conf.setValue("mysql.pass", conf.getValue("internal.pass"));
            }
            // This save covers the keys set after the earlier saveToCfg calls.
            conf.saveToCfg();
            SwingUtilities.invokeLater(this::handleCloseClick);
        });
    }

    /**
     * Returns true at once when the other server is not registered or already stopped. Otherwise
     * it asks the user, runs the stop dialog and checks again. It returns false if the user
     * declines or the server still is not stopped. It is called again before each step that needs
     * the server down.
     */
    private boolean ensureServerStopped() {
        if (ServiceMonitor.get().getSphinxdState().getState() != State.NOT_REGISTERED
                && ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
            if (!Common.askConfirm(view, getStr("DbPassDialog.SdShouldBeStopped"))) {
                return false;
            }
            StopSphinxdDialog.execute(view);
            if (ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
                view.showError(getStr("AdminUI.db.EditDialog.SphinxdStopError"));
                return false;
            }
        }
        return true;
    }

    /**
     * Reached from Cancel, window close, or after OK finishes or finds no change.
     */
    private void handleCloseClick() {
        ThreadAssertions.requireAWTThread();

        view.dispose();
    }

    /**
     * No thread assertion here, unlike the setters, because the OK and Test tasks call this from
     * an I/O thread.
     */
    private ExternalMysqlConfiguration getExternalMysqlConfiguration() {
        return view.getExternalMysqlConfiguration();
    }

    private void setExternalMysqlConfiguration(ExternalMysqlConfiguration configuration) {
        ThreadAssertions.requireAWTThread();

        view.setExternalMysqlConfiguration(configuration);
    }

    /**
     * Also called from I/O threads by the OK and Test tasks, so it has no thread assertion.
     */
    private ExternalPostgresConfiguration getExternalPostgresConfiguration() {
        return view.getExternalPostgresConfiguration();
    }

    private void setExternalPostgresConfiguration(ExternalPostgresConfiguration configuration) {
        ThreadAssertions.requireAWTThread();

        view.setExternalPostgresConfiguration(configuration);
    }

    /**
     * Internal MySQL is offered only on Windows.
     */
    private boolean isInternalMysqlEnabled() {
        return Common.getOsType() == OsType.WINDOWS;
    }

    /**
     * External MySQL is offered on any OS other than Windows, and on Windows only for the
     * "enterprise" type.
     */
    private boolean isExternalMysqlEnabled() {
        return Common.getOsType() != OsType.WINDOWS || Common.getSwType().equals("enterprise");
    }

    /**
     * PostgreSQL is offered only when the vendor property is exactly "1"; a missing property
     * counts as "0".
     */
    private boolean isExternalPostgresEnabled() {
        return Common.getVendorProperty("postgresEnabled", "0").equals("1");
    }

    /**
     * Only the general fields are validated, because the temporary configuration carries just the
     * connection keys. The DbUsersCfg is never loaded from or saved to disk here.
     */
    private void testExternalPostgresConfiguration() {
        ExternalPostgresConfiguration configuration = getExternalPostgresConfiguration();

        ValidationResult validationResult = validateExternalPostgresGeneralConfiguration(configuration);
        if (!validationResult.isValid()) {
            view.showInfo(validationResult.toString());

            return;
        }

        var dbUsersCfg = new DbUsersCfg();
        dbUsersCfg.setValue("dbServerType", "postgres");
        dbUsersCfg.setValue("postgres.host", configuration.host());
        dbUsersCfg.setValue("postgres.port", configuration.port());
        dbUsersCfg.setValue("postgres.database", configuration.database());
        dbUsersCfg.setValue("postgres.login", configuration.login());
        String password = configuration.password();
        String passKeyString = "postgres.pass";
        testConfiguration(dbUsersCfg, password, passKeyString);
    }

    /**
     * Builds a throwaway DbUsersCfg holding only the MySQL connection keys, and validates first so
     * that no connection is tried with an empty host or a bad port.
     */
    private void testExternalMysqlConfiguration() {
        ExternalMysqlConfiguration configuration = getExternalMysqlConfiguration();

        ValidationResult validationResult = validateExternalMysqlConfiguration(configuration);
        if (!validationResult.isValid()) {
            view.showInfo(validationResult.toString());

            return;
        }

        var dbUsersCfg = new DbUsersCfg();
        dbUsersCfg.setValue("dbServerType", "mysql");
        dbUsersCfg.setValue("mysql.host", configuration.host());
        dbUsersCfg.setValue("mysql.port", configuration.port());
        dbUsersCfg.setValue("mysql.login", configuration.login());
        String password = configuration.password();
        String passKeyString = "mysql.pass";
        testConfiguration(dbUsersCfg, password, passKeyString);
    }

    /**
     * Connects with the given settings and runs SELECT 1. It shows the success text only if no
     * exception happened, and the connection is closed in every case.
     */
    private void testConfiguration(DbUsersCfg dbUsersCfg, String password, String passKeyString) {
        SqlConnection connection = null;
        try {
            // Check if it seems like an AES-encrypted password in hex format
            boolean isPlainPassword = true;
            // Example: a 64-character uppercase hex string qualifies, while a 48-character one (48
            // % 32 = 16) or any lowercase hex does not. A qualifying value is first decrypted and
            // tried. If that attempt throws SQLException, the raw value is tried as the password.
            if ((password.length() >= 64) && (password.length() % 32 == 0) && password.matches("[0-9A-F]+")) {
                try {
                    dbUsersCfg.setValue(passKeyString, PassTools.decryptPasswordWithAES(password));
                    connection = SqlConnection.createConnection(dbUsersCfg, "TC-DB-MAIN", false);
                    isPlainPassword = false;
                } catch (SQLException sqle) {
                    Common.log("Cannot connect to the database using a decoded password. Trying to connect with a plain password.");
                }
            }
            if (isPlainPassword) {
                dbUsersCfg.setValue(passKeyString, password);
                connection = SqlConnection.createConnection(dbUsersCfg, "TC-DB-MAIN", false);
            }

            // Check connection establish
            try (final ResultSet xSqlRes = connection.query("SELECT 1")) { xSqlRes.next(); }
        } catch (SQLException e) {
            // SQL errors are turned into readable text by getHumanMessage; other exceptions are
            // logged and shown with their message.
            view.showError(getHumanMessage(e, dbUsersCfg));
            return;
        } catch (Exception e) {
            Common.logException(e);

            view.showError(getStr("AdminUI.db.EditDialog.Test.n")
                    + "[" + e.getMessage() + "]."
            );
            return;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        view.showInfo(getStr("AdminUI.db.EditDialog.Test.00000"));
    }

    /**
     * Maps chosen SQL states to a localized key built from the state, for example "28000" becomes
     * "AdminUI.db.EditDialog.Test.28000". For "mssql", S1000 always maps, and 08003 or HY000 map
     * only when mssql.port is 0. Any other state, including null, gets generic text with state,
     * error code and message.
     */
    private static String getHumanMessage(SQLException exception, DbUsersCfg databaseConfiguration) {
        String state = exception.getSQLState();
        String msg;
        if ("08S01".equals(state)            // Communications link failure
                || "08S03".equals(state)
                || "28000".equals(state)    // Access denied for user
                || "42S02".equals(state)    // Table not found
                || "42S22".equals(state)    // Column not found
                || "42000".equals(state)
                || (databaseConfiguration.getValue("dbServerType").equals("mssql")
                && (("S1000".equals(state))
                || (databaseConfiguration.getValueInt("mssql.port") == 0 && ("08003".equals(state)
                || ("HY000".equals(state))))))
        ) {
            msg = getStr("AdminUI.db.EditDialog.Test." + state);
        } else {
            msg = getStr("AdminUI.db.EditDialog.Test.n")
                    + "[" + exception.getSQLState() + "], "
                    + "[" + exception.getErrorCode() + "], "
                    + "[" + exception.getMessage() + "].";
        }
        return msg;
    }

    /**
     * Shows only whether a password is set; an empty string counts as unset.
     */
    private String getInternalMysqlPasswordStatus(String password) {
        return getStr(!password.isEmpty() ? "DbPassStatus.Set" : "DbPassStatus.Empty");
    }

    /**
     * The host must only be non-empty, while PostgreSQL uses checkHostName. A service name is
     * required only when the local-service option is checked. Each message is prefixed with the
     * type's text and ": ".
     */
    private ValidationResult validateExternalMysqlConfiguration(ExternalMysqlConfiguration configuration) {
        var result = new ValidationResult();

        String prefix = DbmsType.EXTERNAL_MYSQL + ": ";

        if (configuration.host().isEmpty()) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Host.Invalid"));
        }
        if (!ValidationTools.checkPort(configuration.port())) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Port.Invalid"));
        }
        if (configuration.localService() && configuration.localServiceName().isEmpty()) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.ServiceName.Invalid"));
        }

        return result;
    }

    /**
     * The lookahead in the regex requires at least one non-whitespace character, so "" or "   "
     * fail and " db" passes. The password may be empty but not longer than 1024 characters.
     */
    private ValidationResult validateExternalPostgresGeneralConfiguration(ExternalPostgresConfiguration configuration) {
        var result = new ValidationResult();

        String prefix = DbmsType.EXTERNAL_POSTGRES + ": ";

        if (!EthTools.checkHostName(configuration.host())) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Host.Invalid"));
        }
        if (!ValidationTools.checkPort(configuration.port())) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Port.Invalid"));
        }
        if (!ValidationTools.checkRegex(configuration.login(), "^(?=\\s*\\S).*$")) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Login.Invalid"));
        }
        if (!ValidationTools.checkRegex(configuration.database(), "^(?=\\s*\\S).*$")) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Database.Invalid"));
        }
        if (configuration.password().length() > 1024) {
            result.addError(prefix + getStr("AdminUI.db.EditDialog.Password.TooLong"));
        }

        return result;
    }

    /**
     * Checks every per-service database and schema. Each result's errors are added with the second
     * argument, which is the type prefix plus the service name in parentheses, for example
     * "(auth-service) ".
     */
    private ValidationResult validateExternalPostgresAdvancedConfiguration(ExternalPostgresConfiguration configuration) {
        String prefix = DbmsType.EXTERNAL_POSTGRES + ": ";

        var result = new ValidationResult();
        result.addErrors(ValidationTools.validatePostgresScheme(configuration.scheme()), prefix);
        result.addErrors(ValidationTools.validatePostgresDatabase(configuration.authServiceDatabase()), prefix + "(auth-service) ");
        result.addErrors(ValidationTools.validatePostgresScheme(configuration.authServiceScheme()), prefix + "(auth-service) ");
        result.addErrors(ValidationTools.validatePostgresDatabase(configuration.eventsServiceDatabase()), prefix + "(events-service) ");
        result.addErrors(ValidationTools.validatePostgresScheme(configuration.eventsServiceScheme()), prefix + "(events-service) ");
        result.addErrors(ValidationTools.validatePostgresDatabase(configuration.notificationServiceDatabase()), prefix + "(notification-service) ");
        result.addErrors(ValidationTools.validatePostgresScheme(configuration.notificationServiceScheme()), prefix + "(notification-service) ");
        result.addErrors(ValidationTools.validatePostgresDatabase(configuration.visitRequestServiceDatabase()), prefix + "(visit-request-service) ");
        result.addErrors(ValidationTools.validatePostgresScheme(configuration.visitRequestServiceScheme()), prefix + "(visit-request-service) ");
        result.addErrors(ValidationTools.validatePostgresDatabase(configuration.syncServiceDatabase()), prefix + "(sync-service) ");
        result.addErrors(ValidationTools.validatePostgresScheme(configuration.syncServiceScheme()), prefix + "(sync-service) ");

        return result;
    }

    /**
     * The dialog is created on the event thread, and the AtomicReference carries it out of the
     * lambda. initialize then runs on the calling thread and sends view work back to the event
     * thread itself.
     */
    public static void execute(JFrame owner) {
        AtomicReference<DatabaseConfigurationDialog> viewRef = new AtomicReference<>();
        Common.invokeAndWait(() -> {
            viewRef.set(new DatabaseConfigurationDialog(owner));
        });

        var view = viewRef.get();
        var presenter = new DatabaseConfigurationPresenter(view);
        presenter.initialize();
    }
}
