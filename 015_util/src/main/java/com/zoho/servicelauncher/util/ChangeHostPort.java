package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.Consumer;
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

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChangeHostPort
{
        
    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());
    private static String separator = File.separator;
    
    
	private static final String CONTROLLER_SERVER_XML_PATH = ".."+separator+"ColDB"+separator+"conf"+separator+"server.xml";

	static String REPORTSSECUTITYPROPFILEPATH=".."+separator+"webapps"+separator+"ROOT"+separator+"WEB-INF"+separator+"security-properties.xml";
	static String IAMSECUTITYPROPFILEPATH=".."+separator+"webapps"+separator+"iam"+separator+"WEB-INF"+separator+"security-properties.xml";

	static String APPPROPFILEPATH=".."+separator+"conf"+separator+"app.properties";
	static String ZADOMAINFILEPATH=".."+separator+"conf"+separator+"domain"+separator+"zadomain.properties";
	static String CONFPROPFILEPATH=".."+separator+"conf"+separator+"configuration.properties";
	static String PORTPROPFILEPATH=".."+separator+"conf"+separator+"port.properties";
	static String REPORTSSERVERFILEPATH=".."+separator+"conf"+separator+"server.xml";
        static String REPORTSAPPHOME = "..";
	
	static String INSTALLJS=".."+separator+"conf"+separator+"install.js";
        
        private static final String IAM_OPCONF_YAML = ".."+File.separator+"conf"+File.separator+"onpremise_configurations.yml";
	
        static String OP_COMMON_JS=".."+separator+"op_files"+separator+"op_common.js";

	static String IAM_COMMON_JS=".."+separator+"webapps"+separator+"iam"+separator+"v2"+separator+"components"+separator+"js"+separator+"common_profile.js";

    public static final String INSTALL_TXT = ".." + File.separator + "conf" + File.separator + "install.txt";
        private static final String PDF_FONT_FILE = ".." + File.separator + "conf" + File.separator + "pdffontstyles.properties";
        public static Boolean isJIRASW_OP_PLUGIN = new File(".."+separator+"quicksetupjira.lock").exists();
        static String protocol;
	static String hostName;
	static String accountsHttpPort;
	static String accountsHttpsPort;
	static String reportsHttpPort;
	static String reportsHttpsPort;
	static String sLauncherHttpPort;
	static String sLauncherHttpsPort;
	static String dbPort;
	
	static boolean isInstallShield = false;
	static boolean isSilentInstall = false;
	
	public static void main(String[] args){
		
		try{
			if(!HandShakeUtil.isServerListening())
			{
				if(args.length < 1){
					String osName = System.getProperty("os.name");
					if(osName.equals("Linux")||osName.equals("Mac OS X")){
					LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: sh changeHostPort.sh <port number>");
					}else{
					LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: changeHostPort.bat <port number>");
					}
					System.exit(1);
				}
				updateFontPath();
                Properties portProperties = Util.readPropertiesFile(PORTPROPFILEPATH);
                Properties installTxtProp = new Properties();
                
				reportsHttpsPort = args[0];
				LOGGER.log(Level.INFO, "Arguments length : {0}", args.length);
				
				for(String tempVal : args)
				{
				    LOGGER.log(Level.INFO, "Arguments in order : {0}", tempVal);
				}
				
				
				if(args.length == 2 || args.length == 7) {
					isInstallShield = (args[1] != null && args[1].equals("true"));
					isSilentInstall = (args[1] != null && args[1].equals("silent"));
					if(isJIRASW_OP_PLUGIN){
						isSilentInstall = true;
					}
				}
				
				if(args[0].equals("-1"))
				{
					reportsHttpsPort= portProperties.getProperty("reports.https.port").trim();
				}
				Pattern pattern = Pattern.compile("[0-9]*");
				Matcher matcher = pattern.matcher(reportsHttpsPort);
				boolean validPort = matcher.matches();
				if(isSilentInstall) {
					if(!validPort) {
						LOGGER.log(Level.INFO, "Please enter a valid integer value");
						System.exit(1);
					}
					if(!checkPortAvailability(Integer.parseInt(reportsHttpsPort), true)) {
						LOGGER.log(Level.INFO, "HTTPs Port {0} is occupied currently.  Proceeding with next available port", reportsHttpsPort);
					}
					reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
					LOGGER.log(Level.INFO, "Final HTTPS port used is : {0}", reportsHttpsPort);
				}
				if(!isInstallShield && !isSilentInstall)
				{
					if(!validPort)
					{
						LOGGER.log(Level.INFO, "Please enter a valid integer value");
						System.exit(1);// no i18n
					}
					if(!checkPortAvailability(Integer.parseInt(reportsHttpsPort), true))
					{
						
						LOGGER.log(Level.INFO, "HTTPs Port "+reportsHttpsPort+" is occupied currently.  Please try another port");
						System.exit(1);
					}
				}
				if(args[0].equals("-1")){
					
					boolean isLooped = true;
					char input='\u0000';
					Scanner s = new Scanner( System.in );
					while(isLooped || !validPort){
						if(!validPort){
							LOGGER.info("Please enter a valid integer value"); //no i18n
							input = 'y';
						}else if(!checkPortAvailability(Integer.parseInt(reportsHttpsPort), true)){
							LOGGER.info("HTTPs Port "+reportsHttpsPort+" is occupied currently.  Would you like to enter another port? [y/n]"); //no i18n
							input = s.next().charAt(0);
						}
						if( input == 'y' || input == 'Y'){
							LOGGER.info("Enter the port number"); //no i18n
	                    	reportsHttpsPort = s.next();
						}
	                    else if(input == 'n' || input == 'N'){
	                    	LOGGER.info("Exiting the process.."); //no i18n
	                    	System.exit(1);
	                    }
	                    matcher = pattern.matcher(reportsHttpsPort);
						validPort = matcher.matches();
						if(validPort && (checkPortAvailability(Integer.parseInt(reportsHttpsPort), true))){
							isLooped = false;
						}
					}				
				}
				hostName = Util.getHostName();
				LOGGER.log(Level.INFO, "Reports Installed in  : " + hostName);
				
				protocol = "true".equals(portProperties.getProperty("enable.https"))? "https": "http";
				LOGGER.log(Level.INFO, "Protocol  : " + protocol);
				

				if(args.length == 7 && isInstallShield) {
					LOGGER.log(Level.INFO, "HTTPS port considered is: {0}", reportsHttpsPort);
					reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
					LOGGER.log(Level.INFO, "HTTPS port configued is : {0}", reportsHttpsPort);
				}
				
				portProperties.setProperty("reports.https.port", reportsHttpsPort);
				portProperties.setProperty("iam.https.port", reportsHttpsPort);
				
				String tempRepHttpPort = (args.length == 7 && pattern.matcher(args[2]).matches()) ? args[2] : portProperties.getProperty("reports.http.port");
				LOGGER.log(Level.INFO, "HTTP port considered is: {0}", tempRepHttpPort);
				
				reportsHttpPort = checkAndReturnValidPort(tempRepHttpPort);
				
				
				portProperties.setProperty("reports.http.port", reportsHttpPort);
				portProperties.setProperty("iam.http.port", reportsHttpPort);
				
				installTxtProp.setProperty("reports.https.port", reportsHttpsPort);
				Util.writeIntoPropertyFile(INSTALL_TXT, installTxtProp, false);
				
				LOGGER.log(Level.INFO, "HTTP port configued is : {0}", reportsHttpPort);

				if(isInstallShield) {
				    String tempDBport = (args.length == 7 && pattern.matcher(args[3]).matches()) ? args[3] : portProperties.getProperty("db.port");
				    LOGGER.log(Level.INFO, "DB port considered is: {0}", tempDBport);
				
				    dbPort = checkAndReturnValidPort(tempDBport);
                
				    portProperties.setProperty("db.port", dbPort);
                
				    LOGGER.log(Level.INFO, "DB Port configued is: {0}", dbPort);
				}
				
				String controllerHttpsPortRepKey = "coldb.controller.https.port";
                ChangeHostPort.findAvailablePortAndWrite(controllerHttpsPortRepKey, 4, pattern, portProperties, ChangeHostPort::updateControllerHttpsPort, args);
                ChangeHostPort.updateGrpcPortInController(pattern, portProperties, args);
                ChangeHostPort.updateGrpcPortInAnalytics(pattern, portProperties, args);
                
				updateIAMProperties();
				
				if(isInstallShield) {
					Util.updateDBParams(dbPort);
					Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
					Util.updatePropInXMLFile(IAMSECUTITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
					
					Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "property", "name", "disable.service.url.throttles", "value", "true");
				}
				replaceInstallJs();				
				ChangeHostPort.updateReportsAppProperties();				
				Util.updateServerXml(REPORTSSERVERFILEPATH, reportsHttpsPort, reportsHttpPort);
				Util.findAndReplaceInFile(OP_COMMON_JS, "':\\d{3,5}'", "':"+reportsHttpsPort+"'");
				if(new File(IAM_COMMON_JS).exists()) {
					Util.findAndReplaceInFile(IAM_COMMON_JS, "':\\d{3,5}'", "':"+reportsHttpsPort+"'");
				}
				Util.updateKeyValuePair(ZADOMAINFILEPATH, "SERVER_ALIAS_URL", ChangeHostPort.getReportsUrl(true, true, false));
				LOGGER.log(Level.INFO, "Port configuration completed.");	
			}
			else
			{
				LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
				LOGGER.log(Level.INFO, "| Server seems to be running. Please shutdown server and try invoking the script |");
				LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
			}
		}catch (Exception e) { 
            LOGGER.log(Level.INFO, "Exception  : " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
    }

	public static void updateGrpcPortInController(Pattern pattern, Properties portProperties, String... args) {
		String portProperty = "coldb.controller.grpc.port";
		Path grpcConfigPath = Paths.get("..", "ColDB", "conf", "PC", "GRPC", "grpc_config.json");
		ChangeHostPort.updateGrpcPort(pattern, grpcConfigPath, portProperty, portProperties, 5, args);
	}

	public static void updateGrpcPortInAnalytics(Pattern pattern, Properties portProperties, String... args) {
		String portProperty = "analytics.grpc.port";
		Path grpcConfigPath = Paths.get("..", "conf", "PC", "GRPC", "grpc_config.json");
		ChangeHostPort.updateGrpcPort(pattern, grpcConfigPath, portProperty, portProperties, 6, args);
	}

	private static void updateGrpcPort(Pattern pattern, Path grpcConfigPath, String portProperty, Properties portProperties, int argIdx, String... args) {
		Consumer<String> portConsumer = grpcPort -> CodeBlockExecutor.runAsUnchecked(() -> {
			try (BufferedReader br = Files.newBufferedReader(grpcConfigPath)) {
				JSONTokener jsonTokener = new JSONTokener(br);
				JSONObject grpcConfig = new JSONObject(jsonTokener);
				grpcConfig.getJSONObject("grpc_servers").getJSONObject("default").put("port", Integer.parseInt(grpcPort));
				br.close();
				Files.write(grpcConfigPath, grpcConfig.toString(2).getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
			}
		});
		ChangeHostPort.findAvailablePortAndWrite(portProperty, argIdx, pattern, portProperties, portConsumer, args);
	}
	
	private static void findAvailablePortAndWrite(String portProperty, int argIdx, Pattern pattern, Properties portProperties, Consumer<String> portConsumer, String... args) {
		String tempPort = (args.length == 7 && pattern.matcher(args[argIdx]).matches()) ? args[argIdx] : portProperties.getProperty(portProperty);
		LOGGER.log(Level.INFO, "Already configured port: {0}, port property: {1}", new Object[] {tempPort, portProperty});

		String finalPort = checkAndReturnValidPort(tempPort);
		portProperties.setProperty(portProperty, finalPort);
		Util.writeIntoPropertyFile(PORTPROPFILEPATH, portProperties, false);

		portConsumer.accept(finalPort);
		LOGGER.log(Level.INFO, "Selected port: {0}, port property: {1}", new Object[] {finalPort, portProperty});
	}
	
	public static void updateControllerHttpsPort(String port) {
	    
		try {
			LOGGER.log(Level.INFO, "Going to update controller https port.");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// no external entities are resolved while parsing
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(CONTROLLER_SERVER_XML_PATH);
			Node connectorStr = doc.getElementsByTagName("Connector").item(0);
			NamedNodeMap attr = connectorStr.getAttributes();

			Node nodeAttr = attr.getNamedItem("port");
			nodeAttr.setTextContent(port);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(CONTROLLER_SERVER_XML_PATH));

			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Controller https port updated successfully. New Port -> {0}", port);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to update controller https port.", e);
		}

    }
    
        public static void updateFontPath() 
        {
            LOGGER.info("----------------------FONT PATH UPDATION STARTS------------------------");
            Properties fontProperties = Util.readPropertiesFile(PDF_FONT_FILE);
            Enumeration<Object> keys = fontProperties.keys();
            String value = null;
            String key = null;
            Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
            String staticPath=Boolean.parseBoolean(properties.getProperty("use.compression", "false"))?separator+properties.getProperty("static.js.version", ""):"";
            while(keys.hasMoreElements())
            {
                key = keys.nextElement().toString();
                try {
                    value = new File(REPORTSAPPHOME+separator+"webapps"+separator+"ROOT"+staticPath+separator+"themes"+separator+"common"+separator+"fonts").getCanonicalPath()+separator+(new File(fontProperties.getProperty(key)).getName());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                fontProperties.setProperty(key, value);
            }
            Util.writeIntoPropertyFile(PDF_FONT_FILE, fontProperties, false);
            LOGGER.info("----------------------FONT PATH UPDATION ENDS------------------------");
        }
        
        public static void updateIAMProperties() throws Exception
        {
            String reportsUrl= ChangeHostPort.getReportsUrl(true, true, false);
            ChangeHostPort.updateIAMProperties(reportsUrl);
        }
        
        public static void updateIAMProperties(String reportsUrl) throws Exception
	{
            Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
            
            Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
            Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

            Map zropMap = (Map) iamConfMap.get("zrop");
            if(zropMap == null)
			{
                zropMap = new HashMap();
            }
            Map templateMap = new HashMap();
            
            zropMap.put("url", reportsUrl);
			templateMap.put("htmlfiles", new File(ChangeHostPort.REPORTSAPPHOME+separator+"conf"+separator+"Accounts"+separator+"data"+separator+"system"+separator+"screen").getCanonicalPath());
			templateMap.put("i18nfiles", new File(ChangeHostPort.REPORTSAPPHOME+separator+"lib"+separator+"iam"+separator+"resources").getCanonicalPath());

            zropMap.put("templates", templateMap);
            iamConfMap.put("zrop", zropMap);
                        
            aaaServerMap.put("url", reportsUrl + "/iam");
            sysConfMap.put("iam.server.url", ChangeHostPort.getIAMUrl(true, true, true));
            
            Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
	}
	
	
	public static String getIAMUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost){
    	return ChangeHostPort.getReportsUrl(appendProtocol, isSecure, useLocalhost)+ "/iam";
    }
   
	public static String getReportsUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost){
		if(hostName == null){
			hostName = Util.getHostName();
		}
		String tempProtocol = isSecure? "https": "http";
		Properties portProperties = Util.readPropertiesFile(PORTPROPFILEPATH);
		if(reportsHttpsPort == null)
 		{
 			reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
		}
 		
 		if(reportsHttpPort == null)
 		{
 			reportsHttpPort = portProperties.getProperty("reports.http.port").trim();
 		}
		String tempPort = isSecure? reportsHttpsPort:reportsHttpPort; 		
 		
		return((appendProtocol?tempProtocol+"://":"")+(useLocalhost?"localhost":hostName)+":"+tempPort);
	}
	
	public static void updateReportsAppProperties()
	{
		LOGGER.log(Level.INFO, "About to update file : " + APPPROPFILEPATH);
		String iamUrl = ChangeHostPort.getIAMUrl(false, false, true);
		String reporstUrl = ChangeHostPort.getReportsUrl(false, true, true);//Report Url
		String reportsFullUrl = ChangeHostPort.getReportsUrl(true, true, false);
		try
		{
			Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
			properties.setProperty("static.css.host", reporstUrl);
			properties.setProperty("analytics.server.url", ChangeHostPort.getReportsUrl(false, true, false));
			properties.setProperty("static.js.host", reporstUrl);
			properties.setProperty("server.url", reporstUrl);
			properties.setProperty("gapp.embedgadget.url", reportsFullUrl);
			properties.setProperty("gapp.gadget.url", reportsFullUrl);
			properties.setProperty("gadgets.server.url", reportsFullUrl);
			properties.setProperty("zapp.cloud.url", reportsFullUrl+"/");
			properties.setProperty("app.contextPath",new File(ChangeHostPort.REPORTSAPPHOME+separator+"webapps"+separator+"ROOT").getCanonicalPath());
			properties.setProperty("root.webinf.path",new File(ChangeHostPort.REPORTSAPPHOME+separator+"webapps"+separator+"ROOT"+separator+"WEB-INF").getCanonicalPath());
			
			
			if(isInstallShield) {
				properties.setProperty("zdb.domain.login.iamserver.internal", iamUrl);
				properties.setProperty("zdb.domain.login.iamserver", iamUrl);			
			}

			Util.writeIntoPropertyFile(APPPROPFILEPATH, properties, false);
			LOGGER.log(Level.INFO, "Successfully updated file : " + APPPROPFILEPATH);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while updating file : " + APPPROPFILEPATH);
			e.printStackTrace();
		}
	}

	
	public static boolean checkPortAvailability(int portNum, boolean tcp) 
	{
		if( portNum < 0 )
			return false;

		try 
		{
			if (tcp) 
			{
				ServerSocket sock = new ServerSocket(portNum);
				sock.close();
			}
			else 
			{
				DatagramSocket ds = new DatagramSocket(portNum);
				ds.close();
			}
			
			return true;
		}
		catch (Exception ex) 
		{
			return false;
		}
	}
	
	public static String checkAndReturnValidPort(String webPort) 
	{
		int portNum = Integer.parseInt(webPort);
		boolean portAvbl = false;
		while(!portAvbl) {
			if(!checkPortAvailability(portNum,true)) {
				portNum += 10;
				if(portNum > 65535) {
					throw new IllegalArgumentException("No free port from " + webPort);
				}
			} else {
				portAvbl = true;
			}
		}
		return portNum+"";
	}
	
	public static void replaceInstallJs(){
		String reportsHttpUrl = ChangeHostPort.getReportsUrl(true, false, true);
		String reportsHttpsUrl = ChangeHostPort.getReportsUrl(true, true, false);
		
		Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
		String jsStaticVersion=Boolean.parseBoolean(properties.getProperty("use.compression", "false"))?properties.getProperty("static.js.version", ""):"";
		replaceInstallJs(reportsHttpUrl, reportsHttpsUrl, jsStaticVersion);
	}
	
	
	public static void replaceInstallJs(String reportsHttpUrl, String reportsHttpsUrl)
	{
		String jsStaticVersion=AppResources.getBoolean("use.compression")?AppResources.getProperty("static.js.version", ""):"";
		replaceInstallJs(reportsHttpUrl, reportsHttpsUrl,jsStaticVersion);
	}
	
	
	public static void replaceInstallJs(String reportsHttpUrl, String reportsHttpsUrl, String jsStaticVersion)
	{
		PrintWriter printWriter= null;
		try
		{
			String installStr = "var reportsHttpUrl = '"+reportsHttpUrl+"';";
			installStr+="var reportsHttpsUrl = '"+reportsHttpsUrl+"';";
			installStr+="var jsStaticVersion = '"+jsStaticVersion+"';";

			printWriter = new PrintWriter(INSTALLJS);
			printWriter.print(installStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				printWriter.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}	
}
