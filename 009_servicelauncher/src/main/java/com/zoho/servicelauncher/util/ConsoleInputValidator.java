package com.zoho.servicelauncher.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Pattern;

/**
 * Shared console prompt helpers. The static out and reader are shared by every instance and must
 * be set before any prompt runs; the HostConfConsole constructor sets them.
 */
public class ConsoleInputValidator {
	
	protected static PrintStream out;
	protected static FileOutputStream fOut;
	protected static BufferedReader reader;
	
	protected static final String ENTER_CHOICE = "\n\nEnter your choice's index :";
	public static final String URL_ERROR = "\nEntered URL Invalid. An URL should begin with `https://` and if it includes port, port number should be between 1025 and 65535.\nAn URL will not contain 443, as it is the default https port.\nPlease avoid including `/` at the end.\n Please try again";
	public static final String INVALID_INPUT = "\nInput not valid. Please try again.\n";
	private static final String[] CONFIRMATION = {"Y","N","Yes","No"};

	 //check whether the answer is yes or no
	protected static boolean getConfirmationFromConsole(String message) throws IOException{
		// Matching is case-insensitive, so "y", "yes" and "YES" are all accepted; both cases of Y
		// are checked for that reason.
		String  s = getStringFromConsole(message, false, CONFIRMATION);//proper choice is guaranteed here;	hence no need to check anything further
		return s.startsWith("Y") || s.startsWith("y");
	}
	
	/**
	 * Re-prompts until the input is accepted. A blank line is always rejected, and the end of the
	 * input throws EOFException. With isRegex, only the first allowed string is used as the
	 * pattern. Otherwise the input must equal one entry, ignoring case. With no allowed strings,
	 * any non-blank line is returned.
	 */
	protected static String getStringFromConsole(String message, boolean isRegex, String...allowedStrings) throws IOException{
		String content;
		while(true){
			out.println("\n"+message);
			content=reader.readLine();
			if(content==null) {
				throw new EOFException("No more console input");
			}
			if(content.isBlank()) {
				out.println(INVALID_INPUT);
				continue;
			}
			if(allowedStrings.length > 0) { //allowed strings passed
				if(isRegex) {	
					if(Pattern.matches(allowedStrings[0], content)) { //asuming regex uses a single pattern
						return content; //valid
					}
					out.println(INVALID_INPUT);
				}else {	
					for(String s: allowedStrings){
						if(content.equalsIgnoreCase(s)){
							return content; // string listed in allowedStrings validated
						}
					}
					out.println(INVALID_INPUT);
				}
			}else {
				return content; //asuming string not empty
			}
		}
	}

    //check whether the number is in the range of min and max or equals to any value present in varargs eq
	protected static int getIntegerFromConsole(String message, int min, int max, int... eq) throws IOException{
		int i;
		while(true){
			out.println("\n"+message);
			i = getIntegerFromConsole();
			for(int value:eq){
				if(i == value) {
					return i;
				}
			}
			if(i<min || i>max) {
				out.println(INVALID_INPUT);
			}else {
				return i;
			}
		}
	}
	
	/**
	 * Non-numeric input prints the error and reads again without repeating the prompt; the end of
	 * the input throws EOFException.
	 */
	protected static int getIntegerFromConsole() throws IOException{
		while(true){
			try{
				String line = reader.readLine();
				if(line == null) {
					throw new EOFException("No more console input");
				}
				return Integer.parseInt(line);
			}catch(NumberFormatException nfe){
				out.println(INVALID_INPUT);
			}
		}
	}
	
	protected static String getPortFromConsole(String message,boolean checkIsPortFree, String oldPort, boolean isLoopBack) throws IOException {
		String port;
		while(true){
			// Accepts 443 as well as 1025 to 65535.
			port = String.valueOf(getIntegerFromConsole(message,1025,65535,443));	//port number 443 won't be ahead in the URL, but user can run it in port 443 by mentioning the port number
			// Re-entering the old port skips the free-port check once confirmed. Declining starts
			// over.
			if(port.equals(oldPort)) {
				out.print("\nSame Port Entered!");
				if(getConfirmationFromConsole("Use the same port?(Y/N)")) {
					return port;
				}
				continue;
			}
			// The port is only checked when checkIsPortFree is set; isLoopBack picks which
			// interface is probed.
			if(checkIsPortFree && HostConfValidator.isPortUnavailable(port, true, isLoopBack)) {
				out.println("Seems the port entered is already in Use!. Please enter a different one.");
			}else {
				return port;
			}
		}
	}
	
	protected static String getURLFromConsole(String message, String oldUrl) throws IOException{
		final String urlPattern = "^https:\\/\\/(?:[\\w-]+\\.)*([\\w-]+|\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?::\\d+)?(?:\\/|$)(?!\\/)";
		String url;
		while(true){
			url = getStringFromConsole(message, false);
			// Re-entering the old URL returns it after confirmation, without the pattern or the
			// HostConfValidator check.
			if(url.equals(oldUrl)) {
				out.print("\nSame URL Entered!");
				if(getConfirmationFromConsole("Use the same URL?(Y/N)")) {
					return url;
				}
				continue;
			}
			if(Pattern.matches(urlPattern, url) && !HostConfValidator.isInvalidURL(url, oldUrl)) {
				return url;
			}else {
				out.println(URL_ERROR);
			}
		}
	}
	
	
}
