/*
 * Builds a fresh server home from src/test/resources/home and runs programs on it in child JVMs.
 * The constructor first deletes any earlier home at the same place, then copies the resources with
 * @HOME@ replaced by the absolute home path, then adds the folders the programs write into. path,
 * read and replace all work relative to that home. run launches a class with the test's own java
 * and classpath from <home>/bin and returns its exit code with stdout and stderr merged.
 */
package com.zoho.servicelauncher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A fresh copy of src/test/resources/home (with @HOME@ replaced), and programs run on it in a child JVM
 * from its bin folder.
 */
public class TestHome {

    public final Path home;

    public TestHome(Path parent) throws IOException {
        // The path is absolute and normalized so that @HOME@, server.home and SERVER_HOME all get
        // the same full path.
        home = parent.toAbsolutePath().normalize().resolve("home");
        if (Files.exists(home)) {
            try (Stream<Path> old = Files.walk(home)) {
                // Reverse order deletes children before their folders. The boolean results are
                // ignored, so a file that cannot be removed stays in place.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path src = Paths.get("src/test/resources/home");
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk lists a folder before its contents, so each target folder exists before
            // its files are written.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = home.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // Every resource is read and written as UTF-8 text. A file that is not valid
                    // UTF-8 makes readString throw.
                    Files.writeString(to, Files.readString(p).replace("@HOME@", home.toString()));
                }
            }
        }
        // Created even when the resources hold no such folders; createDirectories does nothing if
        // a folder already exists.
        for (String dir : new String[] {"bin", "webapps/ROOT/app/onpremise/js", "webapps/iam/images", "webapps/iam/v2/components/images"}) {
            Files.createDirectories(home.resolve(dir));
        }
    }

    public Path path(String rel) {
        return home.resolve(rel);
    }

    public String read(String rel) throws IOException {
        return Files.readString(path(rel));
    }

    /**
     * Replaces every occurrence. If from is absent, the file is rewritten unchanged and no error
     * is raised.
     */
    public void replace(String rel, String from, String to) throws IOException {
        Files.writeString(path(rel), read(rel).replace(from, to));
    }

    public record Run(int exit, String output) {
    }

    /** Runs main of cls with args (JVM options first, each starting with -D) in a child JVM from <home>/bin. */
    public Run run(String cls, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dserver.home=" + home, "-Djava.awt.headless=true"));
        int i = 0;
        // Only the leading -D arguments become JVM options. For example, ("-Da=1", "x", "-Db=2")
        // gives the JVM -Da=1, while main gets "x" and "-Db=2".
        while (i < args.length && args[i].startsWith("-D")) {
            cmd.add(args[i++]);
        }
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        // The working folder is <home>/bin, so relative paths such as ../conf resolve inside this
        // home.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(home.toFile(), "bin")).redirectErrorStream(true);
        pb.environment().put("SERVER_HOME", home.toString());
        pb.environment().remove("DISPLAY");
        Process process = pb.start();
        // This reads until the child closes its output, normally at exit. The 120-second timeout
        // below only starts counting after that read ends.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("timed out: " + output);
        }
        return new Run(process.exitValue(), output);
    }
}
