/*
 * Applies upgrade edits to a wrapper configuration file that is held in memory as a StringBuffer.
 * updateChanges finds the file from the node's path attribute under productConfHome, reads it line
 * by line, runs doChanges and writes the buffer back over the file. doChanges dispatches each
 * property set by its name. One kind adds numbered wrapper.java.classpath.N or
 * wrapper.java.additional.N entries after the highest existing number. The other kind copies lines
 * or values from a backup copy, located under user.dir through the bakpath and ppmpath attributes.
 * The static backupFileName is set by getOldContent and by takeBackup.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrapperConfParser extends AbstractConfChanges {

	public static Logger logger = Logger.getLogger(WrapperConfParser.class.getName());

	/**
	 * The lookbehind skips a key written directly after '#', so "#wrapper.java.classpath.3" is not
	 * counted, while "# wrapper.java.classpath.3" still is. Group 1 captures the entry number.
	 */
	private static String classpath_Pattern = "(?<!#)wrapper\\.java\\.classpath\\.(\\d+)";
	private static String add_Classpath     = "add_classpath";
	private static String classpath_Prefix  = "wrapper.java.classpath.";
	
	private static String additional_PATTERN  = "(?<!#)wrapper\\.java\\.additional\\.(\\d+)";
	private static String add_ADDITIONAL      = "add_additional";
	private static String additional_PREFIX   = "wrapper.java.additional.";
	
	static String sourceFile = null;
	static String backupFileName = null;
	
	/**
	 * Overwrites fileName with content. Any exception is logged and turned into a false result, so
	 * the caller gets false instead of an exception.
	 */
	private boolean writeFile(String content,String fileName) {
		try(FileWriter fw=new FileWriter(fileName)){
			
			fw.write(content.toCharArray());
			fw.flush();
			fw.close();
			return true; 
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Exception in updating the wrapper.conf file");
				e.printStackTrace();
			}
			return false;
	}
	
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) 
	throws ConfUpgradeException {
		
		String backupFile = "";
		try {
			String fileName = node.getName();
			String path 	= node.getAttribute("path");
			String sourceFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName ;
			// Canonicalising resolves any ".." or "." segments that the path attribute adds.
			sourceFile = new File(sourceFile).getCanonicalPath();
			StringBuffer fileContents = getContents(new File(sourceFile));
			doChanges(fileContents,node);
			// The buffer is written back only after all property sets have been applied.
			return writeFile(fileContents.toString(),sourceFile);
					
		}catch (Exception e) {
			File f = new File(backupFile);
			if ( f.exists() )
				f.delete();
			
			e.printStackTrace();
			// Every failure reaches the caller as a ConfUpgradeException that keeps only the
			// original message.
			throw new ConfUpgradeException(e.getMessage());
		}
	}
	
	public static String getPropValue(StringBuffer oldContent, String propname)
	{
		// Returns the whole first line that starts with propname, key included, or null if no line
		// does; commented-out lines and keys that only contain propname are skipped.
		String[] lines = oldContent.toString().split(System.getProperty("line.separator"));
		for(String line : lines){
			if(line.trim().startsWith(propname)){
			return line;
			}
		}
		return null;
	}
	
	public static void replaceString(StringBuffer content,String propName,String replaceValue)
	{
		String[] lines = content.toString().split(System.getProperty("line.separator"));
		for(String line : lines)
		{
			// Every line starting with propName is replaced, located by the first occurrence of its
			// text at the start of a line in the buffer.
			if(line.trim().startsWith(propName))
			{
				int startIndex =  (System.getProperty("line.separator") + content).indexOf(System.getProperty("line.separator") + line);
				content.replace(startIndex, startIndex + line.length(),replaceValue );
			}
		}
	}
	
	/**
	 * Returns null when the file is missing. Every line, the last included, is written back ending
	 * with the platform separator, so the line endings of the file are normalised. Bytes are
	 * decoded with the default charset.
	 */
	private StringBuffer getContents(File confFile) throws Exception	{
		if ( !confFile.exists() ) {
			return null;
		}
		StringBuffer contentBuffer = new StringBuffer();
		BufferedReader bin = null;
		FileInputStream fin = null;

		try {

			fin = new FileInputStream(confFile);

			bin = new BufferedReader(new InputStreamReader(fin));

			String line = null;

			while((line =  bin.readLine())!= null){
			  contentBuffer.append(line);
			  contentBuffer.append(System.getProperty("line.separator"));
			}

		} catch (Exception er) {
			throw er;
		} finally {
			if ( fin != null ) {
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ( bin != null) {
				try {
					bin.close();
				} catch (Exception d) {
					d.printStackTrace();
				}
			}
		}
		return contentBuffer;
	}
	/**
	 * Property sets are applied in order, and each one sees the buffer as the earlier sets left
	 * it. A set whose name matches none of the four names is ignored.
	 */
	private void doChanges(StringBuffer fileContents, ConfNode node) throws Exception {
		Vector updateNodes = node.getAllUpdateNodes();
		Enumeration e = updateNodes.elements();
		while ( e.hasMoreElements() ) {
			ConfUpdateNode cun = (ConfUpdateNode) e.nextElement();
			cun.toString();
			Vector prop_Set = cun.getAllPropertySet();
			Enumeration propEnum = prop_Set.elements();
			while(propEnum.hasMoreElements())
			{
				 PropertySet pS= (PropertySet)propEnum.nextElement();
				if(pS.getAttribute("name").equals(add_Classpath))
				{
					List newClassesList = getNewClassesList(pS);
					addNewClasspath(fileContents,newClassesList);
				}
				else if(pS.getAttribute("name").equals(add_ADDITIONAL))
				{
					List newAdditionalList = getNewClassesList(pS);
					addNewAdditional(fileContents,newAdditionalList);
				}
				
				else if(pS.getAttribute("name").equals("retainOldvalue"))
				{
					List PropertiesList = getNewClassesList(pS);
					String fileName = node.getName();
					String path 	= node.getAttribute("bakpath");
					String ppmPath 	= node.getAttribute("ppmpath");
					// The backup is resolved against the process working directory, not against
					// productConfHome.
					String backupFile = System.getProperty("user.dir") + File.separator + path + File.separator+ppmPath+ File.separator + fileName ;
					File backupFileTemp = new File(backupFile);
					if(backupFileTemp.exists()){
						retainOldvalue(fileContents,PropertiesList,backupFile);
					}
					else
					{
						logger.log(Level.INFO,"File does not exist  : "+backupFile);
					}
				}
				else if(pS.getAttribute("name").equals("retainOldAdditional"))
				{
					List PropertiesList = getNewClassesList(pS);
					String fileName = node.getName();
					String path 	= node.getAttribute("bakpath");
					String ppmPath 	= node.getAttribute("ppmpath");
					String backupFile = System.getProperty("user.dir") + File.separator + path + File.separator+ppmPath+ File.separator + fileName ;
					File backupFileTemp = new File(backupFile);
					if(backupFileTemp.exists()){
						retainOldAdditional(fileContents,PropertiesList,backupFile);
					}
					else
					{
						logger.log(Level.INFO,"File does not exist  : "+backupFile);
					}
				}
			}
		}
	}
	
	/**
	 * Property names are looked up as line prefixes. For example, a backup line
	 * "wrapper.java.maxmemory=1024" replaces a current line "wrapper.java.maxmemory=512" whole. A
	 * name with no line in the backup leaves the current content unchanged.
	 */
	private void retainOldvalue(StringBuffer fileContent,List oldEntries,String backupFile)
	throws Exception {
		StringBuffer oldContent = getOldContent(backupFile);
		for(Object o : oldEntries)
		{
			  String item = (String)o;
			  String propevalue = getPropValue(oldContent,item);
			  if(propevalue != null)
			  {
				  replaceString(fileContent,item,propevalue);
			  }
		}
	}
	private void retainOldAdditional(StringBuffer fileContent,List oldEntries,String backupFile)
	throws Exception {
		
		StringBuffer oldContent = getOldContent(backupFile);
		
		for(Object o : oldEntries)
		{
			String item = (String)o;		
			String propevalue = getPropValue(oldContent,item);
			if(propevalue != null)
			{
				// Only the first '=' splits the line. For example,
				// "wrapper.java.additional.4=-Dfoo=bar" yields "-Dfoo=bar", which is then given
				// the next free additional number.
				int index = propevalue.indexOf("=");
				if (index != -1)
					{
					String newadditional = propevalue.substring((index+1));
					List<String> newadditionalList = new ArrayList<String>();
					newadditionalList.add(newadditional);
					// A value that already appears anywhere in the buffer is not added again,
					// because addOrInsertContent skips it.
					addNewAdditional(fileContent,newadditionalList);
					}
			}
		}
	}
	
	private StringBuffer getOldContent(String backupFile)
	throws Exception {
		
			backupFileName = backupFile;
			logger.log(Level.INFO,"Source file name : "+backupFileName);
			return getContents(new File(backupFileName));
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	private void addNewClasspath(StringBuffer fileContent, List newClassesList) {
		addOrInsertContent(newClassesList,fileContent,classpath_Pattern,classpath_Prefix);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	private void addNewAdditional(StringBuffer fileContent, List newAdditionalList) {
		addOrInsertContent(newAdditionalList,fileContent,additional_PATTERN,additional_PREFIX);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addOrInsertContent(List newList,StringBuffer fileContent,String keyPattern,String keyPrefix) {
		String lineSeparator = System.lineSeparator();
		String contentStr = fileContent.toString();
		Pattern pattern = null;
		int lastIndex = sortClasspathEntries(contentStr,keyPattern);
		int index = 0;
		for(Object o : newList)
		{
			String item = (String)o;
		 index = (fileContent.indexOf(item));
		if(index == -1)
		{
			lastIndex++;
			item = lineSeparator + keyPrefix + lastIndex + "=" +item;
			// With no existing entries, the first new entry is appended at the end. An extra
			// separator is added if the content does not already end with one.
			if(lastIndex == 1){
				if(!contentStr.endsWith(lineSeparator)){
					item = lineSeparator  + item;
				}
				fileContent.append(item);
			} else {
				// insert right after the entry with the previous index
				pattern = Pattern.compile(keyPrefix + (lastIndex-1) + "=.*");
				Matcher matcher = pattern.matcher(contentStr);
				if(matcher.find()){
					int endIndex = matcher.end();
					fileContent.insert(endIndex,item);
				}
			}
			// The snapshot is refreshed so that the next item can find the entry that was just
			// inserted.
			contentStr = fileContent.toString();
		}
	}
	}

	/**
	 * Returns the highest captured number, or 0 when there is none. Sorting is numeric, so the
	 * numbers 1, 10 and 2 give 10, not 2.
	 */
	private int sortClasspathEntries(String fileContent,String pattern) {
		Pattern p=Pattern.compile(pattern);
		Matcher m=p.matcher(fileContent);
		List indexList = new ArrayList();

		while(m.find())
		{
			indexList.add(m.group(1));
		}
		int size = indexList.size();
		int[] classpathArr = new int[size];
		for (int i = 0; i < size; i++) {
			classpathArr[i] = getInt((String)indexList.get(i));
		}
		Arrays.sort(classpathArr);
		if(classpathArr.length > 0) {
			return classpathArr[classpathArr.length-1];
		}
		
		return 0;
	}
	
	private static int getInt(String str) {
		try {
			// Only digits reach this point, so parsing can fail only on overflow past the int
			// range, which gives -1.
			return new Integer(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	@SuppressWarnings("unchecked")
	private List getNewClassesList(PropertySet pS) {
		List list = new ArrayList();
		Vector prop = pS.getAllProperties();
		for(int i=0; i<prop.size(); i++) {
			Property p = (Property) prop.elementAt(i);
			list.add(p.getName());
		}
		return list;
	}
	
	/**
	 * Mirrors each directory level of the path attribute under backupDir, creating any missing
	 * level with mkdir. Throws if the source file is missing. The source is copied only when no
	 * backup exists yet, so an earlier backup is kept. Returns the canonical backup path.
	 */
	private String takeBackup(ConfNode node, File productConfHome, File backupDir) throws Exception {
		String backupFile = "";
		String fileName = node.getName();
		String path 	= node.getAttribute("path");
		String sourceFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName;
		StringTokenizer stok = new StringTokenizer(path, File.separator);
		int numTok = stok.countTokens();

		File newFile = null;
		String tmpPath="";
		String absolutePath = backupDir.getCanonicalPath();
		for (int i=0; i< numTok; i++) {
			String tok = stok.nextToken();
			absolutePath = absolutePath + File.separator + tok;
			newFile = new File(absolutePath);
			if (!newFile.exists()) {
				newFile.mkdir();
			}
		}

		backupFile = newFile.getAbsolutePath() + File.separator + fileName;
		sourceFile = new File(sourceFile).getCanonicalPath();
		backupFile = new File(backupFile).getCanonicalPath();
		if (!new File(sourceFile).exists()) {
			String errMsg = "The file " + fileName + " does not exists.";
			logger.log(Level.SEVERE,errMsg);
			throw new Exception(errMsg);
		}

		backupFileName = backupFile;
		if (!new File(backupFile).exists()) {
			backupFileName = backupFile;
			ConfUtils.copyFile(sourceFile, backupFile);
		}
		return backupFile;
	}
	
	/**
	 * Always reports that the node was not updated.
	 */
	public boolean isNodeUpdated() {
		return false;
	}
}
