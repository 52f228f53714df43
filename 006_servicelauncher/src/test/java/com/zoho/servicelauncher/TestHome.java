/*
 * Gives each test its own copy of the server home and runs a class's main in a separate java
 * process from that copy's bin folder. start() sets both server.home and server.dir to the copy
 * and sends stdout and stderr into bin/out.txt. run() waits for the process and loads that text
 * into output.
 */
package com.zoho.servicelauncher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/** Copies the test server home and runs programs on it in a child JVM, as their scripts would. */
public class TestHome {
    public final Path home;
    /**
     * Holds the log of the last run() only, and stays empty until the first one; start() alone
     * does not update it.
     */
    public String output = "";

    public TestHome(Path tempDir) throws IOException {
        home = tempDir.resolve("home");
        // The source path is relative to the test JVM's working folder, so tests must run from the
        // module folder.
        FileUtils.copyDirectory(new File("src/test/resources/home"), home.toFile());
        // Makes sure bin exists, because it is the child's working folder and holds out.txt.
        Files.createDirectories(home.resolve("bin"));
    }

    public Path file(String rel) {
        return home.resolve(rel);
    }

    public String read(String rel) throws IOException {
        return Files.readString(file(rel));
    }

    /** Runs cls.main(args) from <home>/bin; jvmArgs go before the class name. Returns the exit code. */
    public int run(List<String> jvmArgs, String cls, String... args) throws Exception {
        Process p = start(jvmArgs, cls, args);
        // A child still alive after 120 seconds is killed, and the test fails with the class name.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + cls);
        }
        output = Files.readString(file("bin/out.txt"));
        return p.exitValue();
    }

    public int run(String cls, String... args) throws Exception {
        return run(List.of(), cls, args);
    }

    public Process start(List<String> jvmArgs, String cls, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dserver.dir=" + home));
        cmd.addAll(jvmArgs);
        cmd.add(cls);
        cmd.addAll(Arrays.asList(args));
        File bin = file("bin").toFile();
        // redirectOutput(File) truncates out.txt, so each start begins a fresh log.
        return new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true)
                .redirectOutput(new File(bin, "out.txt")).start();
    }
}
