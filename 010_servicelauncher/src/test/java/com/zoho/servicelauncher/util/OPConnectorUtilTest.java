/*
 * Exercises OPConnectorUtil on conf/Migration/connector/connectors.json in a single home shared by
 * both tests. server.home is set once for the whole test JVM before any test runs. Because the
 * tests share the file and JUnit does not fix their order, missingFileThrows moves the file away
 * and always moves it back.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.servicelauncher.TestHome;
import com.zoho.servicelauncher.util.OPConnectorUtil.ConnectorDeploymentGroupKey;

/**
 * The connector references of conf/Migration/connector/connectors.json.
 */
class OPConnectorUtilTest {

    private static TestHome h;

    @BeforeAll
    static void home() throws Exception {
        h = new TestHome(Paths.get("target/OPConnectorUtilTest"));
        System.setProperty("server.home", h.home.toString());
    }

    @Test
    void includeListAndRemoveReferences() throws Exception {
        // The same name is passed twice; the assertion below expects only one entry to be stored.
        OPConnectorUtil.includeConnectorReferences(ConnectorDeploymentGroupKey.ON_PREMISE, Arrays.asList("a", "a"));
        JSONObject json = new JSONObject(h.read("conf/Migration/connector/connectors.json"));
        assertEquals(1, json.getJSONArray("on_premise").length());
        // The hybrid group from the resource file must survive a write to another group.
        assertEquals("[\"h\"]", json.getJSONArray("hybrid").toString());
        // The file is expected to be rewritten pretty-printed, with top-level keys indented by two
        // spaces.
        assertTrue(h.read("conf/Migration/connector/connectors.json").contains("\n  \"hybrid\""));
        assertEquals(Set.of("a"), OPConnectorUtil.getConnectorSet(ConnectorDeploymentGroupKey.ON_PREMISE));
        // A group with no entries yields an empty set rather than an error.
        assertEquals(Set.of(), OPConnectorUtil.getConnectorSet(ConnectorDeploymentGroupKey.ON_PREMISE_PROXIED));

        OPConnectorUtil.removeConnectorReference(ConnectorDeploymentGroupKey.ON_PREMISE, "a");
        assertEquals(Set.of(), OPConnectorUtil.getConnectorSet(ConnectorDeploymentGroupKey.ON_PREMISE));
        assertEquals(Set.of("h"), OPConnectorUtil.getConnectorSet(ConnectorDeploymentGroupKey.HYBRID));
    }

    @Test
    void missingFileThrows() throws Exception {
        Path file = h.path("conf/Migration/connector/connectors.json");
        Path moved = h.path("connectors.json");
        Files.move(file, moved);
        try {
            // With the file gone, the call fails with NoSuchFileException instead of creating a
            // new file.
            assertThrows(NoSuchFileException.class, () -> OPConnectorUtil.includeConnectorReference(ConnectorDeploymentGroupKey.HYBRID, "b"));
        } finally {
            // Restored in finally so that the other test still finds the file even if the
            // assertion fails.
            Files.move(moved, file);
        }
    }
}
