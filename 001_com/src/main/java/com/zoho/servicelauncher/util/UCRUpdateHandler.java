package com.zoho.servicelauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether the VC++ Runtimes update needed to run postgres is installed,
 * and installs it when it is not.
 */
public class UCRUpdateHandler {

    private static final Logger LOGGER = Logger.getLogger(UCRUpdateHandler.class.getName());

    /**
     * The SERVER_HOME environment variable wins over the server.home system property. Either way
     * the value ends with a separator.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") + File.separator : System.getProperty("server.home") + File.separator;
    private static final String BIN_DIR = SERVER_HOME + "bin" + File.separator;
    private static final String VC_UPDATE_FILE = "vc_redist.x64.exe";
    /**
     * BIN_DIR already ends in a separator, and File normalises the doubled one.
     */
    private static final File UPDATE_INSTALLER_BATCH_FILE = new File(BIN_DIR + File.separator + "WindowsUpdateInstaller.bat");
    private static final String ADMIN_EXECUTOR = BIN_DIR + "RunAsAdmin.exe";
    // registry path that has to be checked
    private static final String VC_REGISTRY_PATH = "Registry::HKEY_LOCAL_MACHINE" + "\\" + "SOFTWARE" + "\\" + "Wow6432Node" + "\\" + "Microsoft" + "\\" + "VisualStudio" + "\\" + "14.0" + "\\" + "VC" + "\\" + "Runtimes" + "\\" + "x64";

    /**
     * {@code 0 } means installed successfully or VC++ version already installed.
     * {@code 3 } vc++ update file is not found.
     * {@code 4 } and above, are reserved for unexpected issues.
     * @param args not required
     */
    public static void main(String[] args) {

            try {
                LOGGER.log(Level.INFO, "Checking if Postgres can start ...");
                // This probe only decides whether installing can be skipped. If it throws, the
                // code goes on to install.
                Process process = Runtime.getRuntime().exec(new String[] {SERVER_HOME + "pgsql" + File.separator + "bin" + File.separator + "postgres.exe", "--version"});
                process.waitFor();
                LOGGER.log(Level.INFO, "Postgres version check command exited with value {0}",process.exitValue());

                // Skipping the install needs both a zero exit from postgres and a passing registry
                // check.
                if(process.exitValue() == 0 && checkIfUpdateInstalled()){  // if the version check command exited with success code, the update might be already installed. Let's check directly if it is installed.
                    LOGGER.log(Level.INFO, "Postgres seems to be working and VC++ also seems to be installed already.");
                    System.exit(0); // the VC++ Runtime update is already installed.
                }
            } catch (IOException | InterruptedException exception) {
                LOGGER.log(Level.SEVERE, "Exception while executing Postgres version check command. Message :: {0}", exception.getMessage());
            }

        LOGGER.log(Level.INFO, "The user operating system is :: {0}", System.getProperty("os.name"));

        File updateFile = new File(BIN_DIR + File.separator +  VC_UPDATE_FILE);
        LOGGER.log(Level.INFO, "Complete path of update file :: {0}", updateFile.toString());

        if(!updateFile.exists()){
            LOGGER.log(Level.INFO, "This setup may need VC++ update., but the update file doesn't exist.");
            // Exit 3 happens before any installer is launched.
            System.exit(3);
        }

        try {
            // RunAsAdmin.exe gets the batch file's full path. The existence check above covers
            // only the redistributable.
            ProcessBuilder processBuilder = new ProcessBuilder(ADMIN_EXECUTOR, UPDATE_INSTALLER_BATCH_FILE.getCanonicalPath());

            LOGGER.log(Level.INFO, "Installing VC++ update ...");
            Process process = processBuilder.start();
            process.waitFor(); // wait until it exits.

            // A zero exit from the launcher is not taken as proof of install, so the registry is
            // polled.
            if(process.exitValue() == 0){
                long timeLimit = System.currentTimeMillis() + 90000; // wait up to 90 seconds for the update to install.
                // The loop test runs before each 20-second sleep, so checks fall near 20, 40, 60,
                // 80 and 100 seconds.
                while(System.currentTimeMillis() <= timeLimit){
                    Thread.sleep(20000); // check after every 20 seconds whether the VC++ update is installed.
                    if(checkIfUpdateInstalled()){
                        LOGGER.log(Level.INFO, "The update is required and installed successfully.");
                        System.exit(0);
                    }
                }
                LOGGER.log(Level.SEVERE, "Waiting of 90 seconds wasted. Failed to install VC++ update.");
                // Exit 8 means the runtime was still missing after polling.
                System.exit(8);
            } else {
                // A non-zero launcher exit still counts as success when the registry shows the
                // runtime.
                if(checkIfUpdateInstalled()){
                    System.exit(0);
                }
                LOGGER.log(Level.SEVERE, "Failed to install VC++ update.",process.exitValue());
                // Exit 9 means the launcher failed and the runtime is absent.
                System.exit(9);
            }
        } catch (IOException | InterruptedException exception) {
            LOGGER.log(Level.SEVERE, "Exception while executing install update command.", exception);
            if(checkIfUpdateInstalled()){
                System.exit(0);
            }
            // Exit 4 means launching or waiting threw and the runtime is absent.
            System.exit(4);
        }

    }

    /**
     *  Checks whether the VC++ Runtimes update is installed.
     * @return boolean - true if it is installed, or else false.
     */
    private static boolean checkIfUpdateInstalled() {
        try {
            LOGGER.log(Level.INFO, "Checking if the VC++ version is installed ...");
            String cmd = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -Command \"Test-Path -Path '"
                    + VC_REGISTRY_PATH + "'";
            Process process = Runtime.getRuntime().exec(cmd);
            // Anything other than "true" (case ignored), including no output at all, reads as not
            // installed.
            boolean isInstalled;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                isInstalled = Boolean.parseBoolean(reader.readLine());
            } finally {
                process.destroy();
            }
            if(!isInstalled){
                return false;
            }

            /* The above command runs PowerShell's Test-Path on the VC_REGISTRY_PATH registry key,
             * which prints true when the key is present.
             */

            // the registry of VC++ version is present. Now check if the version meets the expectations.

            String cmdToCheckVersion = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -Command \"(Get-ItemProperty '"
                    + VC_REGISTRY_PATH + "').Version\"";
            // reads the Version property of the same registry key with Get-ItemProperty.
            Process versionProcess = Runtime.getRuntime().exec(cmdToCheckVersion);
            String processOut;

            // The reader is closed and the process destroyed even when reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
                processOut = reader.readLine();
            } finally {
                versionProcess.destroy();
            }

            if(processOut != null){

                // Expects output like "v14.28.29910". The first character is dropped, giving major
                // 14 and minor 28, which passes. "v14.16.27012" fails, and so does any major other
                // than 14.
                String[] verVal = processOut.split("\\.");
                // VC++ Runtimes v14.28 or later is required.
                return 14 == (Integer.parseInt(verVal[0].substring(1)))
                        && 1 < verVal.length
                        && verVal[1] != null
                        && 28 <= Integer.parseInt(verVal[1]);
            } else {
                return false;
            }
        } catch (Exception exception) {
            // Any failure here, such as empty or unparsable output, reports the runtime as
            // missing.
            LOGGER.log(Level.SEVERE, "Exception while checking whether the update installed.", exception);
        }
        return false;
    }
}
