/*
 * Runs the lifecycle hooks for a service whose create, start and stop steps depend on settings
 * from OPConfJson. On create, unless several app servers are configured, it calls
 * LaunchBrowser.updateServerStatus(false) and then opens a browser for the host OS name. On start,
 * unless standalone IAM mode is on, it first sets up the sheet-app component and then starts the
 * license scheduler. On Windows, stop marks the server as down in the tray-icon properties file,
 * and destroy does nothing.
 */
package com.zoho.servicelauncher;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.conf.Configuration;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.creator.license.LicenseImpl;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.Util;
import com.zoho.sheet2app.external.creator.SheetAppAsCreatorComponent;
import com.zoho.sheet2app.external.creator.SheetAppConfiguration;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BIService implements Service
{
	private static final Logger LOGGER = Logger.getLogger(BIService.class.getName());

	public void create(DataObject serviceDO) throws Exception
	{
		LOGGER.info("About to create BIService");
		// The browser is opened only when several app servers are not configured, and the status
		// is always updated before the launch.
		if(!OPConfJson.getInstance().isMultipleAppServer())
		{
			LOGGER.info(":: Launching Browser ::");//No I18N
			LaunchBrowser.updateServerStatus(false);
			LaunchBrowser.launchWebBrowser(System.getProperty("os.name"));
		}
		LOGGER.info("BIService created");
	}

	public void start()throws Exception
	{
		LOGGER.info("About to start BIService");
		// In standalone IAM mode neither step runs; because initSheetApp catches its own
		// exceptions, the license scheduler still starts when sheet-app setup fails.
		if(!OPConfJson.getInstance().isStandAloneIAM()) {
			initSheetApp();
			LicenseImpl.getInstance().initLicenseScheduler();
		}
		LOGGER.info("BIService Started");
	}

	public void stop()throws Exception
	{
		// This read-modify-write changes only the isServerUp key and keeps every other key that
		// the tray-icon file already holds.
		if(OPConstants.OSType.isWindows()) 
		{
			Properties trayIconProp= Util.readPropertiesFile(OPConstants.WIN_TRAY_ICON_CONF_PATH);
			trayIconProp.setProperty("isServerUp", "false");
			Util.writeIntoPropertyFile(OPConstants.WIN_TRAY_ICON_CONF_PATH, trayIconProp);
			LOGGER.info("Server status has been updated successfully  ---> Server is down");//No I18N
		}
	}

	public void destroy() throws Exception
	{
	}
	
	/**
	 * All paths come from app.home, so "/opt/app" gives "/opt/app/conf" and "/opt/app/licenses";
	 * any failure is logged with its message only and is not rethrown, so start goes on.
	 */
	private static void initSheetApp() {
        LOGGER.info("###About to Init Sheet2App ###");
        try {
            String webInfPath = Configuration.getString("app.home");
            String sheetappPropertiesFilePath = webInfPath + "/conf";
            String asposeLicensePath = webInfPath + "/licenses";
            String clientResourcesPath = "/on-premise-client"; // No I18N
            SheetAppConfiguration config = new SheetAppConfiguration()
                                        .setPropertiesPath(sheetappPropertiesFilePath)
                                        .setAsposeLicensePath(asposeLicensePath)
                                        .setClientResourcesPath(clientResourcesPath)
                                        .setCsrfCookieName("zccpn") //No I18N
                                        .setCsrfParamName("zccpn");//No I18N
            SheetAppAsCreatorComponent.create(config);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ERROR while initializing SheetAPP --> {0} ", new Object[]{e.getMessage()});
        }
	}

}
