/*
 * Copies a file with Files.copy without options, so the copy fails if the destination already
 * exists.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfUtils {

	public static void copyFile(String src, String dest) throws IOException {
		Files.copy(Paths.get(src), Paths.get(dest));
	}
}
