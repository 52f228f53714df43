/*
 * Decides whether the bundled Postgres can start and the x64 VC++ runtime is registered, and
 * reports the outcome as the process exit code. If either check fails, it runs an installer batch
 * script through an elevated helper and then polls checkIfUpdateInstalled. checkIfUpdateInstalled
 * runs PowerShell twice: once to test whether the registry key exists, and once to read its
 * Version value.
 */
package com.zoho.servicelauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UCRUpdateHandler {
    private static final Logger LOGGER = Logger.getLogger(UCRUpdateHandler.class.getName());

    /**
     * Computed once at class load. The environment variable takes precedence over the server.home
     * property, and a trailing separator is appended so later paths can simply be concatenated.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") + File.separator : System.getProperty("server.home") + File.separator;
    private static final String BIN_DIR = SERVER_HOME+"bin"+File.separator;
    private static final String VC_UPDATE_FILE = "vc_redist.x64.exe";

    private static final File UPDATE_INSTALLER_BATCH_FILE = new File(BIN_DIR + File.separator + "WindowsUpdateInstaller.bat");
    private static final String ADMIN_EXECUTOR = BIN_DIR+"RunAsAdmin.exe";
    private static final String VC_REGISTRY_PATH = "Registry::HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x64";

    public static void main(String[] args) {
        try {
            LOGGER.log(Level.INFO, "Checking if Postgres can start ...");

            // If this throws, for example because postgres.exe is missing, the exception is only
            // logged and control falls through to the install path.
            Process checkProcess = Runtime.getRuntime().exec(new String[] {SERVER_HOME + "pgsql" + File.separator + "bin" + File.separator + "postgres.exe", "--version"});
            checkProcess.waitFor();

            LOGGER.log(Level.INFO, "Postgres version check command exited with value {0}", checkProcess.exitValue());

            // The registry check runs only if Postgres exited 0. A failure of either check leads
            // to installation.
            if (checkProcess.exitValue() == 0 && checkIfUpdateInstalled()) {
                LOGGER.log(Level.INFO, "Postgres seems to be working and VC++ also seems to be installed already.");
                System.exit(0);
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Exception while executing Postgres version check command. Message :: {0}", e.getMessage());
        }

        LOGGER.log(Level.INFO, "The user operating system is :: {0}", System.getProperty("os.name"));
        File vcUpdateFile = new File(BIN_DIR + File.separator + VC_UPDATE_FILE);
        LOGGER.log(Level.INFO, "Complete path of update file :: {0}", vcUpdateFile.toString());

        // Exit 3 means an install is needed but the redistributable is absent from bin.
        if (!vcUpdateFile.exists()) {
            LOGGER.log(Level.INFO, "This setup may need VC++ update., but the update file doesn't exist.");
            System.exit(3);
        }
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(ADMIN_EXECUTOR, UPDATE_INSTALLER_BATCH_FILE.getCanonicalPath());
            LOGGER.log(Level.INFO, "Installing VC++ update ...");
            Process installerProcess = processBuilder.start();
            installerProcess.waitFor();
            if(installerProcess.exitValue() == 0) {
                // A zero exit from the launcher does not prove that the runtime is registered, so
                // the code polls instead. The deadline is tested before each 20 s sleep, so checks
                // fall at about 20, 40, 60, 80 and 100 s. If none succeeds, the exit code is 8.
                long timeLimit = System.currentTimeMillis() + 90 * 1000;
                while(System.currentTimeMillis() <= timeLimit) {
                    Thread.sleep(20 * 1000);
                    if(checkIfUpdateInstalled()) {
                        LOGGER.log(Level.INFO, "The update is required and installed successfully.");
                        System.exit(0);
                    }
                }
                LOGGER.log(Level.SEVERE, "Waiting of 90 seconds wasted. Failed to install VC++ update.");
                System.exit(8);
            }
            else {
                // The runtime may already be present despite a non-zero exit, so it is rechecked
                // before exiting with 9.
                if (checkIfUpdateInstalled()) {
                    System.exit(0);
                }
                LOGGER.log(Level.SEVERE, "Failed to install VC++ update.", installerProcess.exitValue());
                System.exit(9);
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Exception while executing install update command.", e);
            // An exception while launching or waiting still ends in exit 0 if the runtime is
            // found; otherwise the exit code is 4.
            if (checkIfUpdateInstalled()) {
                System.exit(0);
            }
            System.exit(4);
        }
    }

    /**
     * Any exception or unexpected output gives false. Example: a first line of 14.29 after one
     * prefix character becomes 14 and 29, and 29 >= 28, so the result is true.
     */
    private static boolean checkIfUpdateInstalled() {
        try {
            LOGGER.log(Level.INFO, "Checking if the VC++ version is installed ...");

            String checkVCPath = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -Command \"Test-Path -Path '" + VC_REGISTRY_PATH + "'";

            Process checkVCPathProcess = Runtime.getRuntime().exec(checkVCPath);
            boolean isVCInstalled;
            try (BufferedReader checkVCPathInputReader = new BufferedReader(new InputStreamReader(checkVCPathProcess.getInputStream()))) {
                // Only the first line is read. parseBoolean treats null or any text other than
                // "true" (in any case) as false.
                isVCInstalled = Boolean.parseBoolean(checkVCPathInputReader.readLine());
            } finally {
                // The finally block ends the PowerShell child even if reading throws.
                checkVCPathProcess.destroy();
            }

            if (!isVCInstalled) {
                return isVCInstalled;
            }
            //Query proper version
            final String cmd = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -Command \"(Get-ItemProperty '" + VC_REGISTRY_PATH + "').Version\"";

            Process versionProcess = Runtime.getRuntime().exec(cmd);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
                String processOut = reader.readLine();
                if (processOut != null) {
                    // A non-numeric segment throws NumberFormatException, which the outer catch
                    // turns into false.
                    String[] verVal = processOut.split("\\.");
                    // The major part carries a one-character prefix before the number; needs 14.28 or later
                    return (14 == Integer.parseInt(verVal[0].substring(1))) && (1 < verVal.length && verVal[1] != null && 28 <= Integer.parseInt(verVal[1]));
                }
            } finally {
                versionProcess.destroy();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking whether the update installed.", e);
        }
        return false;
    }
}
