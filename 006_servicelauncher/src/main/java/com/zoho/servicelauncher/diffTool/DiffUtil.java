/*
 * Turns nested maps into flat maps of dotted keys, packs a three-way map difference into one JSON
 * object, and writes DOM documents out as text. constructDiffObj reads each ValueDifference's left
 * value as old and its right value as new, so the Guava difference must be computed with the old
 * map as the left argument. No state is kept between calls.
 */
package com.zoho.servicelauncher.diffTool;

import com.google.common.collect.MapDifference;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;

public class DiffUtil
{
	/**
	 * Nested maps and lists become one level of dotted keys, e.g. {a={b=1}, c=[x, y]} gives
	 * {a.b=1, c[0]=x, c[1]=y}.
	 */
	public static Map<String, String> flatten(Map<String, Object> map) {
		// LinkedHashMap keeps keys in the order the walk reaches them; a null map gives an empty
		// result.
		Map<String, String> flat = new LinkedHashMap<String, String>();
		if(map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// String.valueOf turns a null key into the text "null" instead of failing.
				flatten(String.valueOf(entry.getKey()), entry.getValue(), flat);
			}
		}
		return flat;
	}

	@SuppressWarnings("unchecked")
	private static void flatten(String key, Object value, Map<String, String> flat) {
		// Empty maps and lists add no key at all, so {a={}} and {} flatten alike. A literal key
		// "a.b" and a nested a→b give the same flat key, and the later one overwrites the earlier.
		if(value instanceof Map) {
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				flatten(key + "." + entry.getKey(), entry.getValue(), flat);
			}
		}
		else if(value instanceof List) {
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				flatten(key + "[" + i + "]", list.get(i), flat);
			}
		}
		else {
			// Any other value, null included, is stored as text: null becomes "null" and 1 becomes
			// "1".
			flat.put(key, String.valueOf(value));
		}
	}

	/**
	 * {"removed":{..}, "modified":{key:{"old":..,"new":..}}, "added":{..}}
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject constructDiffObj(Map<String, String> onlyOld, Map<String, MapDifference.ValueDifference<String>> differing, Map<String, String> onlyNew) {
		JSONObject modified = new JSONObject();
		for (Map.Entry<String, MapDifference.ValueDifference<String>> entry : differing.entrySet()) {
			JSONObject change = new JSONObject();
			change.put("old", entry.getValue().leftValue());
			change.put("new", entry.getValue().rightValue());
			modified.put(entry.getKey(), change);
		}
		JSONObject diff = new JSONObject();
		diff.put("removed", new JSONObject(onlyOld));
		diff.put("modified", modified);
		diff.put("added", new JSONObject(onlyNew));
		return diff;
	}

	public static String toXmlString(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StringWriter writer = new StringWriter();
		// The default Transformer copies the tree as it is, with no indentation, and puts an XML
		// declaration at the start.
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
