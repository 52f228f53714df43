/*
 * Tests EncryptConnector's main by running it in a child JVM with the test classpath, working
 * directory <home>/bin and -Dserver.home=<home>, then checking its exit code and output. When
 * <home>/customConnector holds zips, each one must appear in customConnector/exportDir as an
 * AES-encrypted .conn file that decrypts back to the zip's exact bytes. Without that folder, main
 * must only print a warning and still exit 0.
 */
package com.zoho.servicelauncher.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class EncryptConnectorTest {
    @TempDir
    Path home;

    // runs main as its script would: from <home>/bin, server.home set
    private String run() throws Exception {
        Files.createDirectories(home.resolve("bin"));
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), EncryptConnector.class.getName())
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is checked first, with the whole output as the failure message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private byte[] decrypt(Path conn) throws Exception {
        // A bare "AES" lets the provider pick its default mode and padding, so decryption matches
        // only if EncryptConnector uses the same transformation and key.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("CHANGE_ME_16BYTE".getBytes(), "AES"));
        return cipher.doFinal(Files.readAllBytes(conn));
    }

    @Test
    void everyConnectorZipBecomesAConnFile() throws Exception {
        Path connectors = Files.createDirectories(home.resolve("customConnector"));
        // b.v2.zip must come out as b.conn, so the name is cut at its first dot, not its last.
        for (String name : new String[]{"a.zip", "b.v2.zip"}) {
            Files.copy(Path.of(getClass().getResource("/home/customConnector/" + name).toURI()), connectors.resolve(name));
        }

        String output = run();

        Path exportDir = connectors.resolve("exportDir");
        assertTrue(output.contains("#PATH ==> " + exportDir.resolve("a.conn")), output);
        assertArrayEquals(Files.readAllBytes(connectors.resolve("a.zip")), decrypt(exportDir.resolve("a.conn")));
        assertArrayEquals(Files.readAllBytes(connectors.resolve("b.v2.zip")), decrypt(exportDir.resolve("b.conn")));
        // exportDir must hold exactly the two .conn files and nothing else.
        assertEquals(2, exportDir.toFile().list().length);
    }

    @Test
    void missingConnectorFolderOnlyWarns() throws Exception {
        String output = run();
        assertTrue(output.contains("customConnector folder is not present"), output);
        // The folder must not be created as a side effect.
        assertFalse(Files.exists(home.resolve("customConnector")));
    }
}
