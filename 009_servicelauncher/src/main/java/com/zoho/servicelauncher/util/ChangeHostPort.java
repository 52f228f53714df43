package com.zoho.servicelauncher.util;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class is utilized for changing the port number in service conf files, before start of service and replacing the old port number with the new one.
 * <br> <br>
 * Note: On warm start, or when no single port argument is given, the host configuration modifier is invoked instead
 */


public class ChangeHostPort
{
	private static final Logger  LOGGER = Logger.getLogger(ChangeHostPort.class.getName());

	public static void main(String[] args) throws Exception 
	{
		try 
		{
			// Config is never rewritten while the service runs; exit code 1 tells the caller
			// nothing was changed.
			if (Util.isServiceRunning(true))
			{
				System.exit(1);
			}

			// A warm start, or any argument count other than exactly one, goes to
			// CreatorHostConfModifier, which applies its own argument rules.
			if (Util.isWarmStart() || args.length != 1)
			{
				CreatorHostConfModifier.main(args);
				return;
			}
			String creatorHttpsPort = args[0];
				
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher matcher = pattern.matcher(creatorHttpsPort);
			boolean validPort = matcher.matches();
			if(!validPort)
			{
				LOGGER.log(Level.INFO,"Please enter a valid port value");
				System.exit(1);
			}
			
			// The HTTPS port must be free before any configuration is written.
			if(HostConfValidator.isPortUnavailable(creatorHttpsPort,true,false)) 
			{
				LOGGER.log(Level.INFO,"HTTPs Port {0} is occupied currently.  Please try another port",creatorHttpsPort);
				System.exit(1);
			}
			
			String creatorDBPort = getFreeDBPort();
			LOGGER.log(Level.INFO,"Bundled postgres DBPort --> {0}",creatorDBPort);

			//Setting DB info
			OPUtils.configureDB(OPConfJson.getInstance().getDBServerId(), OPConfJson.getInstance().getDBHost(), creatorDBPort, OPConfJson.getInstance().getDBUserName(), OPUtils.getPropFromDBParams("password"), OPConstants.DBType.PGSQL, null);
			// The password read from the DB params is also stored in the conf JSON, so the saved
			// file carries it.
			OPConfJson.getInstance().setDBPassword(OPUtils.getPropFromDBParams("password") );

			//Setting Instance info
			LOGGER.log(Level.INFO,"Service instance port --> {0}",creatorHttpsPort);
			OPUtils.configureInstanceInfo(InetAddress.getLocalHost().getHostName(), creatorHttpsPort, OPConstants.SERVER_HOME);
			OPConfJson.getInstance().save();
			LOGGER.log(Level.INFO,"Port configuration completed.");
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO, "Exception while configuring port ", e);
			// The exception is logged and then rethrown, so the caller still sees the failure.
			throw e;
		}
	}
	
	/**
	 * Probes upward from 37788 in steps of 10 until a port is reported free on loopback, e.g.
	 * 37788, then 37798, then 37808.
	 */
	public static String getFreeDBPort() {
		
		int portNum = Integer.parseInt(OPConstants.DEFAULT_DB_PORT);
		boolean portAvbl = false;
		
		do {
			boolean isPortUnavailable = HostConfValidator.isPortUnavailable(String.valueOf(portNum), true, true);
			if (isPortUnavailable) {
				portNum = portNum + 10;
			}
			else {
				portAvbl = true;
			}
		}while(!portAvbl);
		
		return String.valueOf(portNum);
	}
	
}
