/*
 * Brings up the application as a platform service: create records the server as not yet up and
 * opens a browser, start initializes its components and IAM's TLS settings, stop marks the server
 * down for the tray icon, and destroy does nothing. start hands the post-startup work to a
 * background thread. That thread polls Starter.isStarted until the server is up. On a cold start
 * it uploads the client portal sign-in templates, seeds two sequence values and generates master
 * encryption keys; otherwise it runs the dependent migrations. Either way it then flips the up
 * flags that create and stop set to false. High-availability setup runs on the calling thread at
 * the same time as that polling.
 */
package com.zoho.servicelauncher;

import com.adventnet.iam.IAMPDU;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.cache.cg.CacheInitializer;
import com.zoho.cache.cg.CacheParams;
import com.zoho.creator.license.LicenseImpl;
import com.zoho.creator.live.report.ReportsEnvironmentUtil;
import com.zoho.creator.onpremise.banner.OpNotificationBanner;
import com.zoho.creator.onpremise.ha.AppCreatorHAUtil;
import com.zoho.creator.onpremise.ha.HATakeOverHandler;
import com.zoho.creator.onpremise.migrations.OPCreatorDependantMigrationsHandler;
import com.zoho.creator.onpremise.util.HostedSetupUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.Util;
import com.zoho.sheet2app.external.creator.SheetAppAsCreatorComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.io.FileUtils;

public class BIService implements Service 
{
	
	private static final Logger LOGGER = Logger.getLogger(BIService.class.getName());
	/**
	 * new File(HOMEDIR) throws NullPointerException when the server.home property is unset, so
	 * this class then fails to initialize.
	 */
	private static final String HOMEDIR = System.getProperty("server.home");
	private static final String HOMEDIRPATH = new File(HOMEDIR).getAbsolutePath();
	private static final String CONFPATH = HOMEDIRPATH + File.separator + "conf" + File.separator;
	private static final String TRAYICONCONFPATH = CONFPATH + "trayicon.conf";
	private static final String OSNAME = System.getProperty("os.name");
	
	/**
	 * The master key and IV are written under conf and copied into conf/appcreator;
	 * generateEncryptionKeys looks in both places before creating anything.
	 */
	public static final String PRIMARY_KEY_PATH = CONFPATH;
	public static final String SECONDARY_KEY_PATH = CONFPATH + "appcreator" + File.separator;
	public static final String MASTER_KEY_FILE_NAME = "MasterKey";
	public static final String MASTER_KEY_IV_FILE_NAME = "MasterIv";
	
	/**
	 * The status is written as false before the browser opens; the background thread in start sets
	 * it back to true once the server is up.
	 */
	public void create(DataObject serviceDO) throws Exception
	{
		LOGGER.info("###Browser launching from BISERVICE create ###");
		LaunchBrowser.updateServerstatus(false);
		LaunchBrowser.launchWebBrowser(OSNAME);
		LOGGER.info("###BIService created###");
	}

	/**
	 * Init order matters for failures: initCache rethrows and aborts start before the TLS setup,
	 * while initSheetApp only logs and lets start continue.
	 */
	public void start() throws Exception {
		initSheetApp();
		initCache();
		LicenseImpl.getInstance().initLicenseScheduler();
		ReportsEnvironmentUtil.initDeletionScheduler();
		OpNotificationBanner.refresh();
		LOGGER.info("###About to start BIService###");
		
		// Checks server certificate chains against the installed trust store
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JDK's default trust store, and the first
		// manager it returns is taken as the X509 one.
		tmf.init((KeyStore) null);
		X509ExtendedTrustManager trustStore = (X509ExtendedTrustManager) tmf.getTrustManagers()[0];
		// The Socket and SSLEngine overloads pass through to the default manager as well, so its
		// connection-aware server checks still apply.
		TrustManager[] trustCerts = new TrustManager[] { new X509ExtendedTrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String authType){
			}
 
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				trustStore.checkServerTrusted(certs, authType);
			}
 
			public X509Certificate[] getAcceptedIssuers(){
				return trustStore.getAcceptedIssuers();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType,
					Socket socket) throws CertificateException {
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType,
					SSLEngine engine) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType,
					Socket socket) throws CertificateException {
				trustStore.checkServerTrusted(chain, authType, socket);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType,
					SSLEngine engine) throws CertificateException {
				trustStore.checkServerTrusted(chain, authType, engine);
			}
		} };
		// The protocol is fixed to TLSv1.2, and no key managers are given, so no client
		// certificate is presented.
		SSLContext sc = SSLContext.getInstance("TLSv1.2");
		sc.init(null, trustCerts, new SecureRandom());
		// Only "localhost" or the name from Util.getHostName(false) passes; any other host name is
		// rejected whatever certificate it presents.
		HostnameVerifier hostVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostName, SSLSession session) {
				if (hostName.equals("localhost")
						|| hostName.equals(Util.getHostName(false))) {
					return true;
				}
				return false;
			}
		};
		// IAMPDU receives both the context and the verifier, so IAM calls over HTTPS use these
		// checks rather than the JVM defaults.
		IAMPDU.setSSLTrustStore(sc, hostVerifier);
		LOGGER.log(
				Level.INFO,
				" ******** Certificates for IAM are checked against the installed trust store ******** ");

		// Polls at most 20 times with 3-second sleeps, so it waits about 60 seconds. If
		// Starter.isStarted first turns true on attempt 5, the setup runs after about 12 seconds
		// of sleeping.
		Runnable r = () ->{
			boolean isWindowsOs = OSNAME.toLowerCase().startsWith("windows");
			for (int i = 0; i < 20; i++) {
				if (Starter.isStarted()) {
					// Cold start means first-time setup: templates, sequence seeds and key
					// generation run here instead of migrations.
					if (PersistenceInitializer.isColdStart()) 
					{
						LOGGER.log(Level.SEVERE, "App Server is hosted in: {0}",HostedSetupUtil.SETUP_NAME);
						try {
							updateCLientPortalSigninTemplate();
							// Sequences are seeded only after all eight template uploads succeed;
							// an exception from either step ends the thread before any keys are
							// generated.
							changeSequenceStartValues();
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "ERROR while updating client portal templates or populate zcbasic services: {0}",e.getMessage());
							throw new RuntimeException(e);
						}
						// Outside the try, so its own RuntimeException on an I/O failure also ends
						// this thread, before the tray and browser flags are set.
						generateEncryptionKeys();
					}
					else{
						try 
						{
							LOGGER.log(Level.INFO, ":: runCreatorDependantMigrations STARTED ::");
							new OPCreatorDependantMigrationsHandler().runDependantMigrations();
							LOGGER.log(Level.INFO, ":: runCreatorDependantMigrations END ::");
						} 
						catch (Exception e) 
						{
							LOGGER.log(Level.SEVERE, "Error while running creator dependant migrations ", e);
							throw new RuntimeException(e);
						}
					}
					// Windows is detected here by a lowercase startsWith, while stop checks with
					// contains on two spellings.
					if (isWindowsOs) {
						try {
							Properties trayIconProp = Util.readPropertiesFile(TRAYICONCONFPATH);
							trayIconProp.setProperty("isServerUp", "true");
							Util.writeIntoPropertyFile(TRAYICONCONFPATH, trayIconProp);
							LOGGER.info("Server status has been updated successfully "
									+ " ---> Server is Up");
						} catch (Exception e) {
							// A tray file failure is only logged, so the browser status below is
							// still updated.
							LOGGER.log(Level.SEVERE, "ERROR while updating server status for trayicon : {0}", e.getMessage());
						}
					}
					try {
						LaunchBrowser.updateServerstatus(true);
						LOGGER.info("###Browser launched###");
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"ERROR while updating server status in tempjs : {0}", e.getMessage());
					}
					// Returning after the first successful pass keeps the setup from running
					// twice.
					return;
				}
				LOGGER.info("###Server is not yet started###");
				try 
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, "ERROR making thread sleep in BIService : {0}",e.getMessage());
				}
			}
			// Reached only if all 20 polls find the server not started; it is thrown on the
			// background thread after start has already returned.
			throw new RuntimeException("Templates updating or server status in trayicon conf updating failed");
		};
		new Thread(r).start();
		// Runs right after the poller is launched, without waiting for it, so HA tasks may start
		// before cold-start setup finishes.
		if(AppCreatorHAUtil.isHAEnabled()) {
			if(HATakeOverHandler.isStandbyTakeOver) {
				LOGGER.info("Standby is taking over");
				AppCreatorHAUtil.sendEmailNotification("standbyTakeOver");	
			}
			AppCreatorHAUtil.enableHATask();
			AppCreatorHAUtil.loadHAProps();
			AppCreatorHAUtil.pushFilesToStandby();
		}
		LOGGER.info("###BIService osName###  : " + OSNAME);
		LOGGER.info("###BIService Started###");
	}
	
	/**
	 * An app account is created first because the four client portal uploads need the zaaid
	 * returned by that POST.
	 */
	private void updateCLientPortalSigninTemplate() throws Exception{
		String templateExtension = ".tpl";

		String serviceName = "ZohoCreator" ;
		String zaSignin = "za_signin";
		String zaSigninStatic = "za_signin_static";
		String zaForgotPassword = "za_forgotpwd";
		String zaForgotPasswordStatic = "za_forgotpwd_static";
		String zaAddPassword = "za_add_password";
		String zaAddPasswordStatic = "za_add_password_static";
		String zaResetPassword = "za_reset_password";
		String zaResetPasswordStatic = "za_reset_password_static";

		String iamTemplatePath = HOMEDIRPATH + File.separator 
				+ "webapps" + File.separator
				+ "iam" + File.separator
				+ "WEB-INF" + File.separator
				+ "conf" + File.separator
				+ "Accounts" + File.separator
				+ "data" + File.separator
				+ "system" + File.separator
				+ "screen" ;
		String clientPortalTemplatePath = HOMEDIRPATH + File.separator 
				+ "classes" + File.separator
				+ "template" + File.separator
				+ "clientportal" ;


		// The account is registered as an internal service type, with the same name used as app
		// name and screen name.
		AccountsProto.Account.AppAccount appAccount = AccountsProto.Account.AppAccount.newBuilder().setAppName(serviceName).setScreenName(serviceName).setServiceType(AccountsConstants.OrgType.INTERNAL.getType()).build();
		String zaaid = Accounts.getAppAccountURI("referenceaccount").POST(appAccount).getResourceInstance();

		// The four editable templates come from classes/template/clientportal and attach to the
		// new account; the four static ones come from the IAM screen directory under the fixed
		// reference ids.
		uploadClientPortalTemplate(clientPortalTemplatePath,zaSignin,templateExtension,zaaid,serviceName);
		uploadClientPortalTemplate(clientPortalTemplatePath,zaForgotPassword,templateExtension,zaaid,serviceName);
		uploadClientPortalTemplate(clientPortalTemplatePath,zaAddPassword,templateExtension,zaaid,serviceName);
		uploadClientPortalTemplate(clientPortalTemplatePath,zaResetPassword,templateExtension,zaaid,serviceName);

		uploadClientPortalStaticTemplate(iamTemplatePath,zaSigninStatic,templateExtension);
		uploadClientPortalStaticTemplate(iamTemplatePath,zaForgotPasswordStatic,templateExtension);
		uploadClientPortalStaticTemplate(iamTemplatePath,zaAddPasswordStatic,templateExtension);
		uploadClientPortalStaticTemplate(iamTemplatePath,zaResetPasswordStatic,templateExtension);
	}

	private static void uploadClientPortalTemplate(String templatePath, String templateName, String templateExtension, String zaaid, String serviceName)
			throws Exception {
		// Reads the file with the platform default charset, since no encoding is given; a missing
		// file throws and aborts the whole upload sequence.
		String html = FileUtils.readFileToString(new File(templatePath + File.separator + templateName + templateExtension));
		AccountsProto.Account.AppAccount.Template t = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html)
				.setTemplateName(templateName).setTemplateType(0).build();

		// The criteria limits the POST to the app account whose APP_NAME equals serviceName.
		RestProtoUtil
				.POST(Accounts.getTemplateURI("referenceaccount", zaaid).getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, serviceName)).build(), t);
		LOGGER.log(Level.INFO, "{0} template updated successfully", templateName);
	}

	private static void uploadClientPortalStaticTemplate(String templatePath, String templateName, String templateExtension)
			throws Exception {
		String html = FileUtils.readFileToString(new File(templatePath + File.separator + templateName + templateExtension));
		AccountsProto.Account.AppAccount.Template t = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html)
				.setTemplateName(templateName).setTemplateType(0).build();
		// No criteria here: the static template goes to the fixed
		// "referenceaccount"/"referencezaaid" pair.
		RestProtoUtil.POST(Accounts.getTemplateURI("referenceaccount", "referencezaaid"), t);
		LOGGER.log(Level.INFO, "{0} template updated successfully", templateName);
	}

	/**
	 * Sets the Sheet2App component's paths relative to the server directory and initializes it.
	 */
	private static void initSheetApp() 
	{
		LOGGER.info("###About to Init Sheet2App ###");
		try{
			// "../" is resolved against the process working directory, not server.home, so these
			// paths depend on where the server is launched from.
			String serverHome = "../";
			String propertiesFilePath = serverHome + "/conf";

			SheetAppAsCreatorComponent.setPropertiesPath(propertiesFilePath);
			
			String asposeLicensePath = serverHome + File.separator + "licenses";
			SheetAppAsCreatorComponent.setAsposeLicensePath(asposeLicensePath);
			
			String zlabsPath = serverHome + File.separator + "zlabs-runtime";
			SheetAppAsCreatorComponent.setZlabsPath(zlabsPath);

			SheetAppAsCreatorComponent.init();
			// The CSRF names and client resource path are set after init().
			SheetAppAsCreatorComponent.setCsrfParamName("zccpn");
			SheetAppAsCreatorComponent.setCsrfCookieName("zccpn");
			SheetAppAsCreatorComponent.setClientResourcesPath("/on-premise-client");


		} 
		catch(Exception e)
		{
			// Only the message is logged; start continues with Sheet2App possibly uninitialized.
			LOGGER.log(Level.SEVERE,"ERROR while intialize SheetAPP --> {0} ",new Object[] {e.getMessage()});
		}

	}
	/**
	 * Inserts SeqGenState rows with current batch ends of 100000 for Custom_Workflow.FUNCTION_ID
	 * and 999999999999 for PageComponent.PAGE_COMPONENT_ID. It is called only on a cold start.
	 */
	private void changeSequenceStartValues() throws DataAccessException
	{
		DataObject DO = new WritableDataObject();
		Row CusWF = new Row("SeqGenState");
		CusWF.set("SEQNAME", "Custom_Workflow.FUNCTION_ID");
		CusWF.set("CURRENTBATCHEND", "100000");
		DO.addRow(CusWF);

		Row PageComp = new Row("SeqGenState");
		PageComp.set("SEQNAME", "PageComponent.PAGE_COMPONENT_ID");
		PageComp.set("CURRENTBATCHEND", "999999999999");
		DO.addRow(PageComp);
		DataAccess.add(DO);
	}
	/**
	 * The cache config and DTD paths are relative to the working directory, like those in
	 * initSheetApp.
	 */
	private static void initCache(){

		LOGGER.info("###About to Init Cache ###");
		try{
			CacheParams CacheObj = new CacheParams();
			Set<String> confFiles = new HashSet<String>();
			confFiles.add("../conf/appcreator/cache-conf.xml");
			CacheObj.setDtdFile("../conf/cache-conf.dtd");
			CacheObj.setConfFilesPath(confFiles);
			CacheInitializer.initialize(CacheObj);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"ERROR while intialize Cache --> {0} ",new Object[] {e.getMessage()});
			// Rethrown so start fails rather than running without a cache.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Writes isServerUp=false only on Windows, matching the true value the start thread writes
	 * there.
	 */
	public void stop() throws Exception{
		if(OSNAME.contains("windows") || OSNAME.contains("Windows")) 
		{
			Properties trayIconProp = Util.readPropertiesFile(TRAYICONCONFPATH);
			trayIconProp.setProperty("isServerUp", "false");
			Util.writeIntoPropertyFile(TRAYICONCONFPATH, trayIconProp);
			LOGGER.info("Server status has been updated successfully "
					+ " ---> Server is down");
		}
	}

	public void destroy() throws Exception {}
	
	/**
	 * Generation happens only when neither the conf nor the conf/appcreator master key exists; the
	 * IV files are not checked.
	 */
	private static void generateEncryptionKeys(){
		File masterFile = new File(PRIMARY_KEY_PATH + MASTER_KEY_FILE_NAME);
		File masterIVFile = new File (PRIMARY_KEY_PATH + MASTER_KEY_IV_FILE_NAME);
		if (!masterFile.exists() && !new File(SECONDARY_KEY_PATH + MASTER_KEY_FILE_NAME).exists()){
			// Opening both streams creates or truncates both files before anything is written.
			try (FileOutputStream masterWriter = new FileOutputStream(masterFile);
					FileOutputStream masterIVWriter = new FileOutputStream(masterIVFile);
					){
			LOGGER.log(Level.INFO,"GENERATING MASTER KEYS");
			masterWriter.write(RandomGenerator.getAESKey());
			masterWriter.flush();
			masterFile.createNewFile();
			// The copy comes after flush, so the conf/appcreator copy holds the written key bytes.
			FileUtils.copyFileToDirectory(masterFile, new File(SECONDARY_KEY_PATH));
			LOGGER.log(Level.INFO,"MASTER KEY GENERATED");
			masterIVWriter.write(RandomGenerator.getAESIV());
			masterIVWriter.flush();
			masterIVFile.createNewFile();
			FileUtils.copyFileToDirectory(masterIVFile, new File(SECONDARY_KEY_PATH));
			LOGGER.log(Level.INFO," MASTER IV GENERATED");
			
		}catch(IOException e){
			LOGGER.log(Level.SEVERE, " :: EXCEPTION IN GENERATING MASTER_KEYS :: {0}", e.getMessage());
			// Partial keys would make a later run skip the generation
			masterFile.delete();
			new File(SECONDARY_KEY_PATH + MASTER_KEY_FILE_NAME).delete();
			throw new RuntimeException(e);
		}
	}
		else {
			// This branch is hit whenever a key already exists in either location, leaving the key
			// and IV files untouched.
			LOGGER.log(Level.SEVERE, " :: MASTER_KEY ALREADY EXISTS :: ");
		}
	}
}
