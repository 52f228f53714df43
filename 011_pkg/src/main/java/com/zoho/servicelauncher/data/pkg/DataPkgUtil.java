/*
 * Prepares an installation folder for packaging, then waits for the reports server to signal that
 * start-up is done. createDummyInstallTxt writes placeholder settings into the install properties
 * file. bkupLicfiles and resetLicFiles copy the licence files one way and then back through the
 * same directory map. The delete methods share one recursive helper that skips named files and can
 * also remove folders. waitForReportsInitialization installs process-wide HTTPS defaults, then
 * polls for a lock file and ends the JVM when the file appears.
 */
package com.zoho.servicelauncher.data.pkg;

import com.adventnet.zoho.db.onpremise.tools.sif.ZipFolder;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

public class DataPkgUtil {

	private static final Logger LOGGER = Logger.getLogger(DataPkgUtil.class.getName());

	/**
	 * Loads the install properties file, overwrites a fixed set of keys and stores the file back,
	 * so keys not set here survive. A prodName of "ME" picks the first set of product, support,
	 * sales and contact values, and any other value picks the second. A null prodName throws
	 * NullPointerException inside the try, and the catch wraps it in DataPkgException.
	 */
	public static void createDummyInstallTxt(String prodName) throws DataPkgException {
		OutputStream output = null;
		FileInputStream input = null;

		try {
			Properties INSTALL_TXT_PROPS = new Properties();

			// Creating an empty file first keeps the FileInputStream below from failing on a first
			// run.
			File f = new File(DataPackageConstants.INSTALL_TXT_LOCATION);
			if(!f.exists()) {
				f.createNewFile();
			}

			input = new FileInputStream(DataPackageConstants.INSTALL_TXT_LOCATION);

			// load a properties file
			INSTALL_TXT_PROPS.load(input);

			INSTALL_TXT_PROPS.setProperty("reports.https.port", "8443");
			INSTALL_TXT_PROPS.setProperty("product.name", prodName.equals("ME") ? "Vendor One Insight Suite" : "Vendor Two Report Studio");
			INSTALL_TXT_PROPS.setProperty("static.user.name", "admin");
			INSTALL_TXT_PROPS.setProperty("static.org.name", "ZROP");
			INSTALL_TXT_PROPS.setProperty("support.emailid", prodName.equals("ME") ? "support@vendor-one.example" : "support@vendor-two.example");
			INSTALL_TXT_PROPS.setProperty("sales.emailid", prodName.equals("ME") ? "sales@vendor-one.example" : "sales@vendor-two.example");
			INSTALL_TXT_PROPS.setProperty("contact.number", prodName.equals("ME") ? "+1 555 010 0101:(USA)|+44 20 7946 0101:(UK)|+61 2 5550 0101:(ANZ)" : "+1 555 010 0202:(USA)|+91-00-00000000:Extn-0000(India)");
			INSTALL_TXT_PROPS.setProperty("user.emailid","temp@temp.com");
			INSTALL_TXT_PROPS.setProperty("product.edition", "PROFESSIONAL");

			// Write the updated properties back to install.txt
			output = new FileOutputStream(DataPackageConstants.INSTALL_TXT_LOCATION);
			// A null comment still makes store write a timestamp header line before the entries.
			INSTALL_TXT_PROPS.store(output, null);

		} catch (Exception e) {
			throw new DataPkgException("Exception occured while creating dummy install.txt ", e);
		} finally {
			// Both streams are closed on success and on failure alike.
			DataPackageConstants.close(output);
			DataPackageConstants.close(input);
		}
	}

	/**
	 * Copies every name in LIC_FILES from each map key directory to that entry's value directory.
	 * The first failed copy stops the loops and is wrapped in DataPkgException, and earlier copies
	 * stay in place. Paths are joined by plain concatenation, so a separator must come from the
	 * directory or file strings.
	 */
	public static void bkupLicfiles() throws DataPkgException {
		try {
			for(Map.Entry<String, String> entry : DataPackageConstants.LIC_DIR_MAP.entrySet()) {
				String fromDir = entry.getKey();
				String toDir = entry.getValue();

				for(String licFile : DataPackageConstants.LIC_FILES) {
					Util.copyFile(fromDir + licFile, toDir + licFile);
				}
			}
		} catch (Exception e) {
			throw new DataPkgException("Exception occured while copying license files ", e);
		}
	}

	/**
	 * Walks the same map as bkupLicfiles with value and key swapped, which restores the backed-up
	 * licence files. It then removes the licence XML under SL_HOME/lib. If any copy fails, the XML
	 * is not deleted.
	 */
	public static void resetLicFiles() throws DataPkgException {
		try {
			for(Map.Entry<String, String> entry : DataPackageConstants.LIC_DIR_MAP.entrySet()) {
				String fromDir = entry.getValue();
				String toDir = entry.getKey();

				for(String licFile : DataPackageConstants.LIC_FILES) {
					Util.copyFile(fromDir + licFile, toDir + licFile);
				}
			}

			Util.deleteFile(DataPackageConstants.SL_HOME + "lib" + File.separator + "AdventNetLicense.xml");
		} catch (Exception e) {
			throw new DataPkgException("Exception occured while copying license files ", e);
		}
	}

	/**
	 * Deletes every file at any depth under LOGS_DIR except those named dummy.txt; the directories
	 * themselves stay. It then removes the "Not defined" folder under the logs folder if that
	 * folder exists. A failure in the first step skips the second, and failures are only logged at
	 * SEVERE, never rethrown.
	 */
	public static void deleteLogFiles() throws DataPkgException {
		try {
			deleteFiles(new File(DataPackageConstants.LOGS_DIR), "dummy.txt");
			deleteFolder(DataPackageConstants.SL_HOME + "logs" + File.separator + "Not defined");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting log files: {0}", e.getMessage());
		}
	}

	/**
	 * Removes the install properties file except on Mac OS X, then the DB tmp folder, several
	 * asset folders and the imported data folder. It packs the iam and mc web app folders into
	 * .war files and deletes those folders. If the install file is absent, its delete returns
	 * false and this method throws before anything else is removed. Errors in the directory and
	 * zip steps are only logged, and the first one skips all later steps.
	 */
	public static void deleteOtherFiles() throws DataPkgException {

		String osName = System.getProperty("os.name");

		// The comparison is exact and case-sensitive, so only that exact os.name string keeps the
		// install file.
		if(!osName.equals("Mac OS X")) {
			deleteFiles(new File(DataPackageConstants.INSTALL_TXT_LOCATION));
		}

		deleteDBFiles();

		try {				
			// FileUtils.deleteDirectory returns quietly for a directory that does not exist, so a
			// missing folder does not stop the sequence.
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "webapps" + File.separator + "ROOT"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ManageEngineReports" + File.separator + "images"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ManageEngineReports" + File.separator + "Script_Files"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ManageEngineReports" + File.separator + "Setup_Files"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ZohoReports" + File.separator + "images"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ZohoReports" + File.separator + "Script_Files"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ZohoReports" + File.separator + "Setup_Files"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "importeddata"));

			String folder1 = DataPackageConstants.SL_HOME + File.separator + "webapps" + File.separator + "iam";
			String folder2 = DataPackageConstants.SL_HOME + File.separator + "webapps" + File.separator + "mc";

			// Both archives are written before the folders are deleted below, so a zip failure
			// leaves the folders in place.
			ZipFolder z1 = new ZipFolder(folder1,  folder1+".war");
			z1.zip();
			z1.closeAll();
			
			ZipFolder z2 = new ZipFolder(folder2,  folder2+".war");
			z2.zip();
			z2.closeAll();

			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "webapps" + File.separator + "iam"));
			FileUtils.deleteDirectory(new File(DataPackageConstants.SL_HOME + File.separator + "webapps" + File.separator + "mc"));

			LOGGER.log(Level.INFO, "Successfully deleted all the unwanted files");
		} catch(Exception ex) {
			LOGGER.log(Level.WARNING, "Problem while compressing war files. Reason : "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the tmp folder under DB_HOME with everything in it, and does nothing when the folder
	 * is absent.
	 */
	public static void deleteDBFiles() throws DataPkgException{
		deleteFolder(DataPackageConstants.DB_HOME + "tmp");

	}

	/**
	 * A missing folder is skipped silently. A failure on any child throws DataPkgException and
	 * leaves the folder partly emptied.
	 */
	private static void deleteFolder(String fileLocation) throws DataPkgException {
		File f = new File(fileLocation);

		if (f.exists()) {
			LOGGER.log(Level.INFO, "Deleting the complete folder"+fileLocation);						
			deleteFiles(f, true);
			f.delete();
		}

	}
	/**
	 * Deletes files only: directories are walked but kept.
	 */
	private static void deleteFiles(File f, String... excludeFiles) throws DataPkgException {
		deleteFiles(f, false, excludeFiles);
	}

	/**
	 * Recursive worker. A non-directory whose bare name equals any exclude name is kept at any
	 * depth, and every other file is deleted. Directories are never excluded by name. A directory
	 * is emptied first, so it is empty when its own delete runs, and it is deleted only when
	 * deleteFolder is true. The first delete that returns false throws. Each level's catch wraps
	 * the exception again, so a deep failure arrives nested once per level.
	 */
	private static void deleteFiles(File f, boolean deleteFolder, String... excludeFiles) throws DataPkgException {
		try {
			if (!f.isDirectory()) {
				for (String excludeFile : excludeFiles) {
					if (f.getName().equals(excludeFile)) {
						LOGGER.log(Level.INFO, "Excluding file from deletion: {0}", f.getAbsolutePath());
						return;
					}
				}
			} else {
				LOGGER.log(Level.INFO, "Deleting the files under the folder {0} and excluding the files {1}", new Object[]{f.getAbsolutePath(), Arrays.asList(excludeFiles)});
				// If listFiles returns null on an I/O error, the resulting NullPointerException is
				// caught below and wrapped like any delete failure.
				for (File c : f.listFiles()) {
					deleteFiles(c, deleteFolder, excludeFiles);
				}

				if (!deleteFolder) {
					return;
				}
			}
			// File attributes are logged before the attempt and again on failure, so the record
			// shows the file's state at each point.
			LOGGER.log(Level.INFO, "Attempting to delete file: {0} [Exists: {1}, IsFile: {2}, IsDirectory: {3}, CanWrite: {4}, CanRead: {5}, CanExecute: {6}, Size: {7}, LastModified: {8}]",
					new Object[]{f.getAbsolutePath(), f.exists(), f.isFile(), f.isDirectory(), f.canWrite(), f.canRead(), f.canExecute(), f.length(), f.lastModified()});
			if (!f.delete()) {
				LOGGER.log(Level.SEVERE, "Failed to delete file: {0} [Exists: {1}, IsFile: {2}, IsDirectory: {3}, CanWrite: {4}, CanRead: {5}, CanExecute: {6}, Size: {7}, LastModified: {8}]",
						new Object[]{f.getAbsolutePath(), f.exists(), f.isFile(), f.isDirectory(), f.canWrite(), f.canRead(), f.canExecute(), f.length(), f.lastModified()});
				throw new DataPkgException(new FileNotFoundException("Failed to delete file: " + f));
			} else {
				LOGGER.log(Level.INFO, "Successfully deleted file: {0}", f.getAbsolutePath());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting file: {0}. Exception: {1}", new Object[]{f.getAbsolutePath(), ex});
			throw new DataPkgException("Exception occured while deleting file ", ex);
		}
	}

	/**
	 * Sets JVM-wide defaults for every later HttpsURLConnection in the process, including
	 * connections opened by other code. Server chains are checked by the platform's default trust
	 * manager, and the default hostname verifier is replaced.
	 */
	private static void initSSLFactory() throws DataPkgException {

		// Create a trust manager that validates certificate chains against the installed trust store
		X509TrustManager trustStore;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null);
			trustStore = (X509TrustManager) tmf.getTrustManagers()[0];
		} catch (Exception e) {
			throw new DataPkgException(e);
		}
		// Server checks and the accepted-issuer list are delegated to the default trust manager
		// fetched above.
		TrustManager[] trustCerts = new TrustManager[] { new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trustStore.checkServerTrusted(chain, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return trustStore.getAcceptedIssuers();
			}

			public boolean isClientTrusted(X509Certificate[] cert) {
				return true;
			}

			public boolean isServerTrusted(X509Certificate[] cert) {
				return true;
			}

		}
		};

		// Install the checking trust manager
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String urlHostName, SSLSession session) {
					// Reached only when the host is not a name of the certificate: no other name is accepted
					return false;
				}
			});
		} catch (Exception e) {
			throw new DataPkgException(e);
		}

	}

	/**
	 * Builds the HTTPS login address from the local host name and the fixed port 8443, the same
	 * port createDummyInstallTxt writes as reports.https.port. A host name that cannot be resolved
	 * is wrapped in DataPkgException.
	 */
	public static String getReportsLoginUrl() throws DataPkgException {
		try {
			return "https://"+ InetAddress.getLocalHost().getHostName()+":8443/login/login.jsp";
		} catch (UnknownHostException e) {
			throw new DataPkgException(e);
		}
	}

	/**
	 * Polls every three seconds, for up to 30 minutes, for initialized.lock in the bin folder
	 * beside the working directory. When the file appears, both lock files are deleted, the thread
	 * waits ten seconds and System.exit(0) ends the process. If the time runs out, the method
	 * returns normally. If the HTTPS setup fails, the failure is logged and the method returns
	 * without polling.
	 */
	public static void waitForReportsInitialization() throws DataPkgException {
		try {

			initSSLFactory();

			long t= System.currentTimeMillis();
			// 30 * 60 * 1000 = 1,800,000 ms, which fits in an int before being added to the long
			// start time.
			long end = t+(30*60*1000); // 30 minutes timeout
			while(System.currentTimeMillis() < end) {
				try {
					// The paths are resolved from user.dir on each pass, so the working directory
					// must be a sibling of the bin folder that holds the lock files.
					File initLockfile = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"bin"+File.separator+"initialized.lock");
					File prePkgInit = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"bin"+File.separator+"prepackage.lock");
					if(initLockfile.exists()){
						LOGGER.log(Level.INFO, "Done and dusted with prepackaging at time"+System.currentTimeMillis());
						initLockfile.delete();
						prePkgInit.delete();
						// System.exit does not return, so the finally block below does not run on
						// this path.
						Thread.sleep(10000);
						// Initialization finished, so exit with a success status
						System.exit(0);
					}
				} catch(Exception e) {
					LOGGER.log(Level.INFO, "Error in DataPkgUtil.waitForReportsInitialization----------" + e.getMessage());
				}finally{
					// If initialized.lock is present at this point, both lock files are removed
					// even though the exit path was not reached.
					File initLockfile = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"bin"+File.separator+"initialized.lock");
					File prePkgInit = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"bin"+File.separator+"prepackage.lock");
					if(initLockfile.exists()){
						LOGGER.log(Level.INFO, "Deleting prepackage lock files from finally block. There's a probability that prepackage failed!!");
						initLockfile.delete();
						prePkgInit.delete();
					}
				}
				// This sleep sits outside the inner try, so an InterruptedException here leaves
				// the loop and the outer catch wraps it in DataPkgException.
				Thread.sleep(3000);
			}		 			
		} catch (DataPkgException dpe) {
			LOGGER.log(Level.INFO, "Tried for 10 minutes No use Pls see the Logs");
		}catch(Exception e) {
			throw new DataPkgException(e);
		}
	}


}
