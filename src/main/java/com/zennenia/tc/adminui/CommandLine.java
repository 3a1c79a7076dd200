/*
 * Implements the administrative command-line entry point that starts, stops, deregisters and
 * reports on the local MySQL and sphinxd services, and imports a database dump. execute dispatches
 * on the first argument; most commands end by calling System.exit with a SystemExitCode, so the
 * exit status is the main result. Starting and stopping both send a request and then poll
 * ServiceMonitor every 200 ms until a terminal state or a timeout. Service registration, MySQL
 * control and firewall changes run only on Windows. Database start compares the monitor's reported
 * format version against the expected value 392 to decide whether to create, update or refuse.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.cli.tools.CommandLineProgressBar;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.adminui.dbservice.MysqlExeHelper;
import com.zennenia.tc.adminui.dbservice.ResetDbTask;
import com.zennenia.tc.adminui.dbservice.UpdateDbTask;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.platform.win32.WindowsFirewall;
import com.zennenia.tc.tools.https.ConnectionStateS2;

import java.io.PrintStream;
import java.util.Objects;

import javax.swing.JDialog;

public class CommandLine {


    /**
     * First-argument keyword that selects the dump import branch in execute; it is public so other
     * code can build the same command line.
     */
    public static final String IMPORT_COMMAND = "importDbToUpdate";

    /**
     * Selects which service the start, stop and state helpers act on; each helper branches on
     * these two values.
     */
    public static enum ServiceType {
        MYSQL,SPHINXD
    }

    //----------------------------------  command start handling

    public void execute(String [] argv) throws Exception{
        // Branches are tested in order and only the first match runs; an empty argv matches none
        // and ends in the help message.
        if ( argv.length >= 1 && "start".equals(argv[0])){
            executeStart();
        }
        else if ( argv.length >= 1 && "stop".equals(argv[0])){
            // Only "stop sphinxd" narrows the stop to one service; any other second word, or none,
            // stops both services.
            if ( argv.length >= 2 && argv[1].equals("sphinxd")){
                executeStop(ServiceType.SPHINXD);
            }
            else{
                executeStopSphinxdAndMySql();
            }
            // The stop command always exits with the default code here; failures inside the stop
            // helpers have already exited with their own codes.
            System.exit(SystemExitCode.DEFAULT.getExitCode());
        }
        else if ( argv.length >= 1 && "dereg".equals(argv[0]) && Common.getOsType() == OsType.WINDOWS){
            executeDereg();
        }
        else if ( argv.length >= 1 && "status".equals(argv[0])){
            executeStatus();
        }
        else if ( argv.length >= 1 && argv[0].equals(IMPORT_COMMAND)){
            // argv[1] is the dump file path and is required; with only the keyword the command
            // fails with an exception instead of an exit code.
            if ( argv.length < 2){
                throw new Exception("DB path is absent");
            }
            // a third argument "no" means the import is not a clean install
            boolean cleanInstall = true;
            // The flag is read only when exactly three arguments are given, so a fourth argument
            // leaves cleanInstall true even if argv[2] is "no".
            if ( argv.length == 3){
                if ( argv[2].equals("no")){
                    cleanInstall = false;
                }
            }
            System.out.println("The database import process begins. At the end of the operation, the MySQL service will be stopped.");
            if (Common.getOsType() == OsType.WINDOWS) {
                WindowsFirewall.allowMysqld();
            }
            // MySQL must be running before the mysql client can source the dump; the non-admin
            // start mode reports failures by exiting with a service-specific code.
            if ( Common.getOsType() == OsType.WINDOWS){
                startServiceImpl(ServiceType.MYSQL, false); // start MySQL service
            }
            String sFileName = argv[1];
            // Backslashes become forward slashes inside the source command, so a path like
            // C:\dumps\db.sql is passed as C:/dumps/db.sql.
            sFileName = sFileName.replace('\\', '/');
            ProcessBuilder pb;
            // A clean install adds an explicit password argument to the client call; the upgrade
            // import runs the client without it.
            if ( cleanInstall){
                pb = MysqlExeHelper.createProcessBuilder("mysql.exe", "-e", "\"source "+sFileName+"\"", "--password=\"\"");
            }
            else{
                pb = MysqlExeHelper.createProcessBuilder("mysql.exe", "-e", "\"source "+sFileName+"\"");
            }
            Process process = pb.start();
            // The dialog is given the started client process; the connection setup below follows
            // once this call returns.
            PleaseWaitDialog.execute(new JDialog(), process);
            SqlConnection dbConnection = null;
            try{
                // try to connect to DB
                DbUsersCfg dbUsersCfg = new DbUsersCfg();
                dbUsersCfg.loadFromCfg();
                // The previously configured internal password is kept before the entry is
                // overwritten, then handed to initMysqlRoot once the factory is rebuilt with the
                // replaced value.
                String oldPass = dbUsersCfg.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL);
                dbUsersCfg.setPass("internal.pass", "");
                SqlConnectionFactory.init(dbUsersCfg);
                dbConnection = SqlConnectionFactory.createSqlConnection();

                dbConnection.initMysqlRoot(oldPass);
            }
            finally{
                // The connection is closed in finally, so it is released even when initMysqlRoot
                // throws.
                if ( dbConnection != null){
                    dbConnection.close();
                }
            }
            // Stopping MySQL here matches the message printed at the start of the import; this
            // stop exits the process itself if the service cannot be stopped.
            executeStop(ServiceType.MYSQL);
        }
        else{
            executeHelp();
        }
    }

    /**
     * Brings the database to the expected format before anything else uses it: starts MySQL, then
     * creates, updates or rejects the database depending on its reported version. isAdminCLI is
     * passed on to the start helper so failures throw instead of exiting.
     */
    public static void executeStartDB(boolean isAdminCLI) {
        if (Common.getOsType() == OsType.WINDOWS) {
            boolean registerFirewallRule = true;

            try {
                ServerSecurityConfiguration securityConfiguration = new ServerSecurityConfiguration();
                securityConfiguration.loadConfiguration();
                // The firewall rule is skipped when the database proxy is enabled; if loading the
                // configuration fails, the flag stays true and the rule is still added.
                registerFirewallRule = !securityConfiguration.isDatabaseProxyEnabled();
            } catch (Exception ex) {
                Common.logException(ex);
            }

            if (registerFirewallRule) {
                WindowsFirewall.allowMysqld();
            }
        } // os windows
        @SuppressWarnings("unused")
        ServiceMonitor admonitor = ServiceMonitor.get();
        if ( Common.getOsType() == OsType.WINDOWS){
            startServiceImpl(ServiceType.MYSQL, isAdminCLI); // start MySQL service
        }
        // A version of zero or less means the database could not be read, which leads to the
        // create branch below.
        int dbVer = ServiceMonitor.get().getDbVer();
        int expDbVer = 392;

        // If the DB is not available, try to create it
        if ( dbVer <= 0){
            System.out.println("Database is not available, going to create it...");
            boolean result = false;
            try(ResetDbTask resetDbTask = new ResetDbTask()){
                result = resetDbTask.execute().get();
            }
            catch(Exception ex){
                String errMsg = "Failed to create the database";
                System.err.println(errMsg);
                ex.printStackTrace();
                Common.logException(errMsg, ex);
            }
            // The automatic password step runs even when the reset failed; a failure in either
            // step leads to the same exit code below.
            SetMysqlAutoPassword setMysqlAutoPassword = new SetMysqlAutoPassword();
            boolean changePasswordResult = setMysqlAutoPassword.run(null);
            if (!changePasswordResult)
            {
                System.out.println("Unable to set autogenerated database password");
                result = false;
            }
            if ( !result){
                System.exit(SystemExitCode.FAILED_TO_CREATE_DB.getExitCode());
            }
            System.out.println("Database has been created.");
        }
        // If the version of existing DB is too old, we are going out
        else if (!ServiceMonitor.get().isCompatibilityVersionSupported()) {
            System.err.println("Upgrade blocked: database format version " +  dbVer + " cannot be upgraded to " + expDbVer + ". Please contact technical support.");
            System.exit(SystemExitCode.CURRENT_DB_VERSION_UPDATE_IS_NOT_SUPPORTED.getExitCode());
        }
       // If the DB is of older version, we need to update it
        else if ( dbVer < expDbVer){
            System.out.println("Database version is " + dbVer +" while expected version is " + expDbVer + ", going to update it...");
            boolean result = false;
            UpdateDbTask updateDbTask = new UpdateDbTask() {
                // Highest percentage already printed; starting at -1 lets a first report of 0
                // print.
                private int lastProgress = -1;

                @Override
                public void onLog(String msg, boolean isAlarming) {
                    PrintStream stream = isAlarming ? System.err : System.out;
                    stream.println(msg);
                }

                @Override
                public void onProgress(double progress) {
                    // Progress is printed only on multiples of 5 above the last printed value: 3.7
                    // prints nothing, 5.2 prints 5, 5.9 is skipped, and a jump from 9 to 11 skips
                    // 10 entirely.
                    int floor = (int) Math.floor(progress);
                    if ((floor > lastProgress) && ((floor % 5) == 0)) {
                        System.out.printf("Updating: %d %%\n", floor);
                        lastProgress = floor;
                    }
                }
            };
            try {
                // get() waits for the task's boolean result; any exception leaves result false,
                // which leads to the exit below.
                result = updateDbTask.execute().get();
            }
            catch(Exception ex){
                String errMsg = "Failed to update database version";
                System.err.println(errMsg);
                ex.printStackTrace();
                Common.logException(errMsg, ex);
            }
            finally {
                // The task is closed whatever the outcome, and a failure while closing is
                // swallowed so it cannot replace the update result.
                try {
                    updateDbTask.close();
                }
                catch (Exception ex) {
                    // just ignore
                }
            }
            if ( !result){
                System.err.println("Failed to update the database");
                System.exit(SystemExitCode.FAILED_TO_UPDATE_DB.getExitCode());
            }
            System.out.println("Database has been updated.");
        }
        // If the DB is of newer version, the software needs to be updated
        else if ( dbVer > expDbVer){
            System.err.println("Database version is " + dbVer +" while expected version is " + expDbVer + ", you should update the software");
            System.exit(SystemExitCode.CURRENT_DB_VERSION_IS_HIGHER_THAN_EXPECTED.getExitCode());
        }
    }

    /**
     * Starts the database first because the version check may exit before sphinxd is started; a
     * successful run exits with the default code.
     */
    private void executeStart() {
        executeStartDB(false);
        startServiceImpl(ServiceType.SPHINXD, false);
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }

    /**
     * Reads the current state of the chosen service from the monitor; a null service matches
     * neither branch and yields null.
     */
    private static ServiceState getServiceState(CommandLine.ServiceType service) {
        if ( service == ServiceType.MYSQL){
            return ServiceMonitor.get().getDbState();
        }
        else if ( service == ServiceType.SPHINXD){
            return ServiceMonitor.get().getSphinxdState();
        }
        else return null;
    }

    /**
     * Requests a service start and polls its state until running, failed or timed out. With
     * isAdminCLI true, failures throw IllegalStateException after printing on the progress bar;
     * otherwise they print to stderr and exit with a code specific to the service and failure.
     */
    public static void startServiceImpl(CommandLine.ServiceType service, boolean isAdminCLI){
        // The timeout is in nanoseconds: 1,000,000 × 1,000 × 15 = 15,000,000,000 ns, which is 15
        // seconds, for MySQL.
        long timeout = 1000000L*1000L*15L; // 15 sec
        long timestart = System.nanoTime();

        // The bar exists only in admin CLI mode, and every later use of it is guarded by the same
        // flag.
        CommandLineProgressBar bar = null;
        if (isAdminCLI){
            bar = new CommandLineProgressBar();
        }
        //-- create the service
        if (service == ServiceType.MYSQL){
            try{
                // Creation and start errors are ignored; the polling loop below decides success
                // from the state the monitor reports.
                ScmConnection.get().createService(ServiceCommon.getMysqlServiceName(), ServiceCommon.getMysqlBinName(), null);
            }
            catch(Exception ex){
                // just ignore
            }
            try{
                ScmConnection.get().startService(ServiceCommon.getMysqlServiceName(), null);
            }
            catch(Exception ex){
                // just ignore
            }
            ServiceMonitor.get().clearDbState();
        }
        else if (service == ServiceType.SPHINXD){
            // sphinxd gets a longer limit, 130 seconds, instead of the 15 seconds set above.
            timeout = 1000000L * 1000L * 130L; // 130 sec
            try{
                ServiceCommon.get().startSphinxd();
            }
            catch(Exception ex){
                // just ignore
            }
            ServiceMonitor.get().clearSphinxdState();
        }
        //-----------------------------------
        long time0 = System.nanoTime();
        ServiceState state = new ServiceState();
        try{
            // The timeout counts from the start of polling, while the progress percentage is
            // measured from method entry: 7.5 s elapsed against 15 s gives 50.
            while( (System.nanoTime() - time0) < timeout){
                if (isAdminCLI){
                    long timeElap = (System.nanoTime() - timestart);
                    bar.displayInfo("Starting " + service.name());
                    bar.setProgressValue((int)(100.0*timeElap / timeout) );
                }
                state = getServiceState(service);
                // UNKNOWN and START_PENDING keep the loop waiting; every other state ends it by
                // return, throw or exit.
                if ( state.getState() == ServiceState.State.UNKNOWN ){
                    // do nothing
                }
                else if ( state.getState() == ServiceState.State.NOT_REGISTERED  ){
                    if (isAdminCLI) {
                        throw new IllegalStateException("Failed to register " + service.name() +" service");
                    }

                    System.err.println("Failed to register " + service.name() +" service");
                    System.exit(
                            service == ServiceType.MYSQL ?
                                    SystemExitCode.FAILED_TO_REGISTER_MYSQL_SERVICE.getExitCode() :
                                    SystemExitCode.FAILED_TO_REGISTER_SPHINXD_SERVICE.getExitCode());
                }
                else if ( state.getState() == ServiceState.State.SERVICE_STOPPED  ){
                    if (isAdminCLI) {
                        throw new IllegalStateException("Failed to start " + service.name() +" service");
                    }
                    System.err.println("Failed to start " + service.name() +" service");
                    System.exit(
                            service == ServiceType.MYSQL ?
                                    SystemExitCode.FAILED_TO_START_MYSQL_SERVICE.getExitCode() :
                                    SystemExitCode.FAILED_TO_START_SPHINXD_SERVICE.getExitCode());
                }
                else if ( state.getState() == ServiceState.State.SERVICE_START_PENDING  ){
                    // do nothing
                }
                else if ( state.getState() == ServiceState.State.SERVICE_ERROR  ){
                    // the service is running but in error state
                    if (isAdminCLI) {
                        throw new IllegalStateException(service.name() + " service started with errors.");
                    }
                    System.err.println(service.name() + " service started with errors." );
                    // A service running with errors is reported but treated as started, so the
                    // caller continues.
                    return;
                }
                else if ( state.getState() == ServiceState.State.SERVICE_RUNNING ){
                    if (isAdminCLI) {
                        bar.setProgressValue(100);
                    }
                    return;
                }
                else{
                    if (isAdminCLI) {
                        throw new IllegalStateException("Failed to start " + service.name() + " service. Unexpected service status: " + state.getState().name());
                    }
                    System.err.println("Failed to start " + service.name() +" service. Unexpected service status: " + state.getState().name());
                    System.exit(
                            service == ServiceType.MYSQL ?
                                    SystemExitCode.FAILED_TO_START_MYSQL_SERVICE_WITH_UNEXPECTED_STATUS.getExitCode() :
                                    SystemExitCode.FAILED_TO_START_SPHINXD_SERVICE_WITH_UNEXPECTED_STATUS.getExitCode());
                }
                //-- -- just wait
                Common.sleep(200);
            }
            // Reached only after the timeout; state holds the last polled value, which the message
            // reports.
            if (isAdminCLI){
                throw new IllegalStateException("Failed to start " + service.name() + " service. Timed out. Service state is still " +state.getState().name());
            }

            System.err.println("Failed to start " + service.name() +" service. Timed out. Service state is still " +state.getState().name());
            System.exit(
                    service == ServiceType.MYSQL ?
                            SystemExitCode.FAILED_TO_START_MYSQL_SERVICE_WITH_TIMEOUT.getExitCode() :
                            SystemExitCode.FAILED_TO_START_SPHINXD_SERVICE_WITH_TIMEOUT.getExitCode());
        }
        catch(IllegalStateException ex) {
            // The message is shown on the progress bar and the same exception is rethrown to the
            // caller.
            if (isAdminCLI) {
                bar.printError(ex.getMessage());
            }
            throw ex;
        }
    }

    //----------------------------------  command stop handling

    private void executeStopSphinxdAndMySql(){
        executeStop(ServiceType.SPHINXD);
        executeStop(ServiceType.MYSQL);
    }

    /**
     * A null type fails immediately with NullPointerException.
     */
    public static void executeStop(CommandLine.ServiceType serviceType){
        Objects.requireNonNull(serviceType);
        @SuppressWarnings("unused")
        ServiceMonitor serviceMonitor = ServiceMonitor.get();
        if ( serviceType == ServiceType.SPHINXD){
            stopServiceImpl(CommandLine.ServiceType.SPHINXD);
        }
        else if ( serviceType == ServiceType.MYSQL){
            // MySQL is stopped only on Windows, and its firewall rule is removed after the stop
            // completes.
            if ( Common.getOsType() == OsType.WINDOWS){
                stopServiceImpl(CommandLine.ServiceType.MYSQL);
                WindowsFirewall.disallowMysqld();
            }
        }
        else{
            throw new IllegalStateException("Unknown service type: " + serviceType);
        }
    }

    private static void stopServiceImpl(CommandLine.ServiceType service){
        // Uses exit-on-failure mode, so the process exits if the service cannot be confirmed
        // stopped.
        stopServiceImpl(service, true);
    }

    /**
     * Requests a service stop and polls until stopped or unregistered. The admin CLI mode comes
     * from the application type, not from a parameter. With exitOnResult false, a failure is
     * thrown, caught below, shown on the bar if there is one, and the method returns normally.
     */
    public static void stopServiceImpl(CommandLine.ServiceType service, boolean exitOnResult){
        boolean isAdminCLI = AppTypeHolder.getAppType().equals(AppTypeHolder.AppType.ADMIN_UI_CMD);
        CommandLineProgressBar bar = null;
        if (isAdminCLI) {
            bar = new CommandLineProgressBar();
        }
        long timestart = System.nanoTime();
        long timeout = 1000000L*1000L*15L; // 15 sec

        if (service == ServiceType.MYSQL){
            try{
                // A failed stop request is ignored; the loop below decides the result from the
                // reported state.
                ScmConnection.get().stopService(ServiceCommon.getMysqlServiceName());
            }
            catch(Exception ex){
                // just ignore
            }
            ServiceMonitor.get().clearDbState();
        }
        else if (service == ServiceType.SPHINXD){
            try{
                ServiceCommon.get().stopSphinxd();
            }
            catch(Exception ex){
                // just ignore
            }
            ServiceMonitor.get().clearSphinxdState();
        }
        //-----------------------------------
        long time0 = System.nanoTime();
        ServiceState state = new ServiceState();
        try {
            while( (System.nanoTime() - time0) < timeout){
                if (isAdminCLI){
                    long timeElap = (System.nanoTime() - timestart);
                    bar.displayInfo("Stopping " + service.name());
                    bar.setProgressValue((int)(100.0*timeElap / timeout) );
                }
                state = getServiceState(service);
                if ( state.getState() == ServiceState.State.UNKNOWN ){
                    // do nothing
                }
                else if ( state.getState() == ServiceState.State.NOT_REGISTERED  ){
                    if(isAdminCLI){
                        bar.setProgressValue(100);
                    }
                    return;
                }
                else if ( state.getState() == ServiceState.State.SERVICE_STOPPED  ){
                    if(isAdminCLI){
                        bar.setProgressValue(100);
                    }
                    return;
                }
                else if ( state.getState() == ServiceState.State.SERVICE_STOP_PENDING  ){
                    // do nothing
                }
                else{
                    if (!exitOnResult) {
                        throw new IllegalStateException("Failed to stop " + service.name() + " service. Unexpected service status: " + state.getState().name());
                    }
                    System.err.println("Failed to stop " + service.name() +" service. Unexpected service status: " + state.getState().name());
                    System.exit(
                            service == ServiceType.MYSQL ?
                                    SystemExitCode.FAILED_TO_START_MYSQL_SERVICE_WITH_UNEXPECTED_STATUS.getExitCode() :
                                    SystemExitCode.FAILED_TO_START_SPHINXD_SERVICE_WITH_UNEXPECTED_STATUS.getExitCode());
                }
                //-- -- just wait
                Common.sleep(200);
            }
            if (!exitOnResult) {
                throw new IllegalStateException("Failed to stop " + service.name() + " service. Timed out. Service state is still " +state.getState().name());
            }
            System.err.println("Failed to stop " + service.name() +" service. Timed out. Service state is still " +state.getState().name());
            System.exit(
                    service == ServiceType.MYSQL ?
                            SystemExitCode.FAILED_TO_STOP_MYSQL_SERVICE.getExitCode() :
                            SystemExitCode.FAILED_TO_STOP_SPHINXD_SERVICE.getExitCode());
        } catch (IllegalStateException ex){
            if (isAdminCLI) {
                bar.printError(ex.getMessage());
            }
        }
    }

    //----------------------------------  command dereg handling

    private void executeDereg(){
        // stop both services
        executeStopSphinxdAndMySql();
        // Both stops have already exited on failure, so only a stopped or unregistered state is
        // expected here.
        ServiceState sdState = ServiceMonitor.get().getSphinxdState();
        if ( sdState.getState() == ServiceState.State.SERVICE_STOPPED){
            try{
                // The service entry is deleted only when it is confirmed stopped; an unregistered
                // service needs no action.
                ScmConnection.get().deleteService(ServiceCommon.getSphinxdServiceName());
            } catch (Exception e) {
                System.err.println("Failed to dereg sphinxd service");
                e.printStackTrace();
                System.exit(SystemExitCode.FAILED_TO_DEREG_MYSQL_SERVICE.getExitCode());
            }
        }
        else if ( sdState.getState() != ServiceState.State.NOT_REGISTERED) {
            // A local agent can leave sphinxd in another state without failing the dereg.
            if (!ServiceCommon.get().isLocalAgent()) {
                // the local agent is an exception
                System.err.println("Failed to dereg sphinxd service. Unexpected service status: " + sdState.getState().name());
                System.exit(SystemExitCode.FAILED_TO_START_SPHINXD_SERVICE_WITH_UNEXPECTED_STATUS.getExitCode());
            }
        }
        ServiceState dbState = ServiceMonitor.get().getDbState();
        // MySQL is handled the same way as sphinxd, but without the local agent exception.
        if ( dbState.getState() == ServiceState.State.SERVICE_STOPPED){
            try{
                ScmConnection.get().deleteService(ServiceCommon.getMysqlServiceName());
            } catch (Exception e) {
                System.err.println("Failed to dereg DB service");
                e.printStackTrace();
                System.exit(SystemExitCode.FAILED_TO_DEREG_SPHINXD_SERVICE.getExitCode());
            }
        }
        else if ( dbState.getState() != ServiceState.State.NOT_REGISTERED) {
            System.err.println("Failed to dereg DB service. Unexpected service status: " + dbState.getState().name());
            System.exit(SystemExitCode.FAILED_TO_START_MYSQL_SERVICE_WITH_UNEXPECTED_STATUS.getExitCode());
        }
    }

    //----------------------------------  command status handling

    public static void executeStatusSphinxd(){
        ServiceState sdState = ServiceMonitor.get().getSphinxdState();
        System.out.println("Sphinxd service state: " +sdState.getState().name());
    }

    /**
     * Prints the name of the monitor's request state, without exiting.
     */
    public static void executeStatusRequest(){
        ConnectionStateS2 state = ServiceMonitor.get().getRequestState();
        System.out.println("Central Server request state: " +state.name());
    }

    /**
     * Prints the DB state, DB versions and sphinxd state, then exits with a code chosen from the
     * first failing check.
     */
    public static void executeStatus(){
        @SuppressWarnings("unused")
        ServiceMonitor monitor = ServiceMonitor.get();
        ServiceState dbState = ServiceMonitor.get().getDbState();
        System.out.println("DB service state: " +dbState.getState().name());
        int dbVer = ServiceMonitor.get().getDbVer();
        int expDbVer = 392;
        // A version of zero or less is shown as unavailable rather than as a number.
        System.out.println("DB format version: " +((dbVer>0) ? Integer.toString(dbVer) : "unavailable"));
        System.out.println("Expected DB format version: " +expDbVer);
        ServiceState sdState = ServiceMonitor.get().getSphinxdState();
        System.out.println("Sphinxd service state: " +sdState.getState().name());
        if ( sdState.getState() == ServiceState.State.SERVICE_STOPPED){
            // The exit code is shown only for a stopped service.
            System.out.println("Sphinxd service exit code: " +sdState.getExitCode());
        }
        int exitCode = SystemExitCode.DEFAULT.getExitCode();
        // Checks run in order and only the first failure sets the code: a running DB at version
        // 392 with sphinxd stopped gives SERVICE_IS_NOT_RUNNING.
        if ( dbState.getState() != ServiceState.State.SERVICE_RUNNING){
            exitCode = SystemExitCode.FAILED_TO_PARSE_INSTALLATION_PATH.getExitCode();
        }
        else if ( dbVer <= 0){
            exitCode = SystemExitCode.DB_IS_NOT_AVAILABLE.getExitCode();
        }
        else if (!ServiceMonitor.get().isCompatibilityVersionSupported()) {
            exitCode = SystemExitCode.CURRENT_DB_VERSION_UPDATE_IS_NOT_SUPPORTED.getExitCode();
        }
        else if ( dbVer < expDbVer){
            exitCode = SystemExitCode.CURRENT_DB_VERSION_IS_LOWER_THAN_EXPECTED.getExitCode();
        }
        else  if ( dbVer > expDbVer){
            exitCode = SystemExitCode.CURRENT_DB_VERSION_IS_HIGHER_THAN_EXPECTED.getExitCode();
        }
        else if ( sdState.getState() != ServiceState.State.SERVICE_RUNNING) {
            exitCode = SystemExitCode.SERVICE_IS_NOT_RUNNING.getExitCode();
        }
        // The chosen code is printed to stderr before exiting so it can be seen in the output.
        System.err.println("Exit code is going to be: " +exitCode);
        System.exit(exitCode);
    }

    //----------------------------------  command help handling

    private void executeHelp() {
        // Prints a fixed message and exits with the default code; no command syntax is listed.
        System.out.println("Embedded help is not yet available. Please consult the documentation.");
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }

}
