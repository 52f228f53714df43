/*
 * Fills a JSON template with per-file differences between two release trees. main stores the tree
 * paths in static fields, which the three builder methods read, so those fields must be set first.
 * For each template entry, the type selects a parser that turns both copies into flat string maps.
 * Maps.difference then splits the keys into removed, changed and added, and
 * DiffUtil.constructDiffObj builds the entry's diff. The updated template overwrites the file it
 * was read from.
 */
package com.zoho.servicelauncher.diffTool;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.yaml.snakeyaml.Yaml;

public class PopulateDiff  
{ 
	public static String coreModulesPath ,newFilesPath , oldFilesPath;

	private static final Logger LOGGER = Logger.getLogger(PopulateDiff.class.getName());
      
	public static void main(String[] args) throws Exception {
		
            // The arguments are the new tree, the old tree, then the module root that holds the
            // template. Each file is opened at tree root plus path plus filename with no separator
            // added, so path must carry its own slashes.
            newFilesPath = args[0];
			oldFilesPath = args[1];
            coreModulesPath = args[2]; 
            
            String templatePath = coreModulesPath+"/product_package/on_premise/conf/diffTemplate.json";
            JSONParser parser = new JSONParser(); 
            Object obj;
            try (FileReader reader = new FileReader(templatePath)) {
                obj = parser.parse(reader);
            }
            JSONObject jsonObject = (JSONObject)obj; 
            JSONArray filesArray = (JSONArray)jsonObject.get("filesList");
            int size = filesArray.size();
            // An entry whose type is not prop, conf, yml or xml gets a null diff. A missing type
            // throws NullPointerException and ends the run before anything is written.
            for (int i = 0; i < size ; i++) {
                JSONObject diff = null;                   
                JSONObject filesDetails = (JSONObject) filesArray.get(i);   
                String fileType = (String) filesDetails.get("type");                
                if(fileType.equals("prop") || fileType.equals("conf")) {
                    diff = constPropDiffJson((String) filesDetails.get("filename"), (String) filesDetails.get("path"));     
                }
                
                if(fileType.equals("yml")) {
                    diff = constYMLDiffJson((String) filesDetails.get("filename"), (String) filesDetails.get("path"));      
                }
                
                if(fileType.equals("xml")) {
                    diff = constXMLDiffJson((String) filesDetails.get("filename"), (String) filesDetails.get("path"));   
                }

				// Entries are changed in place, so the later put stores the same array object.
				filesDetails.put("diff", diff);  
    		}

    		jsonObject.put("filesList",filesArray); 
    		// The template is truncated and rewritten only after every entry has succeeded.
    		try (FileWriter file = new FileWriter(templatePath)) {
        		file.write(jsonObject.toJSONString());
        		LOGGER.log(Level.SEVERE, "File written successfully {0}",jsonObject.toJSONString());  
    		}
		}	

		/**
		 * The old file is the left side and the new file the right. For example, old a=1,b=2 and
		 * new a=1,b=3,c=4 leave nothing on the left, give b as 2 versus 3, and put c=4 on the
		 * right.
		 */
		public static JSONObject constPropDiffJson(String filename , String path) throws Exception {
			Properties oldProperties = new Properties();
			Properties newProperties = new Properties();
			try(FileInputStream oldFis = new FileInputStream(oldFilesPath+path+filename); FileInputStream newFis = new FileInputStream(newFilesPath+path+filename)) 
			{  
				oldProperties.load(oldFis); 
				newProperties.load(newFis); 
				// After load, Properties holds only strings, so the raw copies keep the String
				// typing valid.
				Map<String, String> oldPropMap = new HashMap(oldProperties);
				Map<String, String> newPropMap = new HashMap(newProperties); 
				
				MapDifference<String, String> diff = Maps.difference(oldPropMap, newPropMap);
				
				Map<String, String> left = diff.entriesOnlyOnLeft();
				Map<String, MapDifference.ValueDifference<String>> difference = diff.entriesDiffering();
				Map<String, String> right = diff.entriesOnlyOnRight();				
				
				return DiffUtil.constructDiffObj(left, difference, right);
			}
		}

		/**
		 * Nested YAML is flattened before comparing. The cast needs each document's root to be a
		 * mapping, so a list or scalar root throws ClassCastException.
		 */
		public static JSONObject constYMLDiffJson(String filename , String path) throws Exception {			
			try(FileInputStream newFis = new FileInputStream(newFilesPath+path+filename); FileInputStream oldFis = new FileInputStream(oldFilesPath+path+filename)) 
			{				
				Map<String, String> newyamlMap = DiffUtil.flatten((Map<String, Object>) new Yaml().load(newFis));
				Map<String, String> oldyamlMap = DiffUtil.flatten((Map<String, Object>) new Yaml().load(oldFis)); 
				
				MapDifference<String, String> diff = Maps.difference(oldyamlMap, newyamlMap);
				
				Map<String, String> left = diff.entriesOnlyOnLeft();
				Map<String, MapDifference.ValueDifference<String>> difference = diff.entriesDiffering();
				Map<String, String> right = diff.entriesOnlyOnRight();  

				return DiffUtil.constructDiffObj(left, difference, right);				
			}
		}

		/**
		 * The XML is converted to JSON and then, through Gson, into nested LinkedHashMaps, so both
		 * sides go through the same flatten and compare steps as YAML.
		 */
		public static JSONObject constXMLDiffJson(String filename , String path) throws Exception {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the parsed files
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This stops the parser from fetching a DTD named in a DOCTYPE. If the parser does not
			// support a feature, setFeature throws ParserConfigurationException.
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document newDoc = docBuilder.parse(newFilesPath+path+filename);
			Document oldDoc = docBuilder.parse(oldFilesPath+path+filename);

			org.json.JSONObject oldJson = XML.toJSONObject(DiffUtil.toXmlString(oldDoc));
			org.json.JSONObject newJson = XML.toJSONObject(DiffUtil.toXmlString(newDoc));

			Gson gson = new Gson();
			// Gson reads untyped JSON numbers as Double values, and those values are what reach
			// flatten.
			Map firstmap = gson.fromJson(oldJson.toString(), LinkedHashMap.class);
			Map secondmap = gson.fromJson(newJson.toString(), LinkedHashMap.class);

			MapDifference<String, String> diff = Maps.difference(DiffUtil.flatten(firstmap),DiffUtil.flatten(secondmap));
				
			Map<String, String> left = diff.entriesOnlyOnLeft();
			Map<String, MapDifference.ValueDifference<String>> difference = diff.entriesDiffering();
			Map<String, String> right = diff.entriesOnlyOnRight();	

			return DiffUtil.constructDiffObj(left, difference, right);  
				
		}
	}
