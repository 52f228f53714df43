/*
 * Runs as a command-line tool that creates a read-only role in the bundled Postgres database and
 * can then grant or revoke host access through PostgresConfUtil. main parses the username, the
 * password, an optional mode and an optional host, creates the user, and then runs the grant or
 * revoke step. createReadOnlyUser loads the system properties, exits if an external database is
 * configured, sets up RelationalAPI, starts the database only if it is stopped, creates the user,
 * and stops the database in a finally block. Every failure path ends with System.exit(1).
 */
package com.zoho.servicelauncher.util;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;

import java.io.IOException;
import java.util.Properties;

public class PostgresUserCreator {

    public static void main(String[] args) {
        // Both the username and the password are required; fewer than two arguments prints the
        // usage text and exits with 1.
        if (args.length < 2) {
            printUsage();
            System.exit(1);
        }

        String userName = args[0];
        String password = args[1];
        String mode = null;
        String host = "localhost";
        
        if (args.length >= 3) {
            mode = args[2].toLowerCase();
        }
        if(args.length == 4) {
        	host = args[3];
        }

        PostgresUserCreator creator = new PostgresUserCreator();
        // The user is created before the mode is checked, so an unknown mode still creates the
        // user and only then exits with 1.
        creator.createReadOnlyUser(userName, password);

        try {
            if ("--grant".equals(mode)) {
                creator.grantAccessIfHostProvided(host, userName);
            } else if ("--revoke".equals(mode)) {
                creator.revokeAccessIfHostProvided(host);
            } else if (mode != null) {
                ConsoleOut.println("Unknown mode: " + mode);
                printUsage();
                System.exit(1);
            }
        } catch (IOException e) {
            ConsoleOut.println("Error during grant/revoke operation: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        // The explicit exit 0 ends the process with success once the user has been created and any
        // grant or revoke step has finished.
        System.exit(0);
    }

    private static void printUsage() {
        ConsoleOut.println("Usage:");
        ConsoleOut.println("  PostgresUserCreator <username> <password> [--grant|--revoke] [host]");
        ConsoleOut.println("Examples:");
        ConsoleOut.println("  PostgresUserCreator readonly_user pass123");
        ConsoleOut.println("  PostgresUserCreator readonly_user pass123 --grant 10.0.0.1/32");
        ConsoleOut.println("  postgresUserCreator readonly_user pass123 --revoke 10.0.0.1/32");
    }

    public void grantAccessIfHostProvided(String host, String userName) throws IOException {
        // From main the host is never null, but an empty fourth argument is blank, so the grant is
        // skipped with a message.
        if (host != null && !host.isBlank()) {
            // Grants the "all" database entry to this user from the given host with md5
            // authentication and connection type "host".
            PostgresConfUtil.grantAccessForHost(host, "all", userName, "md5", "host", true);
        } else {
            ConsoleOut.println("Host not provided; skipping grant access.");
        }
    }

    public void revokeAccessIfHostProvided(String host) throws IOException {
        if (host != null && !host.isBlank()) {
            PostgresConfUtil.revokeAccessForHost(host, "all", true, "md5");
        } else {
            ConsoleOut.println("Host not provided; skipping revoke access.");
        }
    }

    public void createReadOnlyUser(String userName, String password) {
       // Throwable is caught so that any error, even one from class loading, prints its message
       // and stack trace and exits with 1.
       try {
        	Starter.loadSystemProperties();
    		if (OPConfJson.getInstance().isExternalDB()){
    			ConsoleOut.println("Postgres ReadOnly User Creation is supported only for Bundled Database");
    			System.exit(1);
    		}
    		// RelationalAPI must be set up from the conf path before getDBAdapter and the database
    		// properties can be used.
    		PersistenceInitializer.initializeRelationalAPI(OPConstants.CONF_PATH);
    		Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
    	    String url = dbProps.getProperty("url");
    		// startDB throws if the server is already running; because that call comes before the
    		// inner try, stopDB is not reached in that case and the running server is left alone.
    		startDB(url, userName);
    		try{
    			Properties userProperties = new Properties();
    			userProperties.put("algorithm", "md5");
    			// The user-creation class is loaded by name through the thread's context class
    			// loader and created with its no-argument constructor.
    			CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(CreatePostgresDBUser.class.getName()).newInstance();
    			createDBUser.createUser(RelationalAPI.getInstance().getDBAdapter(), url, "postgres", "DB_SUPERUSER_PASSWORD", userName, password, "readonly", userProperties);	
    		}
    		finally{
    			// The finally block stops the database even when user creation throws, so the
    			// process never leaves the server it started still running.
    			stopDB(url, userName);
    		}
    	} 
       catch(Throwable e){
	         ConsoleOut.println(e.getMessage());
	         e.printStackTrace();
	         System.exit(1);
        }
    }

	private void stopDB(String url, String userName) throws Exception {
		RelationalAPI.getInstance().getDBAdapter().stopDB(url, userName, null);
	}

	private static void startDB(String url, String userName) throws Exception {
		if(!RelationalAPI.getInstance().getDBAdapter().getDBInitializer().isServerStarted()){
			RelationalAPI.getInstance().getDBAdapter().startDB(url, userName, null);
		}
		else{
			throw new IllegalStateException("DB Server seems to be running. Please stop the DB Server and retry.");
		}
	}
}
