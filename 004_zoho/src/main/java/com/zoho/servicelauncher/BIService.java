/*
 * Hooks the BI service into the service framework's lifecycle. create updates the server status,
 * opens a web browser and installs a TLS setup for calls made through IAMPDU; start sets up
 * Sheet2App unless IAM runs standalone, then starts the license scheduler. stop only writes
 * isServerUp=false into the Windows tray-icon properties, and destroy does nothing. Because create
 * installs the TLS context, it is in place before anything start triggers.
 */
package com.zoho.servicelauncher;

import com.adventnet.iam.IAMPDU;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.conf.Configuration;
import com.zoho.creator.license.LicenseImpl;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.Util;
import com.zoho.sheet2app.external.creator.SheetAppAsCreatorComponent;
import com.zoho.sheet2app.external.creator.SheetAppConfiguration;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public class BIService implements Service {

    private static final Logger LOGGER = Logger.getLogger(BIService.class.getName());

    @Override
    public void create(DataObject serviceDO) throws Exception {
        LOGGER.info("About to create BIService");
        LOGGER.info(":: Launching Browser ::");

        LaunchBrowser.updateServerStatus(false);
        LaunchBrowser.launchWebBrowser(System.getProperty("os.name"));

        // The TLS setup is installed during create, so it exists before start's work begins.
        sslCertIssuePatchForIAM();
        LOGGER.info("BIService created");
    }

    @Override
    public void start() throws Exception {
        LOGGER.info("About to start BIService");
        // Sheet2App is skipped in standalone IAM mode, but the license scheduler starts in both
        // modes.
        if(!OPConfJson.getInstance().isStandAloneIAM()){
            initSheetApp();
        }
        LicenseImpl.getInstance().initLicenseScheduler();
        LOGGER.info("BIService Started");
    }

    @Override
    public void stop() throws Exception {
        // Reads the whole properties file and writes it back, so other tray settings are kept and
        // only isServerUp changes.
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

    /**
     * Builds a TLSv1.2 context whose server-certificate checks are handed to the JVM's default
     * trust store, pairs it with a hostname check for "localhost" and the IAM host, and registers
     * both with IAMPDU.
     */
    private static void sslCertIssuePatchForIAM() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // Create a trust manager that validates certificate chains against the installed trust store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);
        // Takes the first trust manager the factory returns and casts it to
        // X509ExtendedTrustManager, so every checkServerTrusted overload below can forward to it.
        X509ExtendedTrustManager trustStore = (X509ExtendedTrustManager) tmf.getTrustManagers()[0];
        TrustManager[] trustCerts = new TrustManager[]{
            new X509ExtendedTrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return trustStore.getAcceptedIssuers();
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    trustStore.checkServerTrusted(certs, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }

                // The Socket and SSLEngine forms forward to the matching default overloads, so the
                // default store still runs any endpoint checks it makes for those connections.
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    trustStore.checkServerTrusted(chain, authType, socket);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    trustStore.checkServerTrusted(chain, authType, engine);
                }
            }
        };

        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // Null key managers mean this context presents no client certificate of its own.
        sc.init(null, trustCerts, new SecureRandom());

        // The allowed IAM host comes from the configured IAM URL, so changing that URL also
        // changes which host passes the check.
        String iamHostName = Util.getHostFromURL(OPConfJson.getInstance().getIAMUrl(), false);

        // accept only localhost and the IAM host
        HostnameVerifier hostVerifier = (String hostName, SSLSession session) -> hostName.equals("localhost") || hostName.equals(iamHostName);

        IAMPDU.setSSLTrustStore(sc, hostVerifier);

        LOGGER.log(Level.INFO, " ******** Certificates for IAM are checked against the installed trust store ******** ");
    }

    /**
     * Sets up Sheet2App from paths under app.home; for example, app.home "/opt/app" gives
     * "/opt/app/conf" and "/opt/app/licenses". Any exception is logged with its message only and
     * is not rethrown, so start goes on to the license scheduler.
     */
    private static void initSheetApp() {
        LOGGER.info("###About to Init Sheet2App ###");
        try {
            String webInfPath = Configuration.getString("app.home");
            String sheetappPropertiesFilePath = webInfPath + "/conf";
            String asposeLicensePath = webInfPath + "/licenses";
            String clientResourcesPath = "/on-premise-client";

            SheetAppConfiguration config
                    = new SheetAppConfiguration()
                            .setPropertiesPath(sheetappPropertiesFilePath)
                            .setAsposeLicensePath(asposeLicensePath)
                            .setClientResourcesPath(clientResourcesPath)
                            .setCsrfCookieName("zccpn")
                            .setCsrfParamName("zccpn");
            SheetAppAsCreatorComponent.create(config);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ERROR while initializing SheetAPP --> {0} ", new Object[]{e.getMessage()});
        }
    }
}
