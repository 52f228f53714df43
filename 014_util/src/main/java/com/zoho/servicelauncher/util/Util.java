/*
 * Static helpers that edit files under a server home directory. They copy, merge and delete files;
 * read and rewrite properties, YAML, plain-text and XML configuration; and seed account XML files
 * with an org, users and an app entry. Every path constant is built once, at class load, from the
 * SERVER_HOME environment variable or else the server.home system property. Each XML edit parses
 * the whole file into a DOM, changes it in memory and writes it back over the same path, and each
 * properties edit reads, merges and stores the whole file. Many methods only log or print failures
 * and return normally; others rethrow, and findAndReplaceInFile ends the JVM.
 */
package com.zoho.servicelauncher.util;

import com.zoho.tools.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * All members are static, so callers use the class directly and share the path constants below.
 */
public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());	
	/**
	 * The environment variable takes precedence over the system property. If neither is set, the
	 * value is null and string concatenation makes every derived path start with the text "null".
	 */
	private static String server_home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
	private static String separator = File.separator;
	/**
	 * Read by updateServerXml to decide whether the first Connector gets a maxHttpHeaderSize
	 * attribute.
	 */
	private static String buildInfoFileName = server_home + File.separator + "conf" + File.separator + "build_info.properties";

	/**
	 * ZDB_HOME and IAM_HOME both resolve to the server home plus one separator; the XML and conf
	 * paths below hang off them.
	 */
	private static final String ZDB_HOME = server_home + Util.separator;
	private static final String IAM_HOME = server_home + Util.separator; 
	
	/**
	 * Target of the app checks and edits: isZropAppCreated, addAppInAppAccounts,
	 * updateProductNameInAppAccounts and updateConfigInAaaServerApp.
	 */
	private static final String APPACCOUNTFILEPATH = IAM_HOME + "conf" + Util.separator + "Accounts"+ Util.separator + "data" + Util.separator + "system"+ Util.separator +"app-accounts.xml";
	private static final String ORGFILEPATH = IAM_HOME + "conf" + Util.separator + "Accounts" + Util.separator + "data" + Util.separator+ "system" + Util.separator + "org.xml";
	/**
	 * Target of the org and user edits: isZropOrgCreated, addDefaultUsersInOrgXml and
	 * changeUserPasswordInOrgXml.
	 */
	private static final String ANALYTICS_ORGFILEPATH = IAM_HOME + "conf" + Util.separator + "Accounts" + Util.separator + "data" + Util.separator+ "system" + Util.separator + "analytics-org.xml";
	/**
	 * Edited by updateDBParams through a regex replacement of the port.
	 */
	private static final String ZDB_DBPARAMS = Util.ZDB_HOME + Util.separator + "conf" + Util.separator + "database_params.conf";
	/**
	 * Scratch file for the prepend form of mergeFiles. It is created by a copy, so its op_files
	 * directory must already exist.
	 */
	private static final String TEMP_FILE = server_home + Util.separator + "op_files" + Util.separator + "temp.txt";

	/**
	 * Attribute and value pairs used to detect an existing org (account_name / ZROPORG) and an
	 * existing app (APP_CODE / ZROP). Both comparisons ignore case.
	 */
	private static final String ACCOUNT_NAME = "account_name";
	private static final String ZROPORG = "ZROPORG";
	private static final String ZROP = "ZROP";
	private static final String APP_CODE = "APP_CODE";

	/**
	 * Loads the given properties file and returns its BUILDNUMBER entry. A missing or unreadable
	 * file is logged and leaves the Properties empty, so the result is null rather than an
	 * exception.
	 */
	public static String getInstalledBuildNumber(String fileName){
		Properties buildProps = new Properties();  
		try (FileInputStream buildInput = new FileInputStream(new File(fileName))) {
			buildProps.load(buildInput);
			LOGGER.log(Level.INFO, "Currently Installed properties", buildProps.toString());
		}
		catch(Exception e) 
		{ 
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		// Null here means the key is absent or the load failed. updateServerXml relies on its own
		// catch to absorb the NumberFormatException that parsing null raises.
		return buildProps.getProperty("BUILDNUMBER");
	}

	/**
	 * Decodes the source with ImageIO and re-encodes it in the given format name, for example
	 * "png". The result is a converted image, not a byte-for-byte copy.
	 */
	public static void copyImgFile(final String sourcePath, final String destinationPath, final String fileFormat)throws IOException {
		File srcFile = new File(sourcePath);
		File destFile = new File(destinationPath); 
		FileInputStream  srcStream = null;
		try {
			srcStream = new FileInputStream(srcFile); 
			// ImageIO.read returns null when no registered reader accepts the bytes. ImageIO.write
			// then rejects the null image with IllegalArgumentException, which the catch below
			// logs and rethrows.
			BufferedImage image = ImageIO.read(srcStream);
			ImageIO.write(image,fileFormat,destFile);
		} catch (Exception ex ) {
			LOGGER.log(Level.INFO,"FILE COPIED FROM "+sourcePath+" TO "+destinationPath+"failed");
			// The original exception is rethrown after logging; the finally block still closes the
			// source stream.
			throw ex;
		} finally {
			if (srcStream != null) {
				srcStream.close();
			}
		}
		LOGGER.log(Level.INFO,"FILE COPIED FROM "+sourcePath+" TO "+destinationPath);
	}

	/**
	 * REPLACE_EXISTING overwrites any existing destination. A missing source or a missing
	 * destination parent directory throws instead.
	 */
	public static void copyFile(final String source, final String destination) throws IOException {
		Path srcPath = Paths.get(source);
		Path desPath = Paths.get(destination);
		Files.copy(srcPath, desPath, StandardCopyOption.REPLACE_EXISTING);
		LOGGER.log(Level.INFO,"FILE COPIED FROM " + source + " TO " + destination);
	}

	/**
	 * Copies a directory tree with Commons IO, which creates the destination and merges into it if
	 * it already exists.
	 */
	public static void copyFolder(final String sourceFolder, final String destinationFolder) throws IOException {
		LOGGER.log(Level.INFO,"About to copy contents inside folder from " + sourceFolder + " to " + destinationFolder);
		File sourceLocation = new File(sourceFolder);
		File destLocation = new File(destinationFolder);
		try {            
			// A missing source is only logged at INFO, and the success message below is still
			// logged afterwards.
			if (sourceLocation.exists()) {
				FileUtils.copyDirectory(sourceLocation, destLocation);
			} else {
				LOGGER.log(Level.INFO, "Source directory : " + sourceFolder + " is not available.");
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
		LOGGER.log(Level.INFO, "Successfully copied contents inside folder from " + sourceFolder + " to " + destinationFolder);
	}

	/**
	 * Tries a normal delete first, then falls back to Commons IO's FORCE strategy. FORCE also
	 * removes a non-empty directory recursively and throws IOException if it still cannot delete.
	 */
	public static void deleteFile(final String file) throws IOException {
		// A path that does not exist is reported as a warning, not an exception.
		if(new File(file).exists()){
			Path deleteFilePath = Paths.get(file);
			try{
				Files.delete(deleteFilePath);
				LOGGER.log(Level.INFO,"FILE DELETED : {0}",file);
			}
			catch (Exception e){
				FileDeleteStrategy.FORCE.delete(deleteFilePath.toFile());
				LOGGER.log(Level.INFO,"FAILED TO DELETE THE FILE : {0} hence forcefully deleted the file ", file);
			}
		}
		else{
			LOGGER.log(Level.WARNING,"File doesn't exist to delete : "+ file);
		}
	}

	/**
	 * Appends text to an existing file. A missing file is logged and the method returns without
	 * creating it.
	 */
	public static void appendLinesToFile(final String file1, final String content) {
		LOGGER.log(Level.SEVERE, "RebrandHandler ** appendLinesToFile ** About to append content : " + content + " in file : " + file1);
		File f1 = new File(file1);
		if(!f1.exists()) {
			LOGGER.log(Level.SEVERE, "RebrandHandler ** appendLinesToFile ** Either of these files does not exist.  Hence quitting");
			return;
		}
		FileOutputStream fos = null;
		InputStream bis = null;
		try{
			fos = new FileOutputStream(f1, true);
			// content.getBytes() uses the platform default charset, so non-ASCII text is encoded
			// according to the running JVM.
			bis = new ByteArrayInputStream(content.getBytes());
			byte[] buf = new byte[1024];
			int len;
			// A newline is written first so the appended text starts on its own line. Even empty
			// content therefore adds one line break.
			fos.write("\n".getBytes());
			while ((len = bis.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			LOGGER.log(Level.SEVERE, "RebrandHandler ** appendLinesToFile ** Successfully appended : " + content + " in file : " + file1);
		}
		catch (Exception e){
			// Write failures are logged and swallowed; the finally block closes both streams and
			// ignores close errors.
			LOGGER.log(Level.SEVERE, "RebrandHandler ** appendLinesToFile ** Exception while appending  : " + content + " in file : " + file1 + " Reason : " + e.getMessage());
		}
		finally{
			try{
				if (fos != null) {
					fos.close();
				}
				if (bis != null) {
					bis.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Appends the raw bytes of file2 to the end of file1 with no separator. Both files must exist,
	 * otherwise the method logs and returns.
	 */
	public static void mergeFiles(final String file1, final String file2) {
		LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** About to merge file : " + file2 + " with file : " + file1);
		File f1 = new File(file1);
		File f2 = new File(file2);
		if(!f1.exists() || !f2.exists()) {
			LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** Either of these files does not exist.  Hence quitting");
			return;
		}
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fos = new FileOutputStream(f1, true);
			fis = new FileInputStream(f2);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = fis.read(buf)) > 0) {
				fos.write(buf, 0, len);

			}
			LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** Successfully merged file : " + file2 + " with file : " + file1);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** Exception while merging file : " + file2 + " with file : " + file1 + " Reason : " + e.getMessage());
		}
		finally{
			try{
				if (fos != null) {
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
			}
			catch (Exception e) {
			}

		}
	}

	/**
	 * Puts file2's content before file1's content. The boolean only selects this overload; its
	 * value is not read.
	 */
	public static void mergeFiles(final String file1, final String file2, final boolean atTheTop){
		LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** atTheTop ** About to merge file : " + file2 + " with file : " + file1);
		try{
			// Worked order: file1 holds "B" and file2 holds "A". TEMP_FILE becomes "A", then "AB"
			// after the append, and "AB" is then copied over file1.
			copyFile(file2, TEMP_FILE);
			// The two-argument mergeFiles logs and returns normally if either file is missing, so
			// the copy back still runs in that case.
			mergeFiles(TEMP_FILE, file1);
			copyFile(TEMP_FILE, file1);
			deleteFile(TEMP_FILE);
		}
		catch (IOException e) {
			LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** atTheTop ** Exception while merging file : " + file2 + " with file : " + file1 + ". Reason : " + e.getMessage());
			e.printStackTrace();
			// The IOException is wrapped in a RuntimeException, so callers need no throws clause
			// but still see the failure.
			throw new RuntimeException(e);
		}
		LOGGER.log(Level.SEVERE,"RebrandHandler ** mergeFiles ** atTheTop ** Successfully merged file : " + file2 + " with file : " + file1);
	}

	/**
	 * Deletes a tree depth-first, so each directory is already empty when its own delete runs.
	 * listFiles returns null for a plain file, which ends the recursion.
	 */
	public static void deleteDir(final File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		// The boolean result of delete is ignored, so an entry that cannot be removed fails
		// silently.
		file.delete();
	}

	/**
	 * Rewrites the ports of the first two Connector elements in document order. The first gets
	 * httpsPort; the second gets httpPort as port and httpsPort as redirectPort. Input values are
	 * trimmed.
	 */
	public static void updateServerXml(final String file, final String httpsPort, final String httpPort) {
		try {
			LOGGER.log(Level.INFO, "About to update ports as " + httpPort + " and " + httpsPort + " in file : " + file);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			// Each block has its own try, so a missing first Connector or a missing port attribute
			// does not stop the other edits or the final write.
			try {
				Node connectorStr = doc.getElementsByTagName("Connector").item(0);
				NamedNodeMap attr = connectorStr.getAttributes();
				Node nodeAttr = attr.getNamedItem("port");
				nodeAttr.setTextContent(httpsPort.trim());
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			try {
				Node connectorStr1 = doc.getElementsByTagName("Connector").item(1);
				NamedNodeMap attr1 = connectorStr1.getAttributes();
				Node nodeAttr1 = attr1.getNamedItem("port");
				nodeAttr1.setTextContent(httpPort.trim());
				Node nodeAttr2 = attr1.getNamedItem("redirectPort");
				nodeAttr2.setTextContent(httpsPort.trim());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			try {
				// BUILDNUMBER 5300 adds maxHttpHeaderSize=20000 to the first Connector, while 5401
				// leaves it unchanged. A missing or non-numeric build number is only logged.
				if(Integer.parseInt(getInstalledBuildNumber(buildInfoFileName)) <= 5400) {
					Element connectorStr= (Element) doc.getElementsByTagName("Connector").item(0);
					connectorStr.setAttribute("maxHttpHeaderSize", "20000");
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "ERROR occurs when add maxhttpheadersie attribute");
				LOGGER.log(Level.SEVERE, e.getMessage());
			}

			// The default transformer writes the whole DOM back over the same file without
			// indentation. The output therefore holds every change that succeeded above.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Successfully updated ports as " + httpPort + " and " + httpsPort + " in file : " + file);
		} 
		catch (Exception pce) {
			LOGGER.log(Level.SEVERE,"Exception while updating file : " + file);
			pce.printStackTrace();
		}
	}

	/**
	 * Loads a keystore of the JVM default type and moves it to dest only if it has exactly one
	 * alias and the certificate under the ZROP alias has an issuer containing "OU=Reports
	 * OnPremise". Any other keystore stays in place.
	 */
	public static void handleOldKeyStoreFile(String keyStoreFilePath, char[] keyStorePassPhrase, String dest) {
		LOGGER.log(Level.INFO, "GOING to handle old keystore file:");
		FileInputStream fin = null;
		try {
			File file = new File(keyStoreFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if(file.exists()) {
				fin = new FileInputStream(keyStoreFilePath);
				// A wrong pass phrase or an unsupported format throws here, and the exception is
				// logged by the outer catch.
				keyStore.load(fin, keyStorePassPhrase);
				// The stream is closed before Files.move so the file is not held open during the
				// move. The close in finally repeats harmlessly.
				fin.close();
				int certCount = 0;
				// Aliases are only counted; their names are not used.
				Enumeration<String> aliases = keyStore.aliases();
				while(aliases.hasMoreElements()) {
					aliases.nextElement();
					certCount++;
				}
				X509Certificate cert = (X509Certificate)keyStore.getCertificate(ZROP);
				// A missing ZROP alias gives a null certificate and skips the move without any log
				// line.
				if (cert != null && certCount == 1) {
		            String issuer = cert.getIssuerDN().toString();
		            if (issuer.contains("OU=Reports OnPremise")) {
		            	LOGGER.log(Level.INFO, "Found old Keystore so Moving to op_files");
		            	// REPLACE_EXISTING lets the move overwrite a keystore already at dest.
		            	Files.move(Paths.get(keyStoreFilePath), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
		            }
					else {
						LOGGER.log(Level.INFO, "SSL certificate is not provided by us");
					}
		        }
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "exception", ex);
		}
		finally {
			if(fin != null) {
				try {
					fin.close();
				}
				catch(IOException e) {
					LOGGER.log(Level.SEVERE, "exception", e);
				}
			}
		}
	}	

	/**
	 * Sets the attribute to value on every tagName element that already carries it. Elements
	 * without the attribute are left alone; nothing is added.
	 */
	public static void replaceXMLAttributesVal(final String file, final String tagName, final String attribute,  final String value) {
		try {
			LOGGER.log(Level.INFO, "About to update {0} with new value in file : {1}", new Object[] { attribute, file });
			// The file is turned into a URI path string, which is used both for parsing and for
			// writing back.
			String filePath = new File(file).toURI().getPath();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filePath);
			try {
				NodeList tagList = doc.getElementsByTagName(tagName);
				for (int i = 0; i < tagList.getLength(); i++) {
					Node nodeStr = tagList.item(i);
					NamedNodeMap attr = nodeStr.getAttributes();
					Node nodeAttr = attr.getNamedItem(attribute);
					// getNamedItem returns null for elements without the attribute, which skips
					// them.
					if (nodeAttr != null) {
						nodeAttr.setTextContent(value);
					}
				}
			} 
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "exception", e);
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(filePath);
			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Successfully updated {0} with new value in file : {1}", new Object[] { attribute, file });
		} 
		catch (Exception pce) {
			LOGGER.log(Level.SEVERE, "Exception while updating file : {0}", file);
			LOGGER.log(Level.SEVERE, "exception", pce);
		}
	}

	/**
	 * Sets one key by reading the file and handing the result to writeIntoPropertyFile in merge
	 * mode. Properties.store rewrites the whole file, so existing comments and key order are lost
	 * and a timestamp comment is added.
	 */
	public static void updateKeyValuePair(final String fileName, final String key, final String value) {
		try{
			LOGGER.log(Level.INFO, "About to update " + key + " with value " + value + " in file : " + fileName);
			Properties prop = readPropertiesFile(fileName);
			prop.setProperty(key , value);
			writeIntoPropertyFile(fileName, prop, false);
			LOGGER.log(Level.INFO, "Successfully updated " + key + " with value " + value + " in file : " + fileName);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while updating " + key + " with value " + value + " in file : " + fileName);
			e.printStackTrace();
		}
	}

	/**
	 * Applies updateKeyValuePair to each file in the directory whose name starts with fileName and
	 * ends in ".properties". For example, "Messages" matches both Messages.properties and
	 * Messages_fr.properties.
	 */
	public static void writeIntoIAMLangFileGroup(final String directory, final String fileName, final String key, final String value) {
		File dir = new File(directory);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(fileName) && name.endsWith(".properties");
			}
		});
		for (File langFile : files) {
			updateKeyValuePair(langFile.getAbsolutePath(), key, value);
		}
	}

	/**
	 * With reWriteFile false, the existing file is loaded and prop is laid over it. With true, the
	 * file ends up holding only prop. Example: the file has a=1 and b=2, and prop is {b=3}. False
	 * gives a=1,b=3; true gives only b=3.
	 */
	public static void writeIntoPropertyFile(final String fileName, final Properties prop, final boolean reWriteFile) {
		Properties properties = new Properties();
		FileInputStream fileInput = null;
		FileOutputStream out = null;
		try {
			// The input is opened even when the file is being rewritten, so the file must exist.
			// Otherwise FileNotFoundException is printed and nothing is written.
			fileInput = new FileInputStream(fileName);
			if(!reWriteFile) {
				properties.load(fileInput);
			}
			properties.putAll(prop);
			// The output stream is opened only after the load, because opening it truncates the
			// file.
			out = new FileOutputStream(fileName);
			properties.store(out, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
				fileInput.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
     * Method, which will update the given key-value pair in the properties file, with rolling back changes, if update fails
     * @param filePath filepath of properties file
     * @param key key to be updated
     * @param value value to be updated
     * @throws Exception exception
     */
    public static void updateKeyValuePairWithRollback(final Path filePath, final String key, final String value) throws Exception {
        // Single-pair form of updatePropsWithRollback, with the same backup and restore behaviour.
        Properties props = new Properties();
        props.setProperty(key, value);
        updatePropsWithRollback(filePath, props);
    }

	/**
     * Method, which will update the properties in given file, with rolling back changes, if update fails
     * @param filePath filepath of properties file
     * @param newProps props to be updated
     * @throws Exception exception
     */
    public static void updatePropsWithRollback(final Path filePath, final Properties newProps) throws Exception {
        // The backup is named "backup_" plus the file name and sits in the same directory. It is
        // removed once the store succeeds.
        Path backupPath = filePath.getParent().resolve("backup_" + filePath.getFileName());
        boolean isUpdated = false;
        try {
            LOGGER.log(Level.INFO, "taking backup. Source File -> {0}, Destination File -> {1}", new Object[]{
                    filePath.toFile().getAbsolutePath(), backupPath.toFile().getAbsolutePath()});
            Files.copy(filePath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            Properties existingProps = Util.readPropertiesFile(filePath.toString());
            existingProps.putAll(newProps);
            // Files.newOutputStream truncates the file. If store fails partway, isUpdated stays
            // false and the catch restores the backup.
            try (OutputStream os = Files.newOutputStream(filePath)) {
                existingProps.store(os, null);
                // The flag is set inside the try-with-resources, so a failure while closing the
                // stream happens after the flag is already true.
                isUpdated = true;
            }
            Files.deleteIfExists(backupPath);
            LOGGER.log(Level.SEVERE, "Properties were updated successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating properties in file. FilePath :: {0}", filePath.toFile().getAbsolutePath());
            LOGGER.log(Level.SEVERE, "ERROR :: ", e);
            // Restore and rethrow happen only if the store never finished. A later failure, such
            // as deleting the backup, is logged and the new contents are kept.
            if (!isUpdated) {
                if (Files.exists(backupPath)) {
                    // Passes the backup and the target file to FileUtil.copy, then removes the
                    // backup before rethrowing the original exception.
                    FileUtil.copy(backupPath.toFile(), filePath.toFile());
                    Files.deleteIfExists(backupPath);
                }
                throw e;
            }
        }
    }

	/**
	 * Returns whatever could be loaded: an empty Properties when the file is missing or
	 * unreadable, never null. Errors are only printed.
	 */
	public static Properties readPropertiesFile(final String file) {
		Properties properties = new Properties();
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(file);
			properties.load(fileInput);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				fileInput.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return properties;
	}

	/**
	 * Parses the whole YAML file with SnakeYAML. An empty file yields null, and a document whose
	 * root is not a mapping fails the Map cast here. I/O errors propagate after the stream is
	 * closed.
	 */
	public static Map<String, Object> readConfYamlFile(final String fileName) throws Exception {
		FileInputStream fis = null;
		Map yamlMap = null;
		try {
			fis = new FileInputStream(fileName);
			yamlMap = new Yaml().load(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return yamlMap;
	}

	/**
	 * Dumps the map as YAML and overwrites the file in UTF-8. Comments and formatting from the
	 * previous file are not kept, since only the map is written.
	 */
	public static void writeIntoConfYamlFile(final Map ymlMap, final String fileName) throws Exception {
		LOGGER.log(Level.INFO, "About to update props in the {0} file ", fileName);
		FileOutputStream fos = null;
		try{
			DumperOptions dumperOptions = new DumperOptions();
			// BLOCK style writes nested maps as indented "key: value" lines instead of inline
			// {...} braces.
			dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
			Yaml yaml = new Yaml(dumperOptions);
			String yamlStr = yaml.dump(ymlMap);
			fos = new FileOutputStream(fileName);
			fos.write(yamlStr.getBytes("UTF-8"));
			LOGGER.log(Level.INFO, "Successfuly updated props in the {0} file ", fileName);
		} 
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Parses key=value lines through a FileReader, so characters are decoded with the platform
	 * charset instead of ISO-8859-1. A missing or unreadable file returns an empty Properties.
	 */
	public static Properties readTxtFile(final String fileName) {
		Properties toReturn = new Properties();
		try (FileReader reader = new FileReader(fileName)) {
			toReturn.load(reader);
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.INFO, "Error on read props : " + fileName);
			e.printStackTrace();
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Error on read props : " + fileName);
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Merges txtMap over the file's current entries and stores the result. A missing file is read
	 * as empty and then created by the write.
	 */
	public static void writeIntoTxtFile(final Properties txtMap, final String fileName) {
		LOGGER.log(Level.FINE, "About to update props : {0} in file : {1}", new Object[]{txtMap, fileName});
		Properties oldProps = readPropertiesFile(fileName);
		FileOutputStream fos = null;
		try {
			oldProps.putAll(txtMap);
			fos = new FileOutputStream(fileName);
			oldProps.store(fos, null);
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.INFO, "Error on writing props : " + txtMap + "in file" + fileName);
			e.printStackTrace();
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Error on writing props : " + txtMap + "in file" + fileName);
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds a childTagName element under the first parentTag element unless one already exists.
	 * keys[0] and values[0] identify the entry: with keys {"name","value"} and values
	 * {"port","80"}, any existing child with name="port" stops the add.
	 */
	public static void addPropInXMLFile(final String filepath, final String parentTag, final String childTagName, String[] keys,String[] values){

		// Arrays of unequal length, or empty arrays, make the call a no-op, because each key is
		// paired with the value at the same index.
		if(keys.length != values.length || keys.length == 0){
			return;
		}
		boolean isKeyAddRequired = true;
		try{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);
			Element targetElement = (Element) doc.getElementsByTagName(parentTag).item(0);
			// Matches children at any depth below the target element, not only direct children.
			NodeList eles = targetElement.getElementsByTagName(childTagName);
			for(int i=0;i<eles.getLength();i++){
				NamedNodeMap attributes = eles.item(i).getAttributes();
				String nameOfEl = attributes.getNamedItem(keys[0]).getNodeValue();
				if(nameOfEl.equals(values[0])){
					isKeyAddRequired = false;
					break;
				}
			}
			// The file is written, with indentation, only when a new element was appended.
			if(isKeyAddRequired){
				Element newProperty = doc.createElement(childTagName);
				for(int i=0;i<keys.length;i++){
					newProperty.setAttribute(keys[i],values[i]);
				}
				targetElement.appendChild(newProperty);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(filepath);
				transformer.transform(source, result);
				LOGGER.log(Level.INFO, "Successfully added new property");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while updating file in path : {0}",filepath);
			LOGGER.log(Level.SEVERE, "exception", e);
		}
	}

	/**
	 * For every tagName element whose keyAttrib equals key, sets valAttrib to value. getAttribute
	 * returns "" for a missing attribute, so an empty key matches elements that lack keyAttrib.
	 */
	public static void updatePropInXMLFile(final String filepath, final String tagName, final String keyAttrib, final String key, final String valAttrib, final String value) {
		try{
			LOGGER.log(Level.INFO, "About to update " + key + " with value " + value + " in tag " + tagName + " of file : " + filepath);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);
			NodeList nList = doc.getElementsByTagName(tagName);
			for (int temp = 0 ; temp < nList.getLength() ; temp++){
				Element e = (Element)nList.item(temp);
				String attrib = e.getAttribute(keyAttrib);
				if (attrib.equals(key)){
					String val = e.getAttribute(valAttrib);
					// Equal values are left untouched, but the file is still written back below.
					if(!val.equals(value)){
						e.setAttribute(valAttrib,value);
					}
					else{
						LOGGER.log(Level.INFO,"Value already in sync");
					}
				}
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(filepath);
			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Successfully updated " + key + " with value " + value + " in tag " + tagName + " of file : " + filepath);
		 } 
		 catch (Exception pce) {
			 LOGGER.log(Level.SEVERE, "Exception while updating " + key + " with value " + value + " in tag " + tagName + " of file : " + filepath);
			 pce.printStackTrace();	
		}
	}

	/**
	 * Removes every tagName element whose key attribute equals value, at any depth. A failure is
	 * logged without the exception itself.
	 */
	public static void deletePropInXMLFile(final String filepath, final String tagName, final String key, final String value) {
		try{
			LOGGER.log(Level.INFO, "About to delete property if '{0}' with value {1} in tag {2} of file : {3}", new Object[] { key, value, tagName, filepath });
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);
			NodeList nList = doc.getElementsByTagName(tagName);
			// The node list is live, so walk it backwards while removing
			for (int temp = nList.getLength() - 1 ; temp >= 0 ; temp--) {
				Element e = (Element)nList.item(temp);
				String attrib = e.getAttribute(key);
				if (attrib.equals(value)){
					e.getParentNode().removeChild(e);
				}
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(filepath);
			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Successfully deleted property which '{0}' attribute have the value '{1}' in tag {2} of file : {3}", new Object[] {key, value, tagName, filepath});
		} 
		catch (Exception pce){
			LOGGER.log(Level.SEVERE, "Exception while deleting property which '{0}' attribute have the value '{1}' in tag {2} of file : {3}", new Object[] {key, value, tagName, filepath});
		}
	}

	/**
	 * Edits the IAMUser entries in the analytics org file, matching on first_name, or on every
	 * user when changeForAllUsers is set. Only the first IAMUserPassword under each match is
	 * changed. Failures are logged and not rethrown.
	 */
	public static void changeUserPasswordInOrgXml(final String userName,final String password,final String isOTP, boolean changeForAllUsers) throws Exception{
		try{
			LOGGER.log(Level.INFO, "About to update password for user : {1} in file : {0}" , new Object[]{ANALYTICS_ORGFILEPATH,userName});
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(ANALYTICS_ORGFILEPATH);
			NodeList iamUsers = doc.getElementsByTagName("IAMUser");  
			for(int i = 0; i<iamUsers.getLength(); i++){ 
				Element e = (Element)iamUsers.item(i);
				String firstName = e.getAttribute("first_name");
				// With changeForAllUsers true the short-circuit skips the comparison, so userName
				// may be null.
				if (changeForAllUsers || firstName.equals(userName)){ 
					NodeList pw = e.getElementsByTagName("IAMUserPassword");
					Element p = (Element)pw.item(0); 
					if(p!=null){
						String currentPw = p.getAttribute("password");
						if(!currentPw.equals(password)){
							p.setAttribute("password",password);
						}
						else{
							LOGGER.log(Level.INFO,"Password already in sync");
						}
						// The one-time-password flag is changed only in single-user mode, so isOTP
						// may be null when changing all users.
						if(!changeForAllUsers){
							String currentOTP = p.getAttribute("is_one_time_password");
							if(!currentOTP.equals(isOTP)){
								p.setAttribute("is_one_time_password",isOTP);
							}
							else{
								LOGGER.log(Level.INFO,"is_one_time_password already in sync");
							}
						}
					}
				}
			}
			// The writer and the transformer both use ISO-8859-1, so the encoding named in the XML
			// declaration matches the bytes written.
			OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(ANALYTICS_ORGFILEPATH), "ISO-8859-1");
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			DOMSource domsource = new DOMSource(doc);
			StreamResult streamResult = new StreamResult(streamWriter); 
			transformer.transform(domsource, streamResult);
			if (streamWriter != null) {
				streamWriter.flush();
				streamWriter.close();
			}
			LOGGER.log(Level.INFO, "Successfully updated password for user : {1} in file : {0}" , new Object[]{ANALYTICS_ORGFILEPATH,userName});
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Exception while updating password for user : {1} in file : {0}" , new Object[]{ANALYTICS_ORGFILEPATH,userName});
			e.printStackTrace();
		}
	}

	/**
	 * Loads file1 and then file2 into one Properties, so file2 wins on duplicate keys, and stores
	 * the result over file1. Example: file1 a=1,b=2 plus file2 b=9 gives a=1,b=9.
	 */
	public static void mergePropertyFiles(final String file1, final String file2){
		File f1 = new File(file1);
		File f2 = new File(file2);
		Properties p1 = new Properties();
		try (FileInputStream in1 = new FileInputStream(f1); FileInputStream in2 = new FileInputStream(f2)) {
			p1.load(in1);
			p1.load(in2);
			// Both inputs are fully loaded before file1 is reopened for writing, which truncates
			// it.
			try (FileOutputStream out = new FileOutputStream(file1)) {
				p1.store(out, "File merged");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once an IAMAccount has account_name equal to ZROPORG, ignoring case. Any parse
	 * error is wrapped and rethrown.
	 */
	public static boolean isZropOrgCreated() throws Exception{
		try{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(new File(ANALYTICS_ORGFILEPATH));
			NodeList iamAccounts = doc.getElementsByTagName("IAMAccount");
			if(iamAccounts!=null && iamAccounts.getLength()>0) {
				for (int i = 0; i< iamAccounts.getLength(); i++) {
					Node temp = iamAccounts.item(i);
					if (temp instanceof Element) {
						Element iamAccount = (Element) temp;
						if (ZROPORG.equalsIgnoreCase(iamAccount.getAttribute(ACCOUNT_NAME))) {
							LOGGER.log(Level.INFO, "Org already exists "+iamAccount);
							return true;
						}
					}
				}
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while verifying whether ZROPORG org is created. ");
			e.printStackTrace();
			throw new Exception(e);
		}
		return false;
	}

	/**
	 * The parse runs outside the try, so parse errors propagate as thrown instead of being
	 * wrapped. The match is on APP_CODE equal to ZROP, ignoring case.
	 */
	public static boolean isZropAppCreated() throws Exception {
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = docBuilder.parse(APPACCOUNTFILEPATH);
		NodeList iamApps = doc.getElementsByTagName("IAMApp");
		try{
			if(iamApps!=null && iamApps.getLength()>0) {
				for (int i = 0; i< iamApps.getLength(); i++) {
					Node temp = iamApps.item(i);
					if (temp instanceof Element) {
						Element iamApp = (Element) temp;
						if (ZROP.equalsIgnoreCase(iamApp.getAttribute(APP_CODE))) {
							LOGGER.log(Level.INFO, "APP already exists "+iamApp);
							return true;
						}
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while verifying whether ZROPORG org is created. ");
			e.printStackTrace();
			throw new Exception(e);
		}
		return false;
	}

	/**
	 * If the org already exists, passwords are reset for all users and the method returns.
	 * Otherwise a ZROPORG IAMAccount with one admin user from addUserElement is appended to the
	 * first IAMAccounts element. Failures are rethrown wrapped.
	 */
	public static void addDefaultUsersInOrgXml(final String adminEmail) throws Exception{

		if(isZropOrgCreated()) {
			// In all-users mode the null name and null OTP flag are never read, so only the
			// password changes.
			changeUserPasswordInOrgXml(null,"<DEFAULT_PASSWORD>",null,true);
			return;
		}
		try{
			LOGGER.log(Level.INFO, "Admin mail id : " + adminEmail);
			LOGGER.log(Level.INFO, "About to add default users in file : {0}" , new Object[]{ANALYTICS_ORGFILEPATH});
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(new File(ANALYTICS_ORGFILEPATH));
			NodeList iamAccounts = doc.getElementsByTagName("IAMAccounts");
			Element iamAccount = doc.createElement("IAMAccount");
			iamAccount.setAttribute("account_name", "ZROPORG");
			iamAccount.setAttribute("account_type", "PARTNER");
			iamAccount.appendChild(addUserElement(doc,"Admin","admin","2","admin",adminEmail,"true"));
			// A file without an IAMAccounts element makes item(0) null; the resulting exception is
			// wrapped and rethrown by the catch.
			iamAccounts.item(0).appendChild(iamAccount);
			OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(new File(ANALYTICS_ORGFILEPATH)), "ISO-8859-1");
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			DOMSource domsource = new DOMSource(doc);
			StreamResult streamResult = new StreamResult(streamWriter); 
			transformer.transform(domsource, streamResult);
			if (streamWriter != null) {
				streamWriter.flush();
				streamWriter.close();
			}
			LOGGER.log(Level.INFO, "Successfully added default users in file : {0}" , new Object[]{ANALYTICS_ORGFILEPATH});
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while adding default users in file : {0}" , new Object[]{ANALYTICS_ORGFILEPATH});
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Builds a detached IAMUser with a fixed user_auto_id, the given zuid, screen name, email,
	 * password and an IAMUserGroup with zgid 3. The caller must append it to the document.
	 */
	public static Element addAdminUserElement(Document doc, final String firstName, final String screenName,
			final String userRole, final String zuid, final String password, final String userEmailId,
			final String is_one_time_password) throws Exception{
		LOGGER.log(Level.INFO, "About to add default user : {1} : in file : {0}", new Object[]{ANALYTICS_ORGFILEPATH,screenName});
		Element iamUser= doc.createElement("IAMUser");
		iamUser.setAttribute("user_auto_id","t:c:user1");
		iamUser.setAttribute("first_name",firstName);
		iamUser.setAttribute("user_role",userRole);
		iamUser.setAttribute("zuid",zuid);
		Element iamUserScreenName= doc.createElement("IAMUserScreenName");
		iamUserScreenName.setAttribute("screen_name",screenName);
		iamUserScreenName.setAttribute("is_login_name","true");
		iamUser.appendChild(iamUserScreenName);
		Element iamUserEmail = doc.createElement("IAMUserEmail");
		iamUserEmail.setAttribute("email_id",userEmailId);
		iamUserEmail.setAttribute("is_verified","true");
		iamUser.appendChild(iamUserEmail);
		Element iamUserPassword = doc.createElement("IAMUserPassword");
		iamUserPassword.setAttribute("password",password);
		iamUserPassword.setAttribute("is_one_time_password",is_one_time_password);
		iamUser.appendChild(iamUserPassword);
		Element iamUserGroup = doc.createElement("IAMUserGroup");
		iamUserGroup.setAttribute("zgid","3");
		iamUserGroup.setAttribute("zuid",zuid);
		iamUser.appendChild(iamUserGroup);
		LOGGER.log(Level.INFO, "Successfully added default user : {1} : in file : {0}", new Object[]{ANALYTICS_ORGFILEPATH ,screenName});
		return iamUser;
	}

	/**
	 * Like addAdminUserElement, but without zuid or group. It adds country, language and timezone
	 * from the JVM defaults, sets user_role only when non-blank, and marks the email as primary.
	 */
	public static Element addUserElement(Document doc, final String firstName, final String screenName,
			final String userRole,
			final String password, final String userEmailId,
			final String is_one_time_password) throws Exception{
		LOGGER.log(Level.INFO, "About to add default user : {1} : in file : {0}", new Object[]{ANALYTICS_ORGFILEPATH,screenName});
		Element iamUser= doc.createElement("IAMUser");
		iamUser.setAttribute("first_name",firstName);
		if(userRole != null && !userRole.trim().equals(""))
		iamUser.setAttribute("user_role",userRole);
		// With the default locale en_US, country_code becomes "us" and language_code becomes "en".
		String countryCode = Locale.getDefault() != null ? Locale.getDefault().getCountry().toLowerCase() : "us";
		String languageCode = Locale.getDefault() != null ? Locale.getDefault().getLanguage() : "en";
		iamUser.setAttribute("country_code",countryCode);
		iamUser.setAttribute("language_code",languageCode);
		// Falls back to "GMT" when the default timezone ID is empty.
		String timeZone = (TimeZone.getDefault() != null && TimeZone.getDefault().getID() != null && !TimeZone.getDefault().getID().isEmpty()) ? TimeZone.getDefault().getID() : "GMT";
		iamUser.setAttribute("timezone",timeZone);
		Element iamUserScreenName= doc.createElement("IAMUserScreenName");
		iamUserScreenName.setAttribute("screen_name",screenName);
		iamUserScreenName.setAttribute("is_login_name","true");
		iamUserScreenName.setAttribute("is_zoho_email_id","true");
		iamUser.appendChild(iamUserScreenName);
		Element iamUserEmail = doc.createElement("IAMUserEmail");
		iamUserEmail.setAttribute("email_id",userEmailId);
		iamUserEmail.setAttribute("is_verified","true");
		iamUserEmail.setAttribute("is_primary","true");
		iamUser.appendChild(iamUserEmail);
		Element iamUserPassword = doc.createElement("IAMUserPassword");
		iamUserPassword.setAttribute("password",password);
		iamUserPassword.setAttribute("is_one_time_password",is_one_time_password);
		iamUser.appendChild(iamUserPassword);
		LOGGER.log(Level.INFO, "Successfully added default user : {1} : in file : {0}", new Object[]{ANALYTICS_ORGFILEPATH ,screenName});
		return iamUser;
	}

	/**
	 * Sets config_value to productName on every IAMAppConfiguration named partner.name or
	 * partneraccount.defaultname, across all apps in the file. The file is always written back.
	 */
	public static void updateProductNameInAppAccounts(final String productName) {
		try {
			LOGGER.log(Level.INFO, "About to update partner.name and partneraccount.defaultname with value " + productName + " in file : " + APPACCOUNTFILEPATH);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(APPACCOUNTFILEPATH);
			NodeList nList = doc.getElementsByTagName("IAMAppConfiguration");
			for (int temp = 0 ; temp < nList.getLength() ; temp++){
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE){
					Element eElement = (Element) nNode;
					if (eElement.getAttribute("config_name").equals("partner.name") || eElement.getAttribute("config_name").equals("partneraccount.defaultname")){
						eElement.setAttribute("config_value",productName);
					}
				}
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(APPACCOUNTFILEPATH));
			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Successfully updated partner.name and partneraccount.defaultname with value " + productName + " in file : " + APPACCOUNTFILEPATH);
		}
		catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		catch (TransformerException tfe) {
			tfe.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (SAXException sae) {
			sae.printStackTrace();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while updating partner.name and partneraccount.defaultname with value " + productName + " in file : " + APPACCOUNTFILEPATH);
			e.printStackTrace();
		}
	} 

	/**
	 * Adds the plus.character.allowed.domain.regex configuration to the first IAMApp if it is
	 * missing. Existing values are not changed, but the file is always rewritten.
	 */
	public static void updateConfigInAaaServerApp(){
		try {
			LOGGER.log(Level.INFO, "About to update config in AaaServer app, in file : {0}" , new Object[]{APPACCOUNTFILEPATH});
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(APPACCOUNTFILEPATH);
			NodeList nList = doc.getElementsByTagName("IAMApp");
			Node nNode = nList.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE){
				Element eElement = (Element) nNode;
				// The search for an existing entry covers only the first app's configurations, at
				// any depth below it.
				NodeList appConfigList = eElement.getElementsByTagName("IAMAppConfiguration");
				boolean plusKeyExists = false;
				for(int i = 0; i<appConfigList.getLength(); i++){
					Element appConfigElement = (Element)appConfigList.item(i);
					String configName = appConfigElement.getAttribute("config_name");
					if (configName.equals("plus.character.allowed.domain.regex")){ 
						plusKeyExists = true;
						LOGGER.log(Level.INFO, "Attribute {0} exists in file : {1}" , new Object[]{"plus.character.allowed.domain.regex",APPACCOUNTFILEPATH});
						break;
					}
				}

				if(!plusKeyExists){
					Element iamconfig1 = doc.createElement("IAMAppConfiguration");
					iamconfig1.setAttribute("config_name", "plus.character.allowed.domain.regex");
					iamconfig1.setAttribute("config_value", "(sample|op|vendorcorp|vendortest).example");
					eElement.appendChild(iamconfig1);
				}
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(APPACCOUNTFILEPATH));
			transformer.transform(source, result);
			LOGGER.log(Level.INFO, "Successfully updated config in AaaServer app, in file : {0}" , new Object[]{APPACCOUNTFILEPATH});
		}
		catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		catch (TransformerException tfe) {
			tfe.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (SAXException sae) {
			sae.printStackTrace();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in updating config in AaaServer app, in file : {0}" , new Object[]{APPACCOUNTFILEPATH});
			e.printStackTrace();
		}
	}

	/**
	 * The pattern matches a colon, exactly five digits and a slash. With dbPort 5433,
	 * "host:54321/db" becomes "host:5433/db". A four-digit port in the file does not match and
	 * stays unchanged.
	 */
	public static void updateDBParams(String dbPort){
		Util.findAndReplaceInFile(ZDB_DBPARAMS, ":\\d{5}/", ":"+ dbPort +"/");
	}
	
	/**
	 * Rewrites the file line by line with a regex replacement. replaceWith is a replacement
	 * string, so $ and \ in it are special. A missing file or any failure ends the JVM with status
	 * 11.
	 */
	public static void findAndReplaceInFile(final String fileName, final String findKey, final String replaceWith){
		LOGGER.log(Level.INFO, "About to replace : " + findKey + " with : " + replaceWith + " in file : " + fileName);
		File file = new File(fileName); 
		if(!file.exists()) {
			LOGGER.log(Level.INFO,"Specified File Not Found :: " + fileName + ". Hence exiting.");
			System.exit(11);
		}
		StringBuffer buffer = new StringBuffer();
		BufferedReader rembr = null;
		BufferedWriter rembw = null;
		try {
			rembr = new BufferedReader(new FileReader(file));
			String str = "";
			while ((str = rembr.readLine()) != null) {
				// Every line is trimmed whether or not it matches, so indentation and trailing
				// spaces are lost from the whole file. Lines are rejoined with "\n".
				str = str.trim();
				// The pattern is recompiled for each line; behaviour is the same as compiling it
				// once.
				Pattern p = Pattern.compile(findKey); 
				Matcher m = p.matcher(str);
				if (m.find()) {
					str = m.replaceAll(replaceWith);
				}
				buffer.append(str+"\n");
			}
			// The file is opened for writing only after it has been fully read into memory,
			// because FileWriter truncates it.
			rembw = new BufferedWriter(new FileWriter(file));
			rembw.write(buffer.toString());
			LOGGER.log(Level.INFO, "Successfully replaced : " + findKey + " with : " + replaceWith + " in file : " + fileName);
		}
		catch (Exception ex ) {
			LOGGER.log(Level.INFO,"Exception while replacing : " + findKey + " with :" + replaceWith + " in file : " + fileName);
			ex.printStackTrace();
			System.exit(11);
		}
		finally {
			try{
				if(rembr != null) {
					rembr.close();
				}
				if(rembw != null) {
					rembw.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns at once if a ZROP app already exists. Otherwise it appends a fixed IAMApp with six
	 * scopes and two configurations to the first IAMApps element. Exceptions propagate to the
	 * caller.
	 */
	public static void addAppInAppAccounts() throws Exception{
		
		if(isZropAppCreated()) {
			return;
		}
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = docBuilder.parse(APPACCOUNTFILEPATH);
    	NodeList iamApps = doc.getElementsByTagName("IAMApps");
		Element iamApp = doc.createElement("IAMApp");
		iamApp.setAttribute("APP_CODE", "ZROP");
		iamApp.setAttribute("APP_NAME", "ZROP");
		iamApp.setAttribute("AUTO_REGISTRATION", "1");
		iamApp.setAttribute("DEFAULT_SUB_DOMAIN", "https://localhost:8443");
		iamApp.setAttribute("ENABLE_SSTICKET", "1");
		iamApp.setAttribute("HOME_PAGE", "/ZDBHome.cc");
		iamApp.setAttribute("LISTING_ENABLED", "1");
		
		// The scopes come in three pairs, reportsapi, gAnalyticsAPI and GAdwordsAPI, each pair
		// differing only in INTERNAL 1 and 0.
		Element IAMScope1 = doc.createElement("IAMScope");
		IAMScope1.setAttribute("DESCRIPTION", "reports scope");
		IAMScope1.setAttribute("INTERNAL", "1");
		IAMScope1.setAttribute("SCOPE", "reportsapi");
		iamApp.appendChild(IAMScope1);
		Element IAMScope2 = doc.createElement("IAMScope");
		IAMScope2.setAttribute("DESCRIPTION", "reports authtoken");
		IAMScope2.setAttribute("INTERNAL", "0");
		IAMScope2.setAttribute("SCOPE", "reportsapi");//No i18N
		iamApp.appendChild(IAMScope2);
		
		Element IAMScope3 = doc.createElement("IAMScope");
		IAMScope3.setAttribute("DESCRIPTION", "zoho gadgets integ scope");
		IAMScope3.setAttribute("INTERNAL", "1");
		IAMScope3.setAttribute("SCOPE", "gAnalyticsAPI");
		iamApp.appendChild(IAMScope3);
		Element IAMScope4 = doc.createElement("IAMScope");
		IAMScope4.setAttribute("DESCRIPTION", "zoho gadgets integ scope");
		IAMScope4.setAttribute("INTERNAL", "0");
		IAMScope4.setAttribute("SCOPE", "gAnalyticsAPI");//No i18n
		iamApp.appendChild(IAMScope4);
		
		Element IAMScope5 = doc.createElement("IAMScope");
		IAMScope5.setAttribute("DESCRIPTION", "zoho gadgets google adwords integ scope");
		IAMScope5.setAttribute("INTERNAL", "1");
		IAMScope5.setAttribute("SCOPE", "GAdwordsAPI");
		iamApp.appendChild(IAMScope5);
		Element IAMScope6 = doc.createElement("IAMScope");
		IAMScope6.setAttribute("DESCRIPTION", "zoho gadgets google adwords integ scope");
		IAMScope6.setAttribute("INTERNAL", "0");
		IAMScope6.setAttribute("SCOPE", "GAdwordsAPI");//No i18N
		iamApp.appendChild(IAMScope6);
		
		Element IAMAppConfig1 = doc.createElement("IAMAppConfiguration");
		IAMAppConfig1.setAttribute("config_name", "soid.groupname");//No i18N
		IAMAppConfig1.setAttribute("config_value", "REPORTS");
		IAMAppConfig1.setAttribute("config_ro_value", "REPORTS");
		iamApp.appendChild(IAMAppConfig1);
		
		Element IAMAppConfig2 = doc.createElement("IAMAppConfiguration");
		IAMAppConfig2.setAttribute("config_name", "soid.service");//No i18N
		IAMAppConfig2.setAttribute("config_value", "multiple");
		IAMAppConfig2.setAttribute("config_ro_value", "multiple");
		iamApp.appendChild(IAMAppConfig2);
		
		iamApps.item(0).appendChild(iamApp);
		// The output is written in ISO-8859-1 with indentation, matching the other account-file
		// writers.
		OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(APPACCOUNTFILEPATH), "ISO-8859-1");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT,"yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
		DOMSource domsource = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(streamWriter); 
		transformer.transform(domsource, streamResult);
		if (streamWriter != null) {
			streamWriter.flush();
			streamWriter.close();
		}
	}
	
	/**
	 * Sets the attribute on the first Connector only if it is absent or empty, and writes the file
	 * only in that case. Failures are logged at INFO.
	 */
	public static void addAttributeToServerXml(final String filepath, final String key, final String value) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);
			Element element = (Element) doc.getElementsByTagName("Connector").item(0);
			if (element.getAttribute(key).isEmpty()) {
				element.setAttribute(key, value);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(filepath);
				transformer.transform(source, result);
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in adding the protocol. Trace - {0}", e);
		}
	}

	/**
	 * Replaces each uncommented line whose trimmed text starts with paramName= by
	 * paramName=paramValue, dropping its indentation. Example: "a.b=512" becomes "a.b=1024", while
	 * "a.bc=1" is left alone because the "=" is required. A missing parameter is not added.
	 */
	public static void updateWrapperConf(final String fileName, final String paramName, final String paramValue) throws Exception {
		LOGGER.log(Level.INFO, "updateWrapperConf - " + fileName + " : " + paramName + " : " + paramValue);
		StringBuffer buffer = new StringBuffer();
		BufferedReader wrapperReader = null;
		try {
			wrapperReader = new BufferedReader(new FileReader(fileName));
			String line = null;
			while ((line = wrapperReader.readLine()) != null) {
				// The "#" test uses the untrimmed line, but an indented comment still fails the
				// trimmed paramName test, so comments are never rewritten.
				if (!line.startsWith("#") && line.trim().startsWith(paramName+"=")) {
					line = paramName+"="+paramValue;
				}
				buffer.append(line+"\n");
			}
			wrapperReader.close();
		} finally {
			if (wrapperReader != null) {
				try {
					wrapperReader.close();
				}
				catch(Exception e) {
					
				}
			}
		}
		// The whole file is buffered before this stream opens, since opening it truncates the
		// file. Lines are rejoined with "\n" and encoded with the platform charset.
		FileOutputStream fos = null;
		try {
			byte[] b = buffer.toString().getBytes();
			fos = new FileOutputStream(fileName);
			fos.write(b);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch(Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Returns the canonical name of the local host through a reverse lookup, which may be the
	 * textual IP when no name resolves. An unknown host gives an empty string.
	 */
	public static String getHostName() {
		String hostnameStr = "";
		try {
			InetAddress ip = InetAddress.getLocalHost();
			hostnameStr = ip.getCanonicalHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return hostnameStr;
	}
	
	/**
	 * Creates the file only if it does not exist; an existing file is logged as false. A missing
	 * parent directory raises an IOException, which is logged.
	 */
	public static void createNewFile(String fileName) {
		try {
			LOGGER.log(Level.INFO, "createNewFile called with the filename : " + fileName);
			boolean isFileCreated = new File(fileName).createNewFile();
			LOGGER.log(Level.INFO, "createNewFile isFileCreated : " + isFileCreated);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "createNewFile Unable to create the log file: " + fileName + " due to : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrite mode makes the stored file hold exactly the remaining properties, so the removed key
	 * does not come back from the merge.
	 */
	public static void removePropFromPropertiesFile(String key, String fileName) {
		LOGGER.log(Level.INFO, "About to remove key : {0} from file : {1}", new Object[] {key, fileName});
		Properties properties = readPropertiesFile(fileName);
		properties.remove(key);
		writeIntoPropertyFile(fileName, properties, true);
		LOGGER.log(Level.INFO, "Successfully removed key : {0} from file : {1}", new Object[] {key, fileName});
	}
	
	/**
	 * Keys not present in the file are ignored. Everything is written in one rewrite after all
	 * removals.
	 */
	public static void removePropertiesFromFile(List<String> keys, String fileName) {
		LOGGER.log(Level.INFO, "About to remove keys from file : {0}", fileName);
		Properties properties = readPropertiesFile(fileName);
		for(String key : keys) {
			properties.remove(key);
		}
		writeIntoPropertyFile(fileName, properties, true);
		LOGGER.log(Level.INFO, "Successfully removed keys from file : {0}", fileName);
	}
	
	/**
	 * Splits the command on whitespace and runs it directly, with no shell. Quoting is therefore
	 * not honoured: "cp 'a b' c" becomes four tokens. It waits and returns the exit code.
	 */
	public static int executeCommand(String cmd) throws Exception{
		Process process = null;
		try {
			// Error output is merged into standard output and both are discarded, so the child
			// cannot block on a full pipe.
			process =  new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			return process.waitFor();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Command execution failed. cmd :: {0}", cmd);
			throw e;
		}
		finally {
			if(process != null) {
				// destroy runs in finally, which also ends the child if waiting was interrupted.
				process.destroy();
			}
		}
	}
}
