/*
 * Runs an interactive console menu for viewing and changing the Creator URL, the IAM URL (offered
 * only with multiple app servers), the server port and the DB port. The constructor builds a
 * numbered menu template and sets the static out and reader inherited from ConsoleInputValidator,
 * which every prompt method uses, so it must run before invoke. invoke redraws the menu with the
 * current values until Exit is chosen. Each confirmed change updates the in-memory value and is
 * persisted at once through save.
 */
package com.zoho.servicelauncher.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class HostConfConsole extends ConsoleInputValidator {

	public static final String URL_UPDATE_CONFIRMATION = "Entered URL : {0} \nUpdate this URL as {1}? (Y/N)";
	public static final String PORT_UPDATE_CONFIRMATION = "Entered Port : {0} \nUpdate this port as {1}? (Y/N)";

	/**
	 * These start with the stored configuration and change in memory only after the user confirms;
	 * each change is then written by save, so later edits build on values that may not yet be
	 * persisted if a save failed.
	 */
	private String creatorUrl = OPConfJson.getInstance().getCreatorUrl();
	private String iamUrl = OPConfJson.getInstance().getIAMUrl();
	private String serverPort = OPConfJson.getInstance().getInstancePort();
	private String dbPort = OPConfJson.getInstance().getDBPort();

	/**
	 * These codes are compile-time constants so they can serve as case labels, independent of the
	 * index the user sees.
	 */
	private final int creatorURLOption = 1;
	private final int iamURLOption = 2;
	private final int serverPortOption = 3;
	private final int dbPortOption = 4;
	private final int exitOption = 5;

	private final boolean isMAS = OPConfJson.getInstance().isMultipleAppServer();
	private final boolean isDBStartEnabled = OPConfJson.getInstance().usingBundledDBFromThisServer();

	private String availableOptions = "";
	private String note = "";

	/**
	 * Maps the displayed index to an option code, because the IAM entry is skipped without
	 * multiple app servers. For example, without it 1 is the Creator URL, 2 the server port, 3 the
	 * DB port and 4 Exit; with it, the indices run from 1 to 5.
	 */
	private final HashMap<Integer, Integer> optionsMap;

	public static void main(String[] args) throws IOException {
		HostConfConsole console = new HostConfConsole();
		console.invoke();
	}

	public HostConfConsole() {
		note += "Note :\n";
		note += "   -> Access URLs - URLs for accessing AppCreator and IAM\n";
		note += "   -> Server Port - Port in which the service listens in this machine\n";
		note += "   -> URL should start with `https://` & also if 443 is the port, it won't be in URL\n";
		note += "   -> Port number should be 443 or >1024 or <65535\n";
		note += ENTER_CHOICE;

		optionsMap = new HashMap<>();
		// These replace the shared static streams, so each new console redirects every inherited
		// prompt.
		fOut = new FileOutputStream(FileDescriptor.out);
		out = new PrintStream(new BufferedOutputStream(fOut), true);
		reader = new BufferedReader(new InputStreamReader(System.in));

		int option = 1;

		String printPrefix = "   ";

		// {1} to {4} are left as MessageFormat placeholders and filled on each redraw in invoke;
		// index {0} is never used and gets an empty string.
		availableOptions += printPrefix + (option) + ". " + CreatorHostConfModifier.CREATOR_URL_LABEL + " - {1}\n";
		optionsMap.put(option++, creatorURLOption);

		if (isMAS) {
			availableOptions += printPrefix + (option) + ". " + CreatorHostConfModifier.IAM_URL_LABEL + " - {2}\n";
			optionsMap.put(option++, iamURLOption);
		}

		availableOptions += printPrefix + (option) + ". " + CreatorHostConfModifier.SERVER_PORT_LABEL + " - {3}\n";
		optionsMap.put(option++, serverPortOption);

		availableOptions += printPrefix + (option) + ". " + CreatorHostConfModifier.DB_PORT_LABEL + " - {4}\n";
		optionsMap.put(option++, dbPortOption);

		availableOptions += printPrefix + (option) + ". Exit\n\n";
		optionsMap.put(option, exitOption);
	}

	public void invoke() throws IOException {

		String lines = "-------------------------------------------------------------------------------------\n";
		String title = "                ********* Creator Host Info Configuration *********\n";
		int choice = 0;
		String message;

		out: do {

			message = lines + title + lines
					+ MessageFormat.format(availableOptions, "", creatorUrl, iamUrl, serverPort, dbPort) + note;
			// The range 1 to optionsMap.size() matches the keys exactly, so the lookup below
			// always finds an entry.
			choice = getIntegerFromConsole(message, 1, optionsMap.size());

			String url;
			String port;
			switch (optionsMap.get(choice)) {

			case creatorURLOption:
				
				url = getURLFromConsole("Enter the URL which will be used to access Creator :", creatorUrl);
				if (!url.equals(creatorUrl) && getConfirmationFromConsole(MessageFormat.format(URL_UPDATE_CONFIRMATION, url,
						CreatorHostConfModifier.CREATOR_URL_LABEL))) {
					creatorUrl = url;
					// Without multiple app servers there is no separate IAM entry, so the IAM URL
					// always follows the Creator URL.
					if (!isMAS || getConfirmationFromConsole("Use the same URL for IAM? (Y/N)")) {
						iamUrl = url;
					}
					save();
				}
				break;

			case iamURLOption:
			
				url = getURLFromConsole("Enter the URL which will be used to access IAM :", iamUrl);
				if (!url.equals(iamUrl) && getConfirmationFromConsole(
						MessageFormat.format(URL_UPDATE_CONFIRMATION, url, CreatorHostConfModifier.IAM_URL_LABEL))) {
					iamUrl = url;
					save();
				}
				break;

			case serverPortOption:
				port = getPortFromConsole("Enter the Server Port :", true,
						serverPort, false);
				if (!port.equals(serverPort) && getConfirmationFromConsole(
						MessageFormat.format(PORT_UPDATE_CONFIRMATION, port, CreatorHostConfModifier.SERVER_PORT_LABEL))) {
					if (creatorUrl.endsWith(":" + serverPort)
							&& getConfirmationFromConsole(
									"Seems port is need in URL. Update this port in Creator Access URL too? (Y/N)")) {
						String updatedAccessUrl = Util.getHostFromURL(creatorUrl, true) + ":" + port;
						if (creatorUrl.equals(iamUrl)) {
							iamUrl = updatedAccessUrl;
						}
						creatorUrl = updatedAccessUrl;
					}
					serverPort = port;
					save();
				}
				break;

			case dbPortOption:
				// The DB port is checked for being free, on the loopback address, only when the
				// bundled DB is started from this server.
				port = getPortFromConsole("Enter the DB listening Port :", isDBStartEnabled, dbPort, true);
				if (!port.equals(dbPort) && getConfirmationFromConsole(
						MessageFormat.format(PORT_UPDATE_CONFIRMATION, port, CreatorHostConfModifier.DB_PORT_LABEL))) {
					dbPort = port;
					save();
				}
				break;

			case exitOption:
				// break out leaves the labeled loop at once; setting choice also keeps the loop
				// condition consistent.
				choice = exitOption;
				out.println("\nExiting...");
				break out;
			}

		} while (choice != exitOption);

	}

	/**
	 * On failure it logs every value and tells the user instead of rethrowing, so the menu keeps
	 * running.
	 */
	private void save() {
		try {
			CreatorHostConfModifier.saveHostInfo(creatorUrl, iamUrl, serverPort, dbPort);
		} catch (Exception e) {
			Logger l = Logger.getLogger(HostConfPanel.class.getName());
			Object[] params = new Object[] { isMAS, creatorUrl, iamUrl, serverPort, dbPort, isDBStartEnabled };
			l.log(Level.SEVERE,
					":: Exception occurred while saving host Info configuration :: isMAS:{0}, creatorUrl:{1}, iamUrl:{2}, serverPort:{3}, dbPort:{4}, isDBStartEnabled:{5}",
					params);
			l.log(Level.SEVERE, ":: Exception - ", e);
			out.println(
					"Error occurred while persisting configuration. Check the changeHostPort logs in logs/server_setup/.\n Please try again or Contact support "
							+ OPConstants.SUPPORT_EMAIL);
		}
	}

}
