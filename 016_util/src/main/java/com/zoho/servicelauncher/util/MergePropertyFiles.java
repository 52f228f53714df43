/*
 * Merges, overwrites and copies localized .properties files, driven by command-line arguments.
 * main acts only when the third argument is "langFileGroupMerge". It then runs three steps in
 * order: each I18NResources_ locale file is merged with its OnPremise counterpart, every
 * languages_ file under conf/Accounts/IAM/locale is replaced with conf/languages.properties, and
 * the pt_BR and zh_TW files are copied to br and tw names. The conf tree is reached by climbing
 * three directories up from the given folder.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MergePropertyFiles {
	private static Logger logger = Logger.getLogger(MergePropertyFiles.class.getName());

	public static void main(String args[]) {
		String folderPath = args[0];
		String packageName = args[1];
		String requirement = args[2];
		if (requirement.equals("langFileGroupMerge")) {
			mergeIntoIAMLangFileGroup(folderPath, "I18NResources_");
			overwriteIAMLanguagesFileGroup(folderPath,"languages_");
			copyFiles(folderPath);
		}
	}
	/**
	 * Both files load into one Properties object, so an OnPremise key replaces the global value
	 * with the same key, and global-only keys are kept. The output is opened only after both
	 * loads, so the global file is read before it is truncated and rewritten. Properties.store
	 * drops the original comments and ordering.
	 */
	public static void mergeFiles(String GlobalPath, String OnPremisePath) {
		File filePath = new File(GlobalPath);
		File fileFromOnPremise = new File(OnPremisePath);
		Properties properties = new Properties();
		try (FileInputStream global = new FileInputStream(filePath); FileInputStream onPremise = new FileInputStream(fileFromOnPremise)) {
			properties.load(global);
			properties.load(onPremise);
			try (FileOutputStream out = new FileOutputStream(GlobalPath)) {
				properties.store(out, "File merged with OnPremise properties");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void mergeIntoIAMLangFileGroup(String folderPath, String fileName) {
		File folder = new File(folderPath);
		File[] allFiles = folder.listFiles((dir, name) -> name.startsWith(fileName) && name.endsWith(".properties"));
		for (File file : allFiles) {
			String filePath = file.getAbsolutePath();
			// The locale is the text between the prefix and the extension, e.g.
			// I18NResources_pt_BR.properties gives pt_BR, so the counterpart is
			// OnPremise/I18NResources_op_pt_BR.properties.
			String locale = filePath.substring(filePath.indexOf(fileName) + fileName.length(),
					filePath.indexOf(".properties"));
			String onPremisePath = folderPath + File.separator + "OnPremise" + File.separator + fileName + "op_" + locale
					+ ".properties";
			// Locale files without an OnPremise counterpart stay unchanged. A failed merge is
			// caught inside mergeFiles, so the loop moves on to the next file.
			if(new File(onPremisePath).exists()) {
				mergeFiles(filePath, onPremisePath);
			}
		}
	}

	public static void overwriteIAMLanguagesFileGroup(String folderPath, String fileName) {
		File languageFileDir = new File(folderPath+File.separator+".."+File.separator+".."+File.separator+".."+File.separator+"conf");
		File labelNamesDir = new File(folderPath+File.separator+".."+File.separator+".."+File.separator+".."+File.separator+"conf"+ File.separator + "Accounts" +
				File.separator + "IAM" +
				File.separator + "locale");
		File[] allFiles = labelNamesDir.listFiles((dir, name) -> name.startsWith(fileName) && name.endsWith(".properties"));
		for (File file : allFiles) {
			String labelNamesPath = file.getAbsolutePath();
			// The source path does not depend on the loop file, so every matching languages_ file
			// receives identical content.
			String languageFilePath = languageFileDir + File.separator + "languages.properties";
			if(new File(languageFilePath).exists()) {
				overwriteFile(labelNamesPath, languageFilePath);
			}
		}
	}
	public static void overwriteFile(String labelNamesPath, String languageFilePath) {
		File filePath = new File(languageFilePath);
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(filePath)) {
			properties.load(in);
			// The target is opened only after the source has loaded, so a missing or unreadable
			// source leaves the target untouched.
			try (FileOutputStream out = new FileOutputStream(labelNamesPath)) {
				properties.store(out, "File overwritten with languages.properties");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while overwriting files. File : {0}. Reason : {1} ",new Object[]{labelNamesPath,e.getMessage()});
		}
		}

	public static void copyFiles(String folderPath) {
		String labelNamesPath = folderPath+ File.separator + ".." +
				File.separator + ".." +
				File.separator + ".." +
				File.separator + "conf" +
				File.separator + "Accounts" +
				File.separator + "IAM" +
				File.separator + "locale";
		String messagesPath = folderPath+ File.separator + ".." +
				File.separator + ".." +
				File.separator + ".." +
				File.separator + "conf" + File.separator + "localized";
		// All four copies share one try block, so if one throws, the copies after it are skipped.
		try{
			Util.copyFile(folderPath+ File.separator +"I18NResources_pt_BR.properties", folderPath+ File.separator +"I18NResources_br.properties");
			Util.copyFile(folderPath+ File.separator +"I18NResources_zh_TW.properties", folderPath+ File.separator +"I18NResources_tw.properties");

			Util.copyFile(messagesPath+File.separator+"messages_pt_BR.properties",messagesPath+File.separator+"messages_br.properties");
			Util.copyFile(messagesPath+File.separator+"messages_zh_TW.properties",messagesPath+File.separator+"messages_tw.properties");
		}catch (Exception e){
			logger.log(Level.SEVERE,"Error while copying files. Reason : {0}",e);
		}


	}
}
