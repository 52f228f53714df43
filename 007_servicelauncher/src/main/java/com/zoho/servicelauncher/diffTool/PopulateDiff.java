/*
 * Fills a JSON template with per-file configuration differences between an old and a new
 * installation tree. main reads the template's filesList, sends each entry to one of three diff
 * builders by its type, stores the result under the entry's "diff" key and rewrites the template
 * in place. The builders read the same relative file from both trees through the static path
 * fields, which main sets from its arguments, so those fields must be assigned before any builder
 * is called. Each builder reduces both files to maps and passes Guava's three-way map comparison
 * to DiffUtil.constructDiffObj.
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

public class PopulateDiff {
    /**
     * These roots are joined to each entry's path and filename by plain concatenation with no
     * separator added, so path must carry its own slashes, e.g. "/old" + "/conf/" +
     * "a.properties".
     */
    public static String oldFilesPath;
    public static String newFilesPath;
    public static String coreModulesPath;

    private static final Logger LOGGER = Logger.getLogger(PopulateDiff.class.getName());

    /**
     * Arguments are positional: new tree first, old tree second, core modules root third. Fewer
     * than three throws ArrayIndexOutOfBoundsException before any file is read.
     */
    public static void main(String[] args) throws Exception {
        newFilesPath = args[0];
        oldFilesPath = args[1];
        coreModulesPath = args[2];
        String templatePath = coreModulesPath+"/product_package/on_premise/conf/diffTemplate.json";
        JSONParser parser = new JSONParser();
        Object obj;
        try (FileReader reader = new FileReader(templatePath)) {
            obj = parser.parse(reader);
        }
        JSONObject jsonObject = (JSONObject) obj;
        JSONArray filesArray = (JSONArray) jsonObject.get("filesList");
        int size = filesArray.size();
        for(int i=0; i<size; i++)
        {
            JSONObject diff = null;
            JSONObject filesDetails = (JSONObject) filesArray.get(i);
            String fileType = (String) filesDetails.get("type");
            // Types are tested with separate ifs. An entry whose type matches none of prop, conf,
            // yml or xml keeps diff null and is written back with a null diff.
            if(fileType.equals("prop") || fileType.equals("conf"))
            {
                diff = constPropDiffJson((String) filesDetails.get("filename"), (String) filesDetails.get("path"));
            }
            if(fileType.equals("yml"))
            {
                diff = constYMLDiffJson((String) filesDetails.get("filename"), (String) filesDetails.get("path"));
            }
            if(fileType.equals("xml"))
            {
                diff = constXMLDiffJson((String) filesDetails.get("filename"), (String) filesDetails.get("path"));
            }
            filesDetails.put("diff", diff);
        }
        // The entries were changed in place, so this put stores the same array again, and the
        // template file is then overwritten with the changed object.
        jsonObject.put("filesList",filesArray);
        try (FileWriter file = new FileWriter(templatePath)) {
            file.write(jsonObject.toJSONString());
            LOGGER.log(Level.SEVERE,"File written successfully {0}", jsonObject.toJSONString());
        }

    }

    public static JSONObject constPropDiffJson(String filename, String path) throws Exception {
        Properties oldProperties = new Properties();
        Properties newProperties = new Properties();

        try (FileInputStream oldFis = new FileInputStream(oldFilesPath + path + filename);
                FileInputStream newFis = new FileInputStream(newFilesPath + path + filename);) {
            oldProperties.load(oldFis);
            newProperties.load(newFis);
            // Properties is a Hashtable with Object keys, and copying it into a HashMap gives
            // Maps.difference two plain maps. Left holds keys found only in the old file, right
            // holds keys found only in the new one, and differing keys keep both values.
            Map<String, String> oldPropMap = new HashMap<String, String>((Map) oldProperties);
            Map<String, String> newPropMap = new HashMap<String, String>((Map) newProperties);
            MapDifference diff = Maps.difference(oldPropMap, newPropMap);
            Map left = diff.entriesOnlyOnLeft();
            Map difference = diff.entriesDiffering();
            Map right = diff.entriesOnlyOnRight();
            return DiffUtil.constructDiffObj(left, difference, right);
        }
    }

    public static JSONObject constYMLDiffJson(String filename, String path) throws Exception {
        try (FileInputStream newFis = new FileInputStream(newFilesPath + path + filename);
                FileInputStream oldFis = new FileInputStream(oldFilesPath + path + filename);) {
            // Both YAML documents are loaded as maps and flattened by DiffUtil before comparison.
            // A document whose root is not a mapping fails the cast with ClassCastException.
            Map newyamlMap = DiffUtil.flatten((Map) new Yaml().load(newFis));
            Map oldyamlMap = DiffUtil.flatten((Map) new Yaml().load(oldFis));
            MapDifference diff = Maps.difference(oldyamlMap, newyamlMap);
            Map left = diff.entriesOnlyOnLeft();
            Map difference = diff.entriesDiffering();
            Map right = diff.entriesOnlyOnRight();
            return DiffUtil.constructDiffObj(left, difference, right);
        }
    }

    public static JSONObject constXMLDiffJson(String filename, String path) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs while parsing the config files
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document newDoc = docBuilder.parse(newFilesPath + path + filename);
        Document oldDoc = docBuilder.parse(oldFilesPath + path + filename);
        // Each DOM is serialized back to text and converted with org.json's XML so that elements
        // become nested JSON. That JSON text is then reparsed with Gson into ordered java.util
        // maps, which DiffUtil.flatten and Maps.difference can work on.
        org.json.JSONObject oldJson = XML.toJSONObject(DiffUtil.toXmlString(oldDoc));
        org.json.JSONObject newJson = XML.toJSONObject(DiffUtil.toXmlString(newDoc));
        Gson gson = new Gson();
        Map firstmap = gson.fromJson(oldJson.toString(), LinkedHashMap.class);
        Map secondmap = gson.fromJson(newJson.toString(), LinkedHashMap.class);
        // The old document is the left side here as well, so left, differing and right mean the
        // same as in the other two builders.
        MapDifference diff = Maps.difference(DiffUtil.flatten(firstmap), DiffUtil.flatten(secondmap));
        Map left = diff.entriesOnlyOnLeft();
        Map difference = diff.entriesDiffering();
        Map right = diff.entriesOnlyOnRight();
        return DiffUtil.constructDiffObj(left, difference, right);
    }
}
