/*
 * Keeps connectors.json up to date; the file is one JSON object that maps each deployment group
 * key (hybrid, on_premise, on_premise_proxied) to an array of connector reference strings. No
 * state is held in memory, and every call reads the file again from disk. include and remove each
 * check the group, read the file, change that group's array, write the whole object back and read
 * it once more to log the result. getConnectorSet returns a group as a set, or an empty set when
 * the key is absent.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPConnectorUtil {

	private static final Logger LOGGER = Logger.getLogger(OPConnectorUtil.class.getName());

	private static final String CONNECTORS_JSON_FILE_NAME = "connectors.json";
	/**
	 * CONF_PATH is joined without adding a separator, so it must already end with one.
	 */
	private static final String CONNECTORS_JSON_FOLDER_PATH = OPConstants.CONF_PATH + "Migration" + File.separator + "connector";
	private static final String CONNECTORS_JSON_FILE_PATH = CONNECTORS_JSON_FOLDER_PATH + File.separator + CONNECTORS_JSON_FILE_NAME;

	public static enum ConnectorDeploymentGroupKey {

		HYBRID("hybrid"), ON_PREMISE("on_premise"), ON_PREMISE_PROXIED("on_premise_proxied");

		final String jsonKey;

		private ConnectorDeploymentGroupKey(String jsonKey) {
			this.jsonKey = jsonKey;
		}

		public String getJsonKey() {
			return jsonKey;
		}
	}

	/**
	 * Each reference goes through its own full read-and-write cycle, in list order; a repeat later
	 * in the list is logged as already included.
	 */
	public static void includeConnectorReferences(ConnectorDeploymentGroupKey connectorGroupKey, List<String> connectorReferences) throws Exception {
		for (String connectorReference: connectorReferences) {
			includeConnectorReference(connectorGroupKey, connectorReference);
		}
	}

	/**
	 * The file is read again at each step, and put replaces only this group's array in a freshly
	 * read object, so other groups are kept. A group key not yet in the file is added with a new
	 * one-element array.
	 */
	public static void includeConnectorReference(ConnectorDeploymentGroupKey connectorGroupKey, String connectorReference) throws Exception {
		boolean included = hasConnectorReference(connectorGroupKey, connectorReference);
		if (included) {
			LOGGER.log(Level.INFO, "Connector reference: {0} was already included.", new Object[] { connectorReference });
		}
		else {
			JSONArray connectorsArray = getConnectorsArray(connectorGroupKey);
			connectorsArray.put(connectorReference);
			JSONObject connectorsJSON = getConnectorsJson().put(connectorGroupKey.getJsonKey(), connectorsArray);
			// Passing false to FileWriter truncates the file, and write(writer, 2, 0) prints the
			// whole object with an indent of two spaces.
			try (FileWriter fileWriter = new FileWriter(CONNECTORS_JSON_FILE_PATH, false)) {
				connectorsJSON.write(fileWriter, 2, 0).flush();
			}
			// The file is read back from disk, so the logged status reflects what was actually
			// written.
			included = hasConnectorReference(connectorGroupKey, connectorReference);
			LOGGER.log(Level.INFO, "Connector reference: {0} and its inclusion status: {1}", new Object[] { connectorReference, included });
		}
	}

	public static void removeConnectorReference(ConnectorDeploymentGroupKey connectorGroupKey, String connectorReference) throws Exception {
		boolean hasReference = hasConnectorReference(connectorGroupKey, connectorReference);
		if (hasReference) {
			JSONArray connectorsArray = getConnectorsArray(connectorGroupKey);
			// List.remove(Object) drops only the first equal entry, so with ["a","a"] one "a" is
			// left and the removal status is logged as false.
			List<Object> connectorsList = connectorsArray.toList();
			connectorsList.remove(connectorReference);
			connectorsArray = new JSONArray(connectorsList);
			JSONObject connectorsJSON = getConnectorsJson().put(connectorGroupKey.getJsonKey(), connectorsArray);
			try (FileWriter fileWriter = new FileWriter(CONNECTORS_JSON_FILE_PATH, false)) {
				connectorsJSON.write(fileWriter, 2, 0).flush();
			}
			hasReference = hasConnectorReference(connectorGroupKey, connectorReference);
			LOGGER.log(Level.INFO, "Connector reference: {0} and its removal status: {1}", new Object[] { connectorReference, !hasReference });
		}
		else {
			LOGGER.log(Level.INFO, "Connector reference: {0} was not exist.", new Object[] { connectorReference });
		}

	}

	public static Set<String> getConnectorSet(ConnectorDeploymentGroupKey connectorGroupKey) throws Exception {
		JSONObject connectorsJson = getConnectorsJson();
		if (connectorsJson.has(connectorGroupKey.getJsonKey())) {
			JSONArray connectorsArray = connectorsJson.getJSONArray(connectorGroupKey.getJsonKey());
			// The raw cast assumes that each entry is a string, and the set merges duplicates; a
			// missing group key gives Collections.emptySet(), which cannot be changed.
			return new HashSet<String>((List) connectorsArray.toList());
		}
		return Collections.emptySet();
	}

	private static JSONObject getConnectorsJson() throws Exception {
		// Files.readString decodes UTF-8; a missing file or text that is not a JSON object throws,
		// and that exception passes up through every public method.
		return new JSONObject(Files.readString(Paths.get(CONNECTORS_JSON_FILE_PATH)));
	}

	private static JSONArray getConnectorsArray(ConnectorDeploymentGroupKey connectorDeploymentGroupKey) throws Exception {
		JSONObject connectorsJson = getConnectorsJson();
		if (connectorsJson.has(connectorDeploymentGroupKey.getJsonKey())) {
			// getJSONArray throws if the group key holds something other than an array.
			return connectorsJson.getJSONArray(connectorDeploymentGroupKey.getJsonKey());
		}
		return new JSONArray();
	}

	private static boolean hasConnectorReference(ConnectorDeploymentGroupKey connectorDeploymentGroupKey, String connectorReference) throws Exception {

		JSONArray groupConnectors = getConnectorsArray(connectorDeploymentGroupKey);

		// contains uses equals, so a match must be exact and is case-sensitive.
		return !groupConnectors.isEmpty() && groupConnectors.toList().contains(connectorReference);
	}
}
