/*
 * Interactive console tool that switches a Creator installation into Multiple App Server (MAS)
 * mode and then edits its MAS configuration through a numbered menu. main first refuses to run
 * while the service is up. On a fresh install it asks which architecture to set up: additional
 * server, standalone Creator or IAM, or non-standalone. On a cold-started single-server install it
 * migrates file storage to a shared folder instead. The static console streams and the
 * yetToColdStart flag are shared by every helper, so helpers must be called only after main has
 * opened the streams. After each menu action the configuration is saved through MASUtil.saveJson,
 * and on a warm-started server it is also synced through MASUtil.sync.
 */
package com.zoho.servicelauncher.mas;

import com.zoho.servicelauncher.util.ConsoleInputValidator;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> Used to configure Multiple App Server Configuration </p>
 *
 */
public class MultipleAppServer extends ConsoleInputValidator {

    private static final Logger LOGGER = Logger.getLogger(MultipleAppServer.class.getName());
    /**
     * True until the service has completed its first start; computed once when the class loads and
     * recomputed only in configureAsAdditionalServer. It decides whether the menu offers a model
     * change or a reverse sync, whether DB details can be kept, and whether each menu action is
     * followed by a sync.
     */
    private static boolean yetToColdStart = !Util.isWarmStart();

    /**
     * Drives the whole session: the optional switch to MAS mode, then a menu loop that runs until
     * the Exit entry is chosen. Any exception is logged and reported with a generic message. The
     * finally block closes the shared streams, but it does not run on the System.exit paths.
     */
    public static void main(String[] args) throws Exception {
        // These streams are shared static fields that every prompt helper and println in this
        // class uses, so they must be assigned before any helper is called.
        fOut = new FileOutputStream(FileDescriptor.out);
        out = new PrintStream(new BufferedOutputStream(fOut), true);
        reader = new BufferedReader(new InputStreamReader(System.in));
        Util.initLog("multipleAppServerConfig");

        // Configuration files are rewritten below, so the tool stops with exit status 1 while the
        // service is running.
        if (Util.isServiceRunning(true)) {
            out.println("Service seems to be running! Please shutdown the Creator service and try invoking the script.");
            System.exit(1);
        }

        try {
            // Conversion is offered only when MAS is off. The confirmation prompt is not evaluated
            // when MAS is already on, so an existing MAS install goes straight to the menu.
            if (!MASUtil.isMAS() && getConfirmationFromConsole("Switch to Multiple App Server Mode? (Y/N)")) {
                // A never-started install has no data yet, so it can be set up fresh. A started
                // one has data and must go through the upgrade path that copies its files.
                if (yetToColdStart) {
                    // MAS mode is switched on before the sub-configuration because the helpers
                    // below check MASUtil.isMAS() and return early in single-server mode.
                    MASUtil.switchMultipleAppServer(true);

                    if (getConfirmationFromConsole("Is this an additional Creator Server(First installation already done & configured as Creator and started. This is an additional server)? (Y/N)")) {
                        configureAsAdditionalServer();
                    } else {
                        MultipleAppServer.configureMASArchType(true);

                        // The additional-server path syncs on its own, so only the
                        // fresh-architecture path saves the JSON here.
                        MASUtil.saveJson();
                    }

                } else {
                    if (getConfirmationFromConsole("Note : \n   You are trying to upgrade your existing Single App Server setup to Multiple App Server Mode.\n   Is this your old server? (Y/N)")) {
                        // The old storage directory is read before MAS mode is switched on, so the
                        // single-server location is captured as the copy source.
                        String oldStorageDir = MASUtil.getFileStorageDirectory();
                        MASUtil.switchMultipleAppServer(true);
                        copyZCFSAndConfigure(oldStorageDir);
                        // Passing isInitialConfiguration as true makes configureCreatorServer
                        // prompt for host, DB, cache and scheduler details. This is needed because
                        // the upgraded server had no MAS configuration before.
                        configureCreatorServer(false, true);

                        // The upgraded server's configuration is pushed to shared storage right
                        // away, before the menu appears.
                        MASUtil.sync(true, true);
                    } else {
                        out.println("Exiting...");
                        System.exit(0);
                    }
                }
            }

            // Default Creator menu text. The numbers shown here must line up with the keys of the
            // options map used below, because the typed index is looked up in that map.
            String msg = "   **********  Creator Configuration  ***********\n\n"
                    + "           1. View all Configurations\n"
                    + "           2. Update Creator URL\n"
                    + "           3. Update IAM URL\n"
                    + "           4. Update Static Server URL\n"
                    + "           5. Modify Installation Details\n"
                    + "           6. Scheduler configuration\n"
                    + "           7. Change Cache Type\n"
                    + "           8. Update DB Configuration\n"
                    + "           9. Modify File Storage Path\n"
                    + "          10. Update Redis Server Details\n";
            // The map translates a displayed index into an action code, so the same action keeps
            // its code even when the menus number it differently. maxOption starts at the map size
            // and grows as entries are appended.
            HashMap<Integer, Integer> optionsMap = MASConstants.UIOptions.creatorOptionsMap;
            int maxOption = optionsMap.size();

            if (MASUtil.isMAS()) {
                // A standalone IAM server gets the shorter IAM menu and its map. It skips the
                // shared-storage check, which is done only for Creator servers.
                if (MASUtil.isStandAloneIAM()) {
                    msg = "       *********  IAM Configuration *********\n\n"
                            + "           1. View all Configurations\n"
                            + "           2. Update Creator URL\n"
                            + "           3. Update IAM URL\n"
                            + "           4. Modify Installation Details\n"
                            + "           5. Update DB Configuration\n";
                    optionsMap = MASConstants.UIOptions.iamOptionsMap;
                    maxOption = optionsMap.size();
                } else {
                    // Before the first start only reachability is checked; after it the shared
                    // configuration files must also be present. A failed check ends main, which
                    // still closes the streams in finally.
                    if (!validateSharedFileStorage(!yetToColdStart)) {
                        return;
                    }
                }
                // For example, if the Creator map holds its ten listed entries, a never-started
                // MAS Creator gets 11 for Change MAS Model and 12 for Exit. A started one gets 11
                // for Reverse Sync Configurations instead. Either way the entry is added to the
                // shared map object.
                if (yetToColdStart) {
                    maxOption++;
                    msg += MessageFormat.format("           {0}. Change MAS Model\n", maxOption);
                    optionsMap.put(maxOption, MASConstants.UIOptions.ARCH_CHANGE);
                } else if (!MASUtil.isStandAloneIAM()) {
                    // On a started Creator server, pending configuration changes are checked and
                    // synced before the menu is shown.
                    MASUtil.checkForConfUpdatesAndSync(false);
                    maxOption++;
                    msg += MessageFormat.format("           {0}. Reverse Sync Configurations\n", maxOption);
                    optionsMap.put(maxOption, MASConstants.UIOptions.REVERSE_SYNC);
                }
            }
            // Exit always takes the last index, one past whichever optional entry was added.
            maxOption++;
            optionsMap.put(maxOption, MASConstants.UIOptions.EXIT);
            msg += MessageFormat.format("           {0}. Exit", maxOption) + "\n\nEnter your choice's index :";

            int choice;
            do {
                // The typed number is bounded to 1..maxOption and then mapped to an action code.
                // Unboxing into int assumes every index in that range has a map entry.
                choice = optionsMap.get(getIntegerFromConsole(msg, 1, maxOption));
                // Action codes with no case, including EXIT, fall through with no action. The save
                // and sync below still run for them.
                switch (choice) {
                    case MASConstants.UIOptions.VIEW_CONF:
                        out.println(MASUtil.printBean());
                        break;
                    case MASConstants.UIOptions.CREATOR_HOST_INFO:
                        configureHostInfo(MASConstants.UIOptions.CREATOR_HOST_INFO);
                        break;
                    case MASConstants.UIOptions.IAM_HOST_INFO:
                        configureHostInfo(MASConstants.UIOptions.IAM_HOST_INFO);
                        break;
                    case MASConstants.UIOptions.STATIC_SERVER_HOST_INFO:
                        configureHostInfo(MASConstants.UIOptions.STATIC_SERVER_HOST_INFO);
                        break;
                    case MASConstants.UIOptions.INSTANCE_HOST_INFO:
                        configureHostInfo(MASConstants.UIOptions.INSTANCE_HOST_INFO);
                        break;
                    case MASConstants.UIOptions.SCHEDULER:
                        configureSchedulerServer();
                        break;
                    case MASConstants.UIOptions.CACHE:
                        configureCache();
                        break;
                    case MASConstants.UIOptions.DB:
                        configureDB();
                        break;
                    case MASConstants.UIOptions.FS_PATH:
                        configureFileStorageDirectory();
                        break;
                    case MASConstants.UIOptions.REDIS:
                        configureRedis();
                        break;
                    case MASConstants.UIOptions.ARCH_CHANGE:
                        configureMASArchType(false);
                        break;
                    case MASConstants.UIOptions.REVERSE_SYNC:
                        reverseSync();
                        break;
                }
                // The JSON is saved after every choice, Exit and view-only choices included, so no
                // edit is lost if a later step throws.
                MASUtil.saveJson();
                // Before the first start nothing is synced, since other servers pick up
                // configuration only after a cold start.
                if (!yetToColdStart) {
                    MASUtil.sync(true, false);
                }
            } while (choice != MASConstants.UIOptions.EXIT);
            out.println("Exiting...");
        } catch (Exception e) {
            // Any failure inside a helper ends the whole session here instead of returning to the
            // menu.
            out.println("Error occurred while modifying configurations. Please try again and if the issue persists, please contact Support.");
            LOGGER.log(Level.SEVERE, "Exception occurred while modifying configurations for Multiple App Server", e);
        } finally {
            fOut.close();
            out.close();
            reader.close();
        }
    }

    /**
     *
     * @param isInitialConfiguration if this is the first installation where no
     * other installations exist.
     */
    private static void configureMASArchType(boolean isInitialConfiguration) throws Exception {
        // Explains both architecture models, then asks for one. Standalone further splits into a
        // Creator or an IAM role, and non-standalone always configures a Creator. The switches
        // compare the typed number with the UIOptions constants and have no default, so a number
        // matching no constant configures nothing.
        out.println("       Standalone Model      : Install Creator in a machine, run this script & configure as Standalone IAM and start the service\n"
                + "                               Then install Creator in another machine, run this script & configure as Standalone Creator and start the service\n"
                + "                               Then install Creator in all the other machines and run this script & configure as additional server. Configurations done in the first standalone Creator installation will be used automatically!\n"
                + "       Non-Standalone Model  : Install Creator in a machine, run this script & configure it as MAS non-standalone mode and start the service\n"
                + "                               Then install Creator in all the other machines and and run this script & configure as additional server. Configurations done in the first installation will be used automatically!\n\n"
                + "                               In both cases IAM redirection should be handled in Load Balancer\n");
        int choice = getIntegerFromConsole("                  --------- Choose Architecture Model ---------\n"
                + "                       1. Standalone Model (Recommended for Heavy load requirements) \n"
                + "                       2. Non-Standalone Model", 1, 2);
        switch (choice) {
            case MASConstants.UIOptions.STANDALONE_ARCH:
                int subchoice = getIntegerFromConsole("   1. Configure as Creator Server \n"
                        + "   2. Configure as IAM Server\n", 1, 2);
                switch (subchoice) {
                    case MASConstants.UIOptions.CREATOR_SERVER:
                        configureCreatorServer(true, isInitialConfiguration);
                        break;
                    case MASConstants.UIOptions.IAM_SERVER:
                        configureStandaloneIAM();
                        break;
                }
                break;
            case MASConstants.UIOptions.NON_STANDALONE_ARCH:
                configureCreatorServer(false, isInitialConfiguration);
                break;
        }
    }

    /**
     * Turns this install into a standalone or non-standalone Creator, provided the shared file
     * storage is reachable or was just configured. Otherwise it reverts the install to
     * single-server mode and exits with status 0.
     */
    public static void configureCreatorServer(boolean isStandalone, boolean isInitialConfiguration) throws Exception {
        if (validateSharedFileStorage(false)) {
            // This is read before updateCreatorMASMode changes the role, so a server that was a
            // standalone IAM is still known to need full host and service setup.
            boolean isStandaloneIAM = MASUtil.isStandAloneIAM();
            updateCreatorMASMode(isStandalone);
            // A full setup runs only for a first installation or a former IAM server. An upgraded
            // single server with isInitialConfiguration false gets only its mode updated here.
            if (isInitialConfiguration || isStandaloneIAM) {
                configureHostInfo(MASConstants.UIOptions.INSTANCE_HOST_INFO);
                // configureHostInfo returns false when the Creator step already set or prompted
                // for the IAM URL. The separate IAM prompt then runs only when the user declined
                // both the same-URL and the configure-IAM questions.
                if (configureHostInfo(MASConstants.UIOptions.CREATOR_HOST_INFO)) {
                    configureHostInfo(MASConstants.UIOptions.IAM_HOST_INFO);
                }
                configureHostInfo(MASConstants.UIOptions.STATIC_SERVER_HOST_INFO);
                configureDB();
                configureCache();
                configureSchedulerServer();
                // A standalone Creator must be started once before other Creators are added,
                // because they pick up its configuration from shared storage.
                if (isStandalone) {
                    out.println("Please start the first installation of Creator server once and then configure other Creator servers!\n");
                }
            }
        } else {
            out.println("It is not possible to configure MAS without shared storage Folder!");
            out.println("Disabling MultipleAppServer mode and configuring as SingleAppServer");
            // MAS is switched off before exiting, so the install is left in single-server mode.
            MASUtil.switchMultipleAppServer(false);
            if (yetToColdStart) {
                out.println("If you plan to use this setup in SingleAppServer Mode, as the setup has no data please kindly reinstall the setup once as many configurations might have been updated!");
            }
            System.exit(0);
        }

    }

    /**
     * Joins this install to an existing MAS setup. It asks for the shared folder, adopts the
     * configuration found there, and syncs. If that configuration is not there, it reverts to
     * single-server mode and exits.
     */
    private static void configureAsAdditionalServer() throws Exception {

        configureFileStorageDirectory();

        // This check passes only when the shared folder holds what a started first installation
        // leaves behind. An additional server copies that instead of being configured from
        // scratch.
        if (MASUtil.validateSharedFileStorage(false, true, false)) {
            MASUtil.configureAdditionalServer();
            // The flag is recomputed because configureAdditionalServer can change the warm-start
            // state. The menu that main shows next then offers reverse sync and syncs after each
            // action.
            yetToColdStart = !Util.isWarmStart();

            // The scheduler is asked about only when no server in the setup owns it yet, because
            // only one server may run it.
            if (!MASUtil.isSchedulerConfigured()) {
                configureSchedulerServer();
            }
            MASUtil.sync(true, false);
        } else {
            out.println("Please start the first installation of Creator server once and then configure other Creator servers!\n");
            LOGGER.info("Please start the first installation of Creator server once and then configure other Creator servers!\n");
            MASUtil.switchMultipleAppServer(false);
            System.exit(0);
        }
    }

    /**
     * Records the Creator role. A standalone request is skipped with a notice when the role is
     * already standalone Creator, while a non-standalone request is always applied.
     */
    private static void updateCreatorMASMode(boolean isStandAloneMode) throws Exception {
        if (isStandAloneMode) {
            if (MASUtil.isStandAloneCreator()) {
                out.println(MessageFormat.format("\nThis server is already configured as standalone {0}!", "Creator"));
            } else {
                MASUtil.configureStandaloneCreator(true);
                out.println("This installation is configured to be used as Creator!");
            }
        } else {
            MASUtil.configureAsNonStandaloneCreator(true);
        }
    }

    /**
     * Makes this install the standalone IAM server and prompts for its instance, URL and DB
     * details. Cache, static server and scheduler are not asked, and nothing is changed when it is
     * already IAM.
     */
    public static void configureStandaloneIAM() throws Exception {
        if (MASUtil.isStandAloneIAM()) {
            out.println(MessageFormat.format("\nThis server is already configured as standalone {0}!", "IAM"));
        } else {
            MASUtil.configureStandaloneIAM();
            configureHostInfo(MASConstants.UIOptions.INSTANCE_HOST_INFO);
            // The IAM URL is prompted for only when the Creator URL step returned true, meaning
            // the IAM URL was not already handled there.
            if (configureHostInfo(MASConstants.UIOptions.CREATOR_HOST_INFO)) {
                configureHostInfo(MASConstants.UIOptions.IAM_HOST_INFO);
            }
            configureDB();
            out.println("This installation is configured to be used as IAM!");
        }
    }

    /**
     * Prompts for and stores one kind of host setting chosen by option. It returns false when the
     * IAM URL has already been handled inside the call or the option does not apply in
     * single-server mode, and true otherwise. An option that matches no case changes nothing and
     * returns true.
     */
    private static boolean configureHostInfo(int option) throws Exception {
        String msg = null;
        String url = null;
        String port = null;

        switch (option) {
            case MASConstants.UIOptions.CREATOR_HOST_INFO: {
                msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Creator URL Configuration\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
                out.println(msg);
                out.println("****** NOTE : Load balancer URL should be configured as the Creator URl *****");
                url = getURLFromConsole("Please enter the Creator Access URL (Eg: https://creator.com:8443, https://creator.com) :", MASUtil.getCreatorUrl());
                MASUtil.configureCreatorUrl(url);
                // Yes stores the Creator URL as the IAM URL. Otherwise the IAM URL is kept only
                // when it differs from the new Creator URL and the user declines to change it. If
                // the IAM URL equals the new Creator URL, or the user agrees, the IAM prompt runs
                // recursively.
                if (getConfirmationFromConsole("Use same URL for IAM? (Y/N)")) {
                    out.println("****** NOTE : If a common URL is configured in MAS Mode, You'll have to redirect all requests to /iam urls to IAM server in the load balancer ******");
                    MASUtil.configureIAMUrl(url);
                    return false;
                } else if (!url.equals(MASUtil.getIAMUrl()) && !getConfirmationFromConsole("Configure IAM URL? (Y/N)")) {
                    //do nothing (retain already configured iam url)
                } else {
                    // The recursive call has already prompted for the IAM URL, so false is
                    // returned to stop callers from prompting for it a second time.
                    configureHostInfo(MASConstants.UIOptions.IAM_HOST_INFO);
                    return false;
                }
                break;
            }
            case MASConstants.UIOptions.IAM_HOST_INFO: {
                // IAM and static-server URLs matter only in MAS mode. In single-server mode
                // isOptionDisabled prints why and the method returns false.
                if (isOptionDisabled(MASConstants.SINGLE_APP_SERVER_MODEL)) {
                    return false;
                }
                msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      IAM Host Info Configuration\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
                out.println(msg);
                url = getURLFromConsole("Please enter the IAM URL(Eg: https://iam.com:8443, https://iam.com) :", MASUtil.getIAMUrl());
                MASUtil.configureIAMUrl(url);

                break;
            }
            case MASConstants.UIOptions.STATIC_SERVER_HOST_INFO: {
                if (isOptionDisabled(MASConstants.SINGLE_APP_SERVER_MODEL)) {
                    return false;
                }
                msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Static Server Info Configuration\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
                out.println(msg);
                if (getConfirmationFromConsole("Using a separate static server for serving static content? (Y/N)")) {
                    url = getURLFromConsole("Please enter the Static Server URL :", MASUtil.getStaticServerUrl());
                    MASUtil.configureStaticServerUrl(url, false);
                } else {
                    // Passing null with true records that no separate static server is used.
                    MASUtil.configureStaticServerUrl(null, true);
                }
                break;
            }
            case MASConstants.UIOptions.INSTANCE_HOST_INFO: //Host and Port
            {
                msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Installation Info\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
                out.println(msg);
                // The detected host name and the configured service port are offered as defaults
                // and replaced only if the user rejects them.
                url = Util.getHostName(false, false);
                port = MASUtil.getInstancePort();
                out.println(MessageFormat.format("\n Local address : {0}", url));
                if (!getConfirmationFromConsole("Please confirm if the above is the Hostname/IP of this machine. (Y/N)")) {
                    url = getStringFromConsole("\nPlease enter this machine's HostName/IP :", false);
                }
                out.println(MessageFormat.format("\n Service listening port : {0}", port));
                if (!getConfirmationFromConsole("Creator service is configured to listen in the above port.\nUse the same port? (Y/N)")) {
                    port = getPortFromConsole("\nPlease enter the port for this installation(port in which the installation will listen in this server machine) :", true, port, false);
                }

                // The instance is registered together with its installation directory,
                // OPConstants.SERVER_HOME, as well as host and port.
                MASUtil.configureInstanceInfo(url, port, OPConstants.SERVER_HOME);
                break;
            }
        }

        return true;
    }

    /**
     * Sets the database used by this server, either an external PostgreSQL or MySQL server or the
     * PostgreSQL bundled with this install. A started server with a DB already set can keep it
     * unchanged.
     */
    private static void configureDB() throws Exception {
        String msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Database Configuration\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
        out.println(msg);
        // The keep-existing shortcut is offered only after the first start, when DB details are
        // already in use.
        if (!yetToColdStart && MASUtil.isDBConfigured()) {
            out.println(MessageFormat.format("Configured DB info :: Host/IP:{0}  port:{1}", MASUtil.getDBHostName(), MASUtil.getDBPort()));
            out.println("****** IMPORTANT : If DB is changed after cold start, all the data might be lost ******");
            if (getConfirmationFromConsole("Use the existing DB Configuration? (Y/N)")) {
                return;
            }
        }

        out.println("\n****** IMPORTANT : If DB info is changed after cold start, all the data might be lost. Please configure it with at-most care ******");
        // External databases are stored with server id 0, while the bundled database below is
        // stored under this server's own id.
        if (getConfirmationFromConsole("Use a Database which you have already installed separately? (Y/N)")) {
            OPConstants.DBType type;
            int choice = getIntegerFromConsole("Choose DB Type :"
                    + "\n  1. PostgreSQL"
                    + "\n  2. MySQL", 1, 2);
            switch (choice) {
                // The typed number is compared with the UIOptions DB constants. A number matching
                // neither prints a notice and leaves the DB unchanged.
                case MASConstants.UIOptions.POSTGRES:
                    type = OPConstants.DBType.PGSQL;
                    break;
                case MASConstants.UIOptions.MYSQL:
                    type = OPConstants.DBType.MYSQL;
                    break;
                default:
                    out.println("\nInput not valid. Please try again.\n");
                    return;
            }

            String host = getStringFromConsole("Enter DB Hostname/IP(it should be reachable from all servers) : ", false);
            String port = getPortFromConsole("Enter DB port : ", false, null, false);
            String username = getStringFromConsole("Enter DB username : ", false);
            String password = getStringFromConsole("Enter DB user's password : ", false);
            MASUtil.configureDB(0, host, port, username, password, type, null);

        } else {
            // The bundled PostgreSQL is offered only when the shared folder holds no common files
            // yet. If both questions are declined, the DB settings stay as they were.
            if (!MASUtil.areCommonFilesAvailable() && getConfirmationFromConsole("Use PGSQL from this installation as DataBase? (Y/N)")) {
                String host = MASUtil.getDBHostName();
                String port = MASUtil.getDBPort();
                String username = MASUtil.getDBUserName();
                String password = MASUtil.getDBPassword();
                out.println(MessageFormat.format("Configured DB info :: Host/IP:{0}  port:{1}", host, port));

                // The bundled DB's current host, port and credentials are kept unless the user
                // asks to change them. A change replaces all four values.
                if (getConfirmationFromConsole("Modify the host/port for DB Connection? (Y/N)")) {
                    host = getStringFromConsole("Enter DB Hostname/IP(it should be reachable from all servers) : ", false);
                    port = getPortFromConsole("Enter DB port : ", true, null, true);
                    username = getStringFromConsole("Enter DB username : ", false);
                    password = getStringFromConsole("Enter DB user's password : ", false);
                }
                MASUtil.configureDB(MASUtil.getServerId(), host, port, username, password, OPConstants.DBType.PGSQL, null);
            }
        }
    }

    /**
     * Chooses between Redis and DB as the cache. Choosing Redis sets the cache type at once, while
     * choosing DB needs a second confirmation.
     */
    private static void configureCache() throws Exception {
        String msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Cache Configuration\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
        out.println(msg);

        int cacheOption = getIntegerFromConsole("Choose the cache option to be used : \n  1. Redis \n  2. DB \n", 1, 2);

        switch (cacheOption) {
            case MASConstants.UIOptions.REDIS_TYPE:
                MASUtil.configureCache(OPConstants.CacheType.REDIS);
                // When no Redis server is configured yet, its details are asked for without a
                // confirmation, because Redis cannot be used without them.
                if (!MASUtil.isRedisConfigured() || getConfirmationFromConsole("Modify Redis server Info? (Y/N)")) {
                    configureRedis();
                }
                break;
            case MASConstants.UIOptions.DB_TYPE:
                out.println("\n****** IMPORTANT : DB cache type might cause inconsistencies in production environment. So it is not recommended for production setup ******");
                if (getConfirmationFromConsole("Configure DB as Cache type? (Y/N)")) {
                    MASUtil.configureCache(OPConstants.CacheType.DB);
                    // Switching to DB cache also clears any stored Redis server details.
                    MASUtil.clearRedisServerConfiguration();
                }
                break;
        }

    }

    /**
     * Prompts for Redis connection details and stores them only after they pass a permission
     * check. If Redis is not the current cache type, the user must agree to switch first or
     * nothing happens.
     */
    private static void configureRedis() throws Exception {
        String msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Configuring Redis Info\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
        out.println(msg);

        if (!MASUtil.isRedisCacheTypeUsed()) {
            if (getConfirmationFromConsole("Redis is not the current cache Option. Change to Redis now? (Y/N)")) {
                MASUtil.configureCache(OPConstants.CacheType.REDIS);
            } else {
                return;
            }
        }

        String serverIP, port, username, password;
        // The loop ends only after a successful check and save, so there is no way to cancel once
        // inside. A check that returns false repeats all four prompts without a message.
        do {

            serverIP = getStringFromConsole("Enter Redis server Hostname/IP : ", false);
            port = getPortFromConsole("Enter Redis server Port : ", false, null, false);
            username = getStringFromConsole("Enter Redis server username : ", false);
            password = getStringFromConsole("Enter Redis server password : ", false);
            try {
                // Any exception, including a port that Integer.parseInt rejects, is caught below
                // and the prompts repeat.
                if (MASUtil.verifyRedisCredentialsWithPermissions(serverIP, port, username, password)) {
                    MASUtil.configureRedis(serverIP, Integer.parseInt(port), username, password);
                    break;
                }
            } catch (Exception e) {
                out.println("\nUnable to connect Redis using given details: " + e.getMessage() + "\nPlease try again \n");
            }
        } while (true);

    }

    /**
     * Enables or disables the schedule engine on this server so that at most one MAS server runs
     * scheduled jobs. It does nothing in single-server mode or in the non-standalone model.
     */
    private static void configureSchedulerServer() throws Exception {
        if (isOptionDisabled(MASConstants.SINGLE_APP_SERVER_MODEL)) {
            return;
        }
        if (isOptionDisabled(MASConstants.NON_STANDALONE_MODEL)) {
            return;
        }
        String msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Configuring Scheduler Server\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
        out.println(msg);

        out.println("\n****** IMPORTANT : In Multiple App Servers setup, we should use (only)one server for scheduler operations ******");
        // If this server owns the scheduler it may give it up. If another server owns it, the user
        // is told to disable it there first. If none owns it, this server may take it.
        if (MASUtil.isSchedulerServer()) {
            out.println("Schedule Engine is Enabled in this server!");
            if (getConfirmationFromConsole("Disable schedule engine in this server? (Y/N)")) {
                MASUtil.configureScheduler(false);
            }
        } else if (MASUtil.isSchedulerConfigured()) {
            out.println(MessageFormat.format(" Configured scheduler server host: {0} Installation_Dir:{1}\n"
                    + "The above server is already configured to be used for scheduler operations\n"
                    + "Please disable scheduler in that server first to enable another server to be used for scheduled operations!",
                    MASUtil.getSchedulerHost(), MASUtil.getSchedulerServerInstallationDir()));
        } else {
            if (getConfirmationFromConsole("Use this server for scheduler operations? (Y/N) ")) {
                MASUtil.configureScheduler(true);
                out.println("Schedule Engine is Enabled in this server!");
            }
        }

        // The reminder is shown whenever, after the choices above, no server owns the scheduler.
        if (!MASUtil.isSchedulerConfigured()) {
            out.println("\n****** IMPORTANT : In Multiple App Servers setup, we should use (only)one server for scheduler operations ******\n****** NOTE : Seems a server is yet to be configured to be used for scheduler operations. Please configure any one of the servers before using the product ******\n");
        }

    }

    /**
     * Prompts for the shared folder and stores it. A null path, which comes back only when the
     * prompt failed with an exception, leaves the stored path unchanged.
     */
    private static void configureFileStorageDirectory() {
        String msg = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      Configuring File Storage Path\n----------------------------------------------------------------------------------------------------------------------------------------------------------\n                      ";
        out.println(msg);
        String path = getSharedStorageDirectoryPath();
        if (path != null) {
            MASUtil.configureFileStorageDirectory(path);
        }
    }

    /**
     * Moves a single-server install's file store into the shared folder and points the
     * configuration at the new copy. Only the file-storage subfolder is copied, not the whole
     * directory.
     */
    private static void copyZCFSAndConfigure(String oldStorageDir) throws Exception {
        String sharedFSPath = getSharedStorageDirectoryPath();
        // The configuration is changed only after the copy succeeds, so a failed copy never leaves
        // the install pointing at an incomplete folder.
        if (Util.copyFolder(oldStorageDir + File.separator + OPConstants.FILE_STORAGE_FOLDER_NAME, sharedFSPath + File.separator + OPConstants.FILE_STORAGE_FOLDER_NAME)) {
            MASUtil.configureFileStorageDirectory(sharedFSPath);
        } else {
            out.println("There were some errors while copying DFS files to new folder. Please check the log or contact support.");
            // On a failed copy, MAS mode (already switched on by main) is turned off again before
            // exiting with status 0.
            MASUtil.switchMultipleAppServer(false);
            System.exit(0);
        }
    }

    /**
     * Asks until the user gives an existing path and confirms it is the shared folder, then
     * returns it trimmed. It returns null only if reading input throws.
     */
    private static String getSharedStorageDirectoryPath() {
        try {
            String storageDir;
            while (true) {
                storageDir = getStringFromConsole("Please enter the mount path of network shared disk/folder to use for file storage : ", false);

                storageDir = storageDir.trim();
                if (Util.isFileExisting(true, storageDir)) {
                    // Entering the installation folder itself only prints a warning. The user can
                    // still confirm it as the shared folder.
                    if (new File(storageDir).getAbsolutePath().equals(new File(OPConstants.SERVER_HOME).getAbsolutePath())) {
                        out.println("Seems Service installation path is specified!");
                    }
                    if (getConfirmationFromConsole("Is this the network shared folder to be used by all the servers in MAS for File Storage? (Y/N)")) {
                        LOGGER.log(Level.INFO, "Entered shared File Storage directory path : {0}", storageDir);
                        return storageDir;
                    }
                } else {
                    out.println(MessageFormat.format("File Storage dir : {0} \nThe above file storage directory unreachable.", storageDir) + "\nPlease try again!");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching file storage path : ", e);
        }
        return null;
    }

    private static void reverseSync() throws Exception {
        if (!MASUtil.areCommonFilesAvailable()) {
            out.println("Files to be synced not available in File Storage. Please cold start the initial Creator installation once and try again!");
            return;
        }

        // Before the first start the common configuration files are always copied. After it, they
        // are copied only when the user asks.
        boolean copyConfFiles = yetToColdStart;
        if (!copyConfFiles && getConfirmationFromConsole("Copy common configuration files too while reverse sync? (Y/N)")) {
            copyConfFiles = true;
        }
        MASUtil.reverseSyncAndConfigure(copyConfFiles);
    }

    /**
     * Decides whether MAS can go on with the current shared folder. A reachable folder passes, and
     * if checkSharedConfFiles is true it must also hold the common files. An unreachable folder
     * before the first start leads to a new path prompt. An unreachable folder after the first
     * start ends the program.
     */
    private static boolean validateSharedFileStorage(boolean checkSharedConfFiles) throws Exception {
        if (MASUtil.isFileStorageReachable()) {
            if (checkSharedConfFiles) {
                if (MASUtil.areCommonFilesAvailable()) {
                    return true;
                }
                out.println("Shared conf Files not available in the shared storage Folder!");
                return false;
            }
            return true;
        } else if (yetToColdStart) {
            // If a path was already stored but cannot be reached, the user can decline to change
            // it, and the check then fails. When no path was stored, a new one is asked for
            // without this question.
            if (MASUtil.isFileStorageConfigured()) {
                out.println(MessageFormat.format("File Storage dir : {0} \nThe above file storage directory unreachable.", MASUtil.getFileStorageDirectory()));
                if (!getConfirmationFromConsole("Seems initial cold start is not done. Do you want to reconfigure the File Storage Path?(Y/N)")) {
                    return false;
                }
            }
            // True is returned once a new path has been entered, without testing whether it can be
            // reached.
            configureFileStorageDirectory();

            return true;
        } else {
            // After the first start the stored path cannot be swapped here, so the tool stops with
            // status 0 and asks for the share to be fixed.
            out.println(MessageFormat.format("File Storage dir : {0} \nThe above file storage directory unreachable.", MASUtil.getFileStorageDirectory()));
            out.println("Please ensure it is properly shared and reachable and try again.");
            System.exit(0);
        }
        return false;
    }

    /**
     * Returns true, after printing why, when a setting does not apply to the current model.
     * SINGLE_APP_SERVER_MODEL is disabled when MAS is off, and NON_STANDALONE_MODEL is disabled
     * for MAS in the non-standalone model. Any other criteria value is never disabled.
     */
    private static boolean isOptionDisabled(int criteria) {
        if (criteria == MASConstants.SINGLE_APP_SERVER_MODEL) {
            if (!MASUtil.isMAS()) {
                out.println("\nThis configuration is not needed for Single App Server model!");
                return true;
            }
        } else if (criteria == MASConstants.NON_STANDALONE_MODEL) {
            if (MASUtil.isMAS() && !MASUtil.isStandalone()) {
                out.println("\nCurrent Model - MultipleAppServers_Non-standalone_Model. In this model we can only use schedule Engine in the Creator Server where IAM is bundled!");
                return true;
            }
        }
        return false;
    }
}
