/*
 * Drives PopulateDiff.main in the test JVM. It reads a JSON template of file entries under the
 * core folder, compares each entry's file in the new tree with the one in the old tree, and writes
 * a "diff" object back into each entry. The test parses the template back, then checks that a
 * missing old file makes the run fail without touching the template.
 */
package com.zoho.servicelauncher.diffTool;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PopulateDiffTest {

    private static void write(Path p, String text) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    void writesEachEntrysDiff(@TempDir Path tmp) throws Exception {
        Path template = tmp.resolve("core/product_package/on_premise/conf/diffTemplate.json");
        // Four entries, one per type; no d.txt is written in either tree, yet the txt entry must
        // not make the run fail.
        String entries = "{\"filesList\":[{\"type\":\"prop\",\"filename\":\"a.properties\",\"path\":\"conf/\"},"
                + "{\"type\":\"yml\",\"filename\":\"b.yml\",\"path\":\"conf/\"},"
                + "{\"type\":\"xml\",\"filename\":\"c.xml\",\"path\":\"conf/\"},"
                + "{\"type\":\"txt\",\"filename\":\"d.txt\",\"path\":\"conf/\"}]}";
        write(template, entries);
        write(tmp.resolve("old/conf/a.properties"), "k=1\ngone=x\n");
        write(tmp.resolve("new/conf/a.properties"), "k=2\nnew=y\n");
        // Only the second list item differs, so the YAML diff key is the flattened path s.l[1],
        // with c as its new value.
        write(tmp.resolve("old/conf/b.yml"), "s: {k: 1, l: [a, b]}\n");
        write(tmp.resolve("new/conf/b.yml"), "s: {k: 1, l: [a, c]}\n");
        write(tmp.resolve("old/conf/c.xml"), "<r><p name=\"x\" value=\"1\"/></r>");
        write(tmp.resolve("new/conf/c.xml"), "<r><p name=\"x\" value=\"2\"/></r>");

        // The arguments are the new tree, the old tree and the core folder, each with a trailing
        // slash.
        PopulateDiff.main(new String[]{tmp + "/new/", tmp + "/old/", tmp + "/core/"});

        JSONArray list = (JSONArray) ((JSONObject) new JSONParser().parse(Files.readString(template))).get("filesList");
        JSONObject prop = (JSONObject) ((JSONObject) list.get(0)).get("diff");
        JSONObject k = (JSONObject) ((JSONObject) prop.get("modified")).get("k");
        assertEquals("1", k.get("old"));
        assertEquals("2", k.get("new"));
        assertEquals("x", ((JSONObject) prop.get("removed")).get("gone"));
        assertEquals("y", ((JSONObject) prop.get("added")).get("new"));
        JSONObject yml = (JSONObject) ((JSONObject) list.get(1)).get("diff");
        assertEquals("c", ((JSONObject) ((JSONObject) yml.get("modified")).get("s.l[1]")).get("new"));
        JSONObject xml = (JSONObject) ((JSONObject) list.get(2)).get("diff");
        assertEquals(1, ((JSONObject) xml.get("modified")).size());
        // containsKey tells a key stored with a null value apart from a key that is absent.
        assertTrue(((JSONObject) list.get(3)).containsKey("diff"));
        assertNull(((JSONObject) list.get(3)).get("diff"));

        // Restores the template; with the old b.yml gone, the run must throw and leave the
        // template text exactly as written.
        write(template, entries);
        Files.delete(tmp.resolve("old/conf/b.yml"));
        assertThrows(Exception.class, () -> PopulateDiff.main(new String[]{tmp + "/new/", tmp + "/old/", tmp + "/core/"}));
        assertEquals(entries, Files.readString(template));
    }
}
