/*
 * Runs UCRUpdateHandler's main in a child JVM under a Unix shell, with fakes for the programs it
 * starts. pgsql/bin/postgres.exe is a script that exits 0, and a script named after the fixed
 * shell path prints True for Test-Path queries and a version string otherwise. The fakes folder
 * goes first on PATH and SERVER_HOME points at the home. The run must exit 0 and report the
 * runtime as already installed.
 */
package com.zoho.servicelauncher.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class UCRUpdateHandlerTest {
    @TempDir
    Path dir;

    /**
     * Writes a sh script and marks it executable; the assert fails if the file system refuses the
     * execute bit.
     */
    private static void script(Path file, String body) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        assertTrue(file.toFile().setExecutable(true));
    }

    @Test
    void exitsZeroWhenPostgresRunsAndRuntimeIsInstalled() throws Exception {
        // a home whose path holds a space, as under the usual program folder
        Path home = Files.createDirectories(dir.resolve("Program Files/bin")).getParent();
        script(home.resolve("pgsql/bin/postgres.exe"), "exit 0");
        // the fixed shell path has no '/', so exec looks the whole name up on PATH
        Path fakes = dir.resolve("fakes");
        // On Unix, backslashes are ordinary file-name characters, so this whole string names one
        // file directly inside fakes.
        script(fakes.resolve("C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"),
                "case \"$*\" in *Test-Path*) echo True;; *) echo v14.30.30704.00;; esac");

        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), UCRUpdateHandler.class.getName())
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true);
        builder.environment().put("SERVER_HOME", home.toString());
        builder.environment().put("PATH", fakes + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("VC++ also seems to be installed already"), output);
    }
}
