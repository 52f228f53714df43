/*
 * Runs UCRUpdateHandler in a child JVM with SERVER_HOME set to a temporary home and PATH led by a
 * folder of fake programs. Shell scripts stand in for the Windows executables, so the check runs
 * on Unix. The exit code is the only result: 0 when postgres runs and the runtime is new enough, 3
 * when the runtime is missing or too old and no installer exists, 4 when the installer cannot be
 * launched, and 9 when the launcher exits 1.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UCRUpdateHandlerTest {

	// The check runs the shell by this literal name; a first word without '/' is looked up on PATH.
	private static final String SHELL = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";

	@TempDir
	Path home;

	@TempDir
	Path fakes;

	/**
	 * The sh shebang and the executable bit let a file named .exe run directly on Unix.
	 */
	private static void script(Path file, String body) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, "#!/bin/sh\n" + body + "\n");
		file.toFile().setExecutable(true);
	}

	private void shell(String version) throws Exception {
		// On Unix the backslashes are ordinary characters, so SHELL is a single file name inside
		// fakes; any Test-Path call prints True, and anything else prints the version.
		script(fakes.resolve(SHELL), "case \"$*\" in *Test-Path*) echo True;; *) echo " + version + ";; esac");
	}

	private int run() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), UCRUpdateHandler.class.getName());
		pb.environment().put("SERVER_HOME", home.toString());
		pb.environment().put("PATH", fakes + File.pathSeparator + System.getenv("PATH"));
		// Output is discarded, so only the exit code can be compared.
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		return pb.start().waitFor();
	}

	@Test
	void exitsZeroWhenPostgresRunsAndRuntimeIsInstalled() throws Exception {
		script(home.resolve("pgsql/bin/postgres.exe"), "exit 0");
		shell("v14.30.30704.00");
		assertEquals(0, run());
		// a home whose path holds a space, as under the usual program folder
		home = home.resolve("Program Files");
		script(home.resolve("pgsql/bin/postgres.exe"), "exit 0");
		assertEquals(0, run());
	}

	@Test
	void exitsThreeWithoutInstallerWhenRuntimeIsMissingOrTooOld() throws Exception {
		script(home.resolve("pgsql/bin/postgres.exe"), "exit 0");
		// With no fake shell on PATH, the runtime counts as missing.
		assertEquals(3, run());
		// This version is older than the one accepted above.
		shell("v14.16.27012");
		assertEquals(3, run());
	}

	@Test
	void installerFailureExitsNineAndLaunchFailureFour() throws Exception {
		Files.createDirectories(home.resolve("bin"));
		// An empty installer without bin/RunAsAdmin.exe cannot be launched, which gives exit 4.
		Files.createFile(home.resolve("bin/vc_redist.x64.exe"));
		assertEquals(4, run());
		// A launcher that exits 1 gives exit 9.
		script(home.resolve("bin/RunAsAdmin.exe"), "exit 1");
		assertEquals(9, run());
	}
}
