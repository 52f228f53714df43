/*
 * Drives the desktop launch and the startup of the server as a framework-managed service. create
 * marks the server as not up and opens a browser for the current OS. start then installs the TLS
 * context and hostname check used for IAM calls. Unless the install is a standalone IAM server, it
 * also initialises the spreadsheet-to-app component and the deletion scheduler. It then starts the
 * license scheduler and marks the server as up as its last step. stop acts only on Windows, where
 * it records the down state in the tray-icon properties file.
 */
package com.zoho.servicelauncher;

import com.adventnet.iam.IAMPDU;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.creator.license.LicenseImpl;
import com.zoho.creator.live.report.ReportsEnvironmentUtil;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.Util;
import com.zoho.sheet2app.external.creator.SheetAppAsCreatorComponent;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class BIService implements Service {

    private static final Logger LOGGER = Logger.getLogger(BIService.class.getName());

	@Override
	public void create(DataObject serviceDO) throws Exception {
		LOGGER.info("###About to create BIService###");
        LOGGER.info(":: Launching Browser ::");
        // The status goes to false here and back to true only as the final step of start, so any
        // exception thrown in start leaves it false.
        LaunchBrowser.updateServerStatus(false);
		LaunchBrowser.launchWebBrowser(System.getProperty("os.name"));
		LOGGER.info("###BIService created###");
	}

	@Override
	public void start() throws Exception {
		LOGGER.info("###About to start BIService###");

		// Runs before every other start step; if it throws, start aborts before the schedulers
		// run.
		sslCertIssuePatchForIAM();

		if(!OPConfJson.getInstance().isStandAloneIAM()){
			initSheetApp();
			ReportsEnvironmentUtil.initDeletionScheduler();
		}

		LicenseImpl.getInstance().initLicenseScheduler();
		LOGGER.info("###BIService Started###");
		LaunchBrowser.updateServerStatus(true);
	}

	@Override
	public void stop() throws Exception {
		if (OPConstants.OSType.isWindows()) {
			Properties trayIconProp = Util.readPropertiesFile(OPConstants.WIN_TRAY_ICON_CONF_PATH);
			trayIconProp.setProperty("isServerUp", "false");
			Util.writeIntoPropertyFile(OPConstants.WIN_TRAY_ICON_CONF_PATH, trayIconProp);
			LOGGER.info("Server status has been updated successfully  ---> Server is down");
		}
	}

	@Override
	public void destroy() throws Exception {
	}

	private static void sslCertIssuePatchForIAM() throws NoSuchAlgorithmException, KeyManagementException{

		SSLContext sc = SSLContext.getInstance("TLSv1.2");
		// Null key and trust managers make JSSE use its default key store and default trust store.
		sc.init(null, null, new SecureRandom());
		String iamHostName = Util.getHostFromURL(OPConfJson.getInstance().getIAMUrl(), false);

		// Accepts a host only when it equals localhost or the host parsed from the configured IAM
		// URL exactly; String.equals is case-sensitive, so LocalHost is rejected.
		HostnameVerifier hostVerifier = (String hostName, SSLSession session) -> {
			return (hostName.equals("localhost") || hostName.equals(iamHostName));
	    };
		IAMPDU.setSSLTrustStore(sc, hostVerifier);
		LOGGER.log(Level.INFO, " ******** SSL context with default trust store configured for IAM ******** ");
	}

	private static void initSheetApp() {
		LOGGER.info("###About to Init Sheet2App ###");
		try{
			String serverHome = "../";
			String propertiesFilePath = serverHome + "/conf";
			SheetAppAsCreatorComponent.setPropertiesPath(propertiesFilePath);

			String asposeLicensePath = serverHome + File.separator + "licenses";
			SheetAppAsCreatorComponent.setAsposeLicensePath(asposeLicensePath);

			String zlabsPath = serverHome + File.separator + "zlabs-runtime";
			SheetAppAsCreatorComponent.setZlabsPath(zlabsPath);

			SheetAppAsCreatorComponent.init();
			SheetAppAsCreatorComponent.setCsrfParamName("zccpn");
			SheetAppAsCreatorComponent.setCsrfCookieName("zccpn");
			SheetAppAsCreatorComponent.setClientResourcesPath("/on-premise-client");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "ERROR while initializing SheetAPP --> {0} ", new Object[]{e.getMessage()});
		}
	}

 }
