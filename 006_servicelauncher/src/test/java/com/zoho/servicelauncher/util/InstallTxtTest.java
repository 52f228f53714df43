/*
 * Loads an install.txt in the test JVM whose edition is not a known value and which has no plan.
 * InstallTxt must then fall back to the professional edition and the evaluation plan.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTxtTest {
    @Test
    void unknownEditionAndMissingPlanFallBack(@TempDir Path home) throws Exception {
        // Sets the property for the whole test JVM, and it stays set after this test.
        System.setProperty("server.home", home.toString());
        Path install = home.resolve("conf/install.txt");
        Files.createDirectories(install.getParent());
        Files.writeString(install, "product.edition=gold\n");
        InstallTxt.loadProps();
        assertEquals(InstallTxt.Edition.professional, InstallTxt.getEdition());
        assertEquals(InstallTxt.Plan.evaluation, InstallTxt.getPlan());
    }
}
