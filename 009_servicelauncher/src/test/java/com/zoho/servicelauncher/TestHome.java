/*
 * Makes a per-test server home and runs a main class against it in a child JVM. The constructor
 * copies the resource tree, replacing @HOME@ in every file with the home's absolute path, and adds
 * bin, zcfs and the js folder. runEnv starts the child in bin, feeds its stdin, and stores
 * exitCode and output on this object, so each run overwrites the previous result.
 */
package com.zoho.servicelauncher;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * A copy of the test server home, and the programs run on it in a child JVM from its bin folder.
 */
public class TestHome {

    public final Path home;
    /**
     * Set by the last runEnv call and overwritten by the next one.
     */
    public int exitCode;
    public String output;

    /**
     * Always resolves to parent/home, so two instances need different parents.
     */
    public TestHome(Path parent) throws IOException {
        home = parent.resolve("home");
        Path src = Paths.get("src/test/resources/home");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = home.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // Each file is copied as text with every @HOME@ replaced, so config files can
                    // hold absolute paths into this copy.
                    Files.writeString(to, Files.readString(p).replace("@HOME@", home.toString()));
                }
            }
        }
        for (String dir : new String[] {"bin", "zcfs", "webapps/ROOT/app/onpremise/js"}) {
            Files.createDirectories(home.resolve(dir));
        }
        // zcfs gets one file, a.txt, so the folder is not empty.
        write("zcfs/a.txt", "a");
    }

    public Path path(String rel) {
        return home.resolve(rel);
    }

    public String read(String rel) throws IOException {
        return Files.readString(path(rel));
    }

    public void write(String rel, String content) throws IOException {
        Files.createDirectories(path(rel).getParent());
        Files.writeString(path(rel), content);
    }

    public JSONObject conf() throws IOException {
        return new JSONObject(read("conf/CreatorOPConf.json"));
    }

    /** Turns this home into one after its first cold start. */
    public void warm() throws IOException {
        for (String f : new String[] {"MasterKey", "MasterIv", "security-privatekey.xml"}) {
            // Each key file holds its own name as content, e.g. conf/MasterKey holds MasterKey;
            // the XML file gets a single empty element.
            write("conf/" + f, f.endsWith(".xml") ? "<k/>" : f);
        }
    }

    /** Runs main of cls with the answers typed on stdin; env holds extra environment entries (k, v, ...). */
    public TestHome runEnv(String answers, String cls, String[] env, String... args) throws Exception {
        // java.awt.headless is true only when env is empty, e.g. run() always passes
        // -Djava.awt.headless=true.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=" + (env.length == 0), "-Dserver.home=" + home,
                "-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(path("bin").toFile()).redirectErrorStream(true);
        Map<String, String> e = pb.environment();
        e.put("SERVER_HOME", home.toString());
        // DISPLAY is dropped from the inherited environment; an env pair can still set it again,
        // because the pairs are applied afterwards.
        e.remove("DISPLAY");
        // env must have an even length; with an odd length the last key's value lookup throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < env.length; i += 2) {
            e.put(env[i], env[i + 1]);
        }
        File out = path("run.out").toFile();
        pb.redirectOutput(out);
        Process p = pb.start();
        // Commas become newlines and a final newline is added, e.g. "y,8443" sends two lines.
        // Closing stdin then gives EOF to any further read.
        p.getOutputStream().write(answers.replace(",", "\n").concat("\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // After 90 seconds the child is killed and awaited, so exitValue does not throw; the
        // killed process's exit code is then recorded as usual.
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        exitCode = p.exitValue();
        output = Files.readString(out.toPath());
        return this;
    }

    /**
     * Passes no extra environment, so the child always runs headless.
     */
    public TestHome run(String answers, String cls, String... args) throws Exception {
        return runEnv(answers, cls, new String[0], args);
    }

    /**
     * The port is released before returning, so it is only likely, not certain, to be free.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
