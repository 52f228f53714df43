/*
 * Reconfigures the installed server's ports from the command line, but only while the server is
 * stopped. main takes an HTTPS port, or -1 to reuse the port in port.properties, and checks it. It
 * then settles HTTP, DB and controller ports and rewrites port.properties, install.txt, both
 * server.xml files, the IAM YAML, app.properties, install.js, two JavaScript files and the domain
 * properties. The port and host values live in static fields that main fills first; getReportsUrl
 * and getIAMUrl build every URL from them, reading port.properties only when a field is still
 * null. A port counts as free if a socket can briefly bind to it; otherwise the search steps by
 * 10.
 */
package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChangeHostPort {
    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());

    private static String separator = File.separator;
    /**
     * Every path is relative to "..", so it resolves against the parent of the process's current
     * working directory rather than any fixed install location.
     */
    private static final String CONTROLLER_SERVER_XML_PATH = ".."+separator+"ColDB"+separator+"conf"+separator+"server.xml";
    static String REPORTSSECUTITYPROPFILEPATH = ".."+separator+"webapps"+separator+"ROOT"+separator+"WEB-INF"+separator+"security-properties.xml";
    static String IAMSECUTITYPROPFILEPATH = ".."+separator+"webapps"+separator+"iam"+separator+"WEB-INF"+separator+"security-properties.xml";
    static String APPPROPFILEPATH = ".."+separator+"conf"+separator+"app.properties";
    static String ZADOMAINFILEPATH = ".."+separator+"conf"+separator+"domain"+separator+"zadomain.properties";
    static String CONFPROPFILEPATH = ".."+separator+"conf"+separator+"configuration.properties";
    static String PORTPROPFILEPATH = ".."+separator+"conf"+separator+"port.properties";
    static String REPORTSSERVERFILEPATH = ".."+separator+"conf"+separator+"server.xml";
    static String REPORTSAPPHOME =   "..";
    static String INSTALLJS = ".."+separator+"conf"+separator+"install.js";
    private static final String IAM_OPCONF_YAML =  ".."+File.separator+"conf"+File.separator+"onpremise_configurations.yml";
    static String OP_COMMON_JS =  ".."+separator+"op_files"+separator+"op_common.js";
    static String IAM_COMMON_JS =  ".."+separator+"webapps"+separator+"iam"+separator+"v2"+separator+"components"+separator+"js"+separator+"common_profile.js";
    public static final String INSTALL_TXT = ".."+File.separator+"conf"+File.separator+"install.txt";
    private static final String PDF_FONT_FILE = ".." + File.separator + "conf" + File.separator + "pdffontstyles.properties";
    /**
     * Evaluated once, when the class loads, from the presence of a lock file. When true, any run
     * with 2 or 5 arguments is forced into silent mode.
     */
    public static Boolean isJIRASW_OP_PLUGIN = new File(".." + separator + "quicksetupjira.lock").exists();


    /**
     * Shared state: main writes these fields and the URL builders read them, so the update methods
     * give correct URLs only after main has settled the ports.
     */
    static String protocol,hostName,accountsHttpPort,accountsHttpsPort,reportsHttpPort,reportsHttpsPort;
    static String sLauncherHttpPort,sLauncherHttpsPort,dbPort;
    static String controllerHttpsPort;
    /**
     * Both flags change only from args[1], and only in runs with 2 or 5 arguments; with 1 argument
     * the run stays interactive.
     */
    static boolean isInstallShield = false;
    static boolean isSilentInstall = false;

    @SuppressWarnings({"rawtypes", "resource"})
    public static void main( String[] args ) {
        // Port changes are made only when no server answers the handshake; otherwise main just
        // prints the banner and returns without touching any file.
        try {
            // Handshake
            if (!HandShakeUtil.isServerListening()) {
                // At least the HTTPS port argument is required. The usage hint is picked by OS
                // name, and the process exits with status 1.
                if(args.length<1){
                    String osName = System.getProperty("os.name");
                    if(osName.equals("Linux") || osName.equals("Mac OS X")) {
                        LOGGER.log(Level.INFO,"Port Configuration parameters not given properly. "+"\nUsage: "+ "sh changeHostPort.sh <port number>");
                    } else {
                        LOGGER.log(Level.INFO,"Port Configuration parameters not given properly. "+"\nUsage: "+ "changeHostPort.bat <port number>");
                    }
                    System.exit(1);    
                }
                
			    // Font paths are rewritten before any port is checked, so this change persists
			    // even when a later check exits.
			    updateFontPath();
                Properties portProperties = Util.readPropertiesFile(PORTPROPFILEPATH);
                Properties installTxtProp = new Properties();

                // args[0] is the HTTPS port, or "-1", which means start from the stored port and
                // prompt interactively (see the loop further down).
                reportsHttpsPort = args[0];
                LOGGER.log(Level.INFO, "Arguments length : {0}", args.length);
                for(String tempVal : args) {
                    LOGGER.log(Level.INFO, "Arguments in order : {0}", tempVal);
                }
                // Accepted layouts: 1 argument (port); 2 arguments (port, mode); 5 arguments
                // (port, mode, HTTP port, DB port, controller port). A mode of "true" selects
                // install-shield mode, "silent" selects silent mode, and any other value leaves
                // both false.
                if(args.length == 2 || args.length == 5) {
                    isInstallShield = (args[1] != null && args[1].equals("true"));
                    isSilentInstall = args[1] != null && args[1].equals("silent");
                    if(isJIRASW_OP_PLUGIN) {
                        isSilentInstall = true;
                    }
                }
                if (args[0].equals("-1")) {
                    reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
                }
                // The pattern "[0-9]*" also matches an empty string. An empty port therefore
                // passes here, then throws NumberFormatException in parseInt, and the outer catch
                // exits with status 1.
                Pattern  pattern = Pattern.compile( "[0-9]*" );
                Matcher matcher = pattern.matcher(reportsHttpsPort);
                boolean validPort = matcher.matches();

                // In silent mode an occupied port is not fatal: the port moves to the next free
                // one in steps of 10. For example, if 8443 is busy and 8453 is free, 8453 is used.
                if(isSilentInstall) {
                    if(!validPort) {
                        LOGGER.log(Level.INFO,"Please enter a valid integer value");
                        System.exit(1);
                    }
                    if(!checkPortAvailability(Integer.parseInt(reportsHttpsPort),true))
                    {
                        LOGGER.log(Level.INFO,"HTTPs Port {0} is occupied currently.  Proceeding with next available port", reportsHttpsPort);
                    }
                    reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
                    LOGGER.log(Level.INFO,"Final HTTPS port used is : {0}",reportsHttpsPort);
                }
                // Interactive runs treat an occupied port as fatal instead. Install-shield runs
                // skip both checks here; their HTTPS port is re-probed further down, and only when
                // 5 arguments are given.
                if(!isInstallShield && !isSilentInstall){
                    if(!validPort) {
                        LOGGER.log(Level.INFO,"Please enter a valid integer value");
                        System.exit(1);
                    }
                    if(!checkPortAvailability(Integer.parseInt(reportsHttpsPort),true))
                    {
                        LOGGER.log(Level.INFO,"HTTPs Port "+reportsHttpsPort+" is occupied currently.  Please try another port");
                        System.exit(1);
                    }
                }
                // With -1 the user is prompted until the port is numeric and binds. "n" exits. Any
                // answer other than y or n re-checks the current port without asking for a new
                // one.
                if (args[0].equals("-1")) {
                    boolean isLooped = true;
                    char input = 0;
                    Scanner s = new Scanner(System.in);
                    while (isLooped || !(validPort)) {
                        if (!validPort) {
                            LOGGER.info("Please enter a valid integer value");
                            input = 'y';
                        } else if (!checkPortAvailability(Integer.parseInt(reportsHttpsPort), true)) {
                            LOGGER.info("HTTPs Port " + reportsHttpsPort + " is occupied currently.  Would you like to enter another port? [y/n]");
                            input = s.next().charAt(0);
                        }
                        if (input == 'y' || input == 'Y')
                        {
                            LOGGER.info("Enter the port number");
                            reportsHttpsPort = s.next();
                        }
                        else if (input == 'n' || input == 'N') {
                            LOGGER.info("Exiting the process..");
                            System.exit(1);
                        }
                        matcher = pattern.matcher(reportsHttpsPort);
                        validPort = matcher.matches();
                        if (validPort && checkPortAvailability(Integer.parseInt(reportsHttpsPort), true)) {
                            isLooped = false;
                        }
                    }
                }
                // The host name is resolved here, before any URL is built, so getReportsUrl does
                // not have to look it up itself.
                hostName = Util.getHostName();
                LOGGER.log(Level.INFO,"Reports Installed in  : "+hostName);
                protocol = "true".equals(portProperties.getProperty("enable.https")) ? "https" : "http";
                LOGGER.log(Level.INFO,"Protocol  : "+protocol);

                // Install-shield runs with 5 arguments are not probed above, so their HTTPS port
                // is made free here.
                if (args.length == 5 && isInstallShield) {
                    LOGGER.log(Level.INFO, "HTTPS port considered is: {0}", reportsHttpsPort);
                    reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
                    LOGGER.log(Level.INFO, "HTTPS port configued is : {0}", reportsHttpsPort);
                }
                // The reports and iam keys always get the same HTTPS port; the HTTP keys below are
                // paired the same way.
                portProperties.setProperty("reports.https.port", reportsHttpsPort);
                portProperties.setProperty("iam.https.port", reportsHttpsPort);


                // A 5-argument run takes args[2] when it is numeric and otherwise falls back to
                // port.properties. In either case checkAndReturnValidPort may step the value up to
                // a free port.
                String tempRepHttpPort = args.length==5 && (pattern.matcher(args[2]).matches()) ? args[2] : portProperties.getProperty("reports.http.port");
                LOGGER.log(Level.INFO, "HTTP port considered is: {0}", tempRepHttpPort);
                reportsHttpPort=checkAndReturnValidPort(tempRepHttpPort);
                portProperties.setProperty("reports.http.port",reportsHttpPort);
                portProperties.setProperty("iam.http.port",reportsHttpPort);
                // install.txt is given a property set that holds only the HTTPS port.
                installTxtProp.setProperty("reports.https.port", reportsHttpsPort);
                Util.writeIntoPropertyFile(INSTALL_TXT, installTxtProp, false);
                
                LOGGER.log(Level.INFO, "HTTP port configued is : {0}", reportsHttpPort);

                // The DB port is resolved only in install-shield mode. Otherwise dbPort stays null
                // and db.port keeps its stored value.
                if (isInstallShield) {
                    String tempDBport = args.length==5 && (pattern.matcher(args[3]).matches()) ? args[3] : portProperties.getProperty("db.port");
                    LOGGER.log(Level.INFO, "DB port considered is: {0}",tempDBport);
                    dbPort=checkAndReturnValidPort(tempDBport);
                    portProperties.setProperty("db.port",dbPort);
                    LOGGER.log(Level.INFO, "DB Port configued is: {0}",dbPort);
                }
                // The controller port is resolved in every mode, from args[4] on a numeric
                // 5-argument run or from port.properties otherwise.
                String tempControllerHttpPort = args.length==5 && (pattern.matcher(args[4]).matches()) ? args[4] : portProperties.getProperty("coldb.controller.https.port");
                LOGGER.log(Level.INFO, "controller https port considered is: {0}",tempControllerHttpPort);
                controllerHttpsPort = checkAndReturnValidPort(tempControllerHttpPort);
                portProperties.setProperty("coldb.controller.https.port",controllerHttpsPort);
                // port.properties is saved only once all ports are settled, and before the
                // URL-based updates below, because getReportsUrl reads this file.
                Util.writeIntoPropertyFile(PORTPROPFILEPATH,portProperties,false);
                updateControllerHttpsPort(controllerHttpsPort);
                LOGGER.log(Level.INFO, "controller https port configued is: {0}",controllerHttpsPort);
                updateIAMProperties();
                if(isInstallShield)
                {
                    Util.updateDBParams(dbPort);
                    Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH,"property","name", "com.adventnet.iam.internal.server","value",getIAMUrl(true, false, true));
                    Util.updatePropInXMLFile(IAMSECUTITYPROPFILEPATH,"property","name", "com.adventnet.iam.internal.server","value",getIAMUrl(true, false, true));
                    Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH,"property","name", "disable.service.url.throttles","value","true");                    
                }
                replaceInstallJs();
                updateReportsAppProperties();
                Util.updateServerXml(REPORTSSERVERFILEPATH,reportsHttpsPort,reportsHttpPort) ;
				// Only a quoted colon followed by 3 to 5 digits is replaced, e.g. ':8443' becomes
				// ':9443'.
				Util.findAndReplaceInFile(OP_COMMON_JS, "':\\d{3,5}'", "':"+reportsHttpsPort+"'");
                // The IAM profile script may be absent from an installation, so it is rewritten
                // only when present.
                if(new File(IAM_COMMON_JS).exists()) {
                    Util.findAndReplaceInFile(IAM_COMMON_JS, "':\\d{3,5}'", "':"+reportsHttpsPort+"'");
                }
                Util.updateKeyValuePair(ZADOMAINFILEPATH,"SERVER_ALIAS_URL",getReportsUrl(true, true, false));

                LOGGER.log(Level.INFO,"Port configuration completed.");
           } else {
                LOGGER.log(Level.INFO,"---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO,"| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO,"---------------------------------------------------------------------------------");
            }
        }catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception  : "+e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Updates the new port in Controller server.xml
     */
    public static void updateControllerHttpsPort(String port) {
        try {
            LOGGER.log(Level.INFO,"Going to update controller https port.");
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document doc = docBuilder.parse(CONTROLLER_SERVER_XML_PATH);

            // Only the port attribute of the first Connector element is changed. If the file has
            // no Connector, item(0) returns null and the resulting exception is logged below,
            // leaving the file unchanged.
            Node connectorStr = doc.getElementsByTagName("Connector").item(0);
            final NamedNodeMap attr = connectorStr.getAttributes();
            final Node nodeAttr = attr.getNamedItem("port");
            nodeAttr.setTextContent(port);

            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final Transformer transformer = transformerFactory.newTransformer();
            final DOMSource source = new DOMSource(doc);
            final StreamResult result = new StreamResult(new File(CONTROLLER_SERVER_XML_PATH));
            // The whole document is serialised back over the same file. Errors are caught here, so
            // a failure does not stop main.
            transformer.transform(source, result);
            LOGGER.log(Level.INFO, "Controller https port updated successfully. New Port -> {0}", port);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to update controller https port.", e);
        }
    }
    public static void updateFontPath() {
        LOGGER.info("----------------------FONT PATH UPDATION STARTS------------------------");
        Properties fontProperties = Util.readPropertiesFile(PDF_FONT_FILE);
        Enumeration<Object> keys = fontProperties.keys();
        String value = null;
        String key = null;
        // When use.compression is true, a separator plus the static.js.version value is inserted
        // after ROOT. Otherwise the path goes straight from ROOT to themes.
        String staticPath = AppResources.getBoolean("use.compression") ? separator  + AppResources.getProperty("static.js.version", ""):"";
        while (keys.hasMoreElements()) {
            key = keys.nextElement().toString();
            try {
                // Only the file name of each stored value is kept and joined to the canonical
                // fonts directory. For example, "a/b/Arial.ttf" becomes
                // "<install>/webapps/ROOT/themes/common/fonts/Arial.ttf".
                value = new File(REPORTSAPPHOME + separator + "webapps" + separator + "ROOT" + staticPath + separator + "themes" + separator + "common" + separator +"fonts").getCanonicalPath() + separator + new File(fontProperties.getProperty(key)).getName();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fontProperties.setProperty(key, value);
        }
        Util.writeIntoPropertyFile(PDF_FONT_FILE, fontProperties, false);
        LOGGER.info("----------------------FONT PATH UPDATION ENDS------------------------");
    }


    public static void updateIAMProperties() throws Exception {
        String reportsUrl = ChangeHostPort.getReportsUrl(true, true, false);
        updateIAMProperties(reportsUrl);
    }
    /**
     * Update properties of IAM in 'onpremise_configurations.yml'
     *
     */
    public static void updateIAMProperties(String reportsUrl) throws Exception {

        // zrop properties
        // templates.htmlfiles
        // templates.i18nfiles
        // url

        // AAAServer properties
        // system.configurations.iam.server.url
        // url

        Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
        // The aaaserver and system.configurations maps are used without a null check, so both must
        // already be present in the YAML; only zrop is created when missing.
        Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
        Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
        Map zropMap = (Map) iamConfMap.get("zrop");

        if (zropMap == null) {
            zropMap = new HashMap();
        }
        // A new templates map replaces any existing one on each run, so template keys other than
        // htmlfiles and i18nfiles are dropped.
        Map templateMap = new HashMap();

        zropMap.put("url", reportsUrl);
        templateMap.put("htmlfiles", new File(REPORTSAPPHOME + separator + "conf"  + separator + "Accounts" + separator + "data" + separator+"system"+separator+"screen").getCanonicalPath());
        templateMap.put("i18nfiles", new File(REPORTSAPPHOME + separator + "lib"  + separator + "iam" + separator + "resources").getCanonicalPath());

        zropMap.put("templates", templateMap);
        iamConfMap.put("zrop", zropMap);

        aaaServerMap.put("url", reportsUrl + "/iam");
        sysConfMap.put("iam.server.url", getIAMUrl(true, true, true));

        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
    }


    /**
     * Returns the IAM url, which is the Reports url followed by "/iam"
     */
    public static String getIAMUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost) {
        return getReportsUrl(appendProtocol, isSecure, useLocalhost) + "/iam";
    }

    /**
     * This method is to return the Reports url based on above three arguments
     * @param appendProtocol, do require to append protocol
     * @param isSecure, true if sslport else http port
     * @param useLocalhost, false will return hostname else localhost
     * @return reportsUrl
     */
    public static String getReportsUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost) {
        // The host is looked up lazily, so callers that bypass main still get a host name.
        if(hostName == null) {
            hostName = Util.getHostName();
        }
        String tempProtocol = isSecure ? "https" : "http";
        Properties portProperties = Util.readPropertiesFile(PORTPROPFILEPATH);
        //Fall back to port.properties when the https port is not set
        if(reportsHttpsPort == null) {
            // The fallback caches the stored port in the static field, so later calls keep using
            // it even if port.properties changes.
            reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
        }
        //Fall back to port.properties when the http port is not set
        if(reportsHttpPort == null) {
            reportsHttpPort = portProperties.getProperty("reports.http.port").trim();
        }
        String tempPort = isSecure ? reportsHttpsPort : reportsHttpPort;
        return (appendProtocol ? tempProtocol + "://" : "") + (useLocalhost ? "localhost" : hostName) + ":" + tempPort;
    }

    /**
     * Update the properties required for Reports Application
     * This requires the reports.https.port value in PORTPROPFILEPATH
     */
    public static void updateReportsAppProperties() {
        LOGGER.log(Level.INFO,"About to update file : "+APPPROPFILEPATH);
        // No protocol, HTTP port, localhost: for example "localhost:8080/iam". It is written only
        // in install-shield mode.
        String iamUrl = ChangeHostPort.getIAMUrl(false, false, true);

        String reporstUrl = ChangeHostPort.getReportsUrl(false, true, true);
        String reportsFullUrl = ChangeHostPort.getReportsUrl(true, true, false);
        try {
            Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
            properties.setProperty("static.css.host",reporstUrl);
            properties.setProperty("static.js.host",reporstUrl);
            properties.setProperty("server.url",reporstUrl);
            properties.setProperty("gapp.embedgadget.url",reportsFullUrl);
            properties.setProperty("gapp.gadget.url",reportsFullUrl);
            properties.setProperty("gadgets.server.url",reportsFullUrl);
            // Only zapp.cloud.url gets a trailing slash.
            properties.setProperty("zapp.cloud.url",reportsFullUrl+"/");
            properties.setProperty("app.contextPath", new File(REPORTSAPPHOME + separator + "webapps" + separator + "ROOT").getCanonicalPath());
            properties.setProperty("root.webinf.path", new File(REPORTSAPPHOME + separator + "webapps" + separator + "ROOT" + separator + "WEB-INF").getCanonicalPath());
            if(isInstallShield) {
                properties.setProperty("zdb.domain.login.iamserver.internal",iamUrl);
                properties.setProperty("zdb.domain.login.iamserver",iamUrl);
            }
            Util.writeIntoPropertyFile(APPPROPFILEPATH,properties, false);
            LOGGER.log(Level.INFO,"Successfully updated file : "+APPPROPFILEPATH);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while updating file : "+APPPROPFILEPATH);
            e.printStackTrace();
        }
    }

    /**
     * This is method to check availability of the port
     */
    public static boolean checkPortAvailability(int portNum,boolean tcp) {
        // Negative ports are rejected up front. Port 0 binds an ephemeral port and reports true.
        if(portNum<0) {
            return false;
        }
        try
        {
            if (tcp) {
                // Binding on all interfaces and closing at once tests whether the port is free.
                // Any exception, including an out-of-range port or a permission error, returns
                // false.
                ServerSocket sock = new ServerSocket(portNum);
                sock.close();
            } else {
                DatagramSocket ds = new DatagramSocket(portNum);
                ds.close();
            }

            return true;
        }
        catch( Exception ex )
        {
            return false;
        }
    }

    /**
     * This method derives the port and returns the valid port number
     * @param webPort
     * @return portNum
     */
    public static String checkAndReturnValidPort(String webPort){
        // A non-numeric value throws NumberFormatException, and stepping past 65535 throws
        // IllegalArgumentException. For example, if 8443 is taken and 8453 is free, the result is
        // "8453".
        int portNum = Integer.parseInt(webPort);
        boolean portAvbl = false;
        while(!portAvbl)
        {
            if(!checkPortAvailability(portNum,true))
            {
                // The search moves in steps of 10, not 1, and throws once it passes 65535.
                portNum +=10;
                if(portNum > 65535) {
                    throw new IllegalArgumentException("No free port from " + webPort);
                }
            }
            else
            {
                portAvbl = true;
            }
        }
        return (portNum+"");
    }

    /**
     * Will replace the install.js file with the new https host url
     */
    public static void replaceInstallJs() {
        // The HTTP URL uses localhost while the HTTPS URL uses the real host name.
        String reportsHttpUrl = ChangeHostPort.getReportsUrl(true, false, true);
        String reportsHttpsUrl = ChangeHostPort.getReportsUrl(true, true, false);
        replaceInstallJs(reportsHttpUrl,reportsHttpsUrl);
    }
    /**
     * Will replace the install.js file with the new https host url
     *
     * @param reportsHttpUrl
     * @param reportsHttpsUrl
     */
    public static void replaceInstallJs(String reportsHttpUrl, String reportsHttpsUrl) {
        PrintWriter printWriter = null;
        try {
            String installStr = "var reportsHttpUrl = '"+reportsHttpUrl+"';";
            installStr+="var reportsHttpsUrl = '"+reportsHttpsUrl+"';";
            printWriter = new PrintWriter(INSTALLJS);
            printWriter.print(installStr);
            printWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                // The close is repeated in finally for the path where print throws; closing an
                // already closed PrintWriter has no effect.
                printWriter.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
