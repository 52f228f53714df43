package com.zoho.servicelauncher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/** Copies the test server home and runs a program from its bin folder in a child JVM. */
public class TestHome {

	public static Path copy(Path target) throws Exception {
		FileUtils.copyDirectory(new File(TestHome.class.getResource("/home").toURI()), target.toFile());
		return target;
	}

	/** Runs the class's main from home/bin, input from home/in.txt if any; returns the exit code, output in home/out.log. */
	public static int run(Path home, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(home.resolve("bin").toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("out.log").toFile());
		pb.environment().remove("SERVER_HOME");
		if (Files.exists(home.resolve("in.txt"))) {
			pb.redirectInput(home.resolve("in.txt").toFile());
		}
		Process p = pb.start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("timed out: " + cmd);
		}
		return p.exitValue();
	}

	public static Properties props(Path file) throws Exception {
		Properties props = new Properties();
		try (var in = Files.newInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	public static String read(Path home, String file) throws Exception {
		return Files.readString(home.resolve(file.replace('/', File.separatorChar)));
	}
}
