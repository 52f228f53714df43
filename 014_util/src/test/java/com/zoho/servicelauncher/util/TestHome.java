package com.zoho.servicelauncher.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/** Copies the test server home and runs a program from its bin folder in a child JVM. */
class TestHome {
	final Path dir;
	String out = "";
	/** Typed into the program's standard input, which is then closed. */
	String in = "";

	TestHome(Path tmp) throws Exception {
		dir = tmp;
		FileUtils.copyDirectory(new File("src/test/resources/home"), dir.toFile());
		Files.createDirectories(dir.resolve("bin"));
	}

	/** Runs main of the class with the args; returns the exit code, the output stays in out. */
	int run(String cls, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dserver.home=" + dir, "-cp", System.getProperty("java.class.path"), cls));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.resolve("bin").toFile()).redirectErrorStream(true);
		pb.environment().put("SERVER_HOME", dir.toString());
		Process p = pb.start();
		try (var stdin = p.getOutputStream()) { stdin.write(in.getBytes()); }
		out = new String(p.getInputStream().readAllBytes());
		if (!p.waitFor(60, TimeUnit.SECONDS)) throw new AssertionError("timed out");
		return p.exitValue();
	}

	String read(String file) throws Exception {
		return Files.readString(dir.resolve(file));
	}

	Properties props(String file) throws Exception {
		Properties p = new Properties();
		try (var in = Files.newInputStream(dir.resolve(file))) { p.load(in); }
		return p;
	}
}
