package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTxtTest {
    @Test
    void loadPropsRereadsTheFile(@TempDir Path home) throws Exception {
        System.setProperty("server.home", home.toString());
        Path install = home.resolve("conf/install.txt");
        Files.createDirectories(install.getParent());
        Files.writeString(install, "product.name=Zoho Creator\nproduct.edition=PERSONAL\nproduct.plan=free\n");
        InstallTxt.loadProps();
        assertEquals("Zoho Creator", InstallTxt.getProductName());
        assertEquals(InstallTxt.Edition.personal, InstallTxt.getEdition());
        assertEquals(InstallTxt.Plan.free, InstallTxt.getPlan());

        Files.writeString(install, "machine.name=op.test\nproduct.edition=gold\n");
        InstallTxt.loadProps();
        assertNull(InstallTxt.getProductName());
        assertEquals("op.test", InstallTxt.getMachineName());
        assertEquals(InstallTxt.Edition.professional, InstallTxt.getEdition());
        assertEquals(InstallTxt.Plan.evaluation, InstallTxt.getPlan());
    }
}
