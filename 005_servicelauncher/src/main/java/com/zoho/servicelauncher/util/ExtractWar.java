package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a war into a folder, making folders as needed. A missing war throws.
 */
public class ExtractWar {

	private static final Logger LOGGER = Logger.getLogger(ExtractWar.class.getName());

	public static void extract(File war, File destDir) throws Exception {
		LOGGER.log(Level.INFO, "Extracting {0} into {1}", new Object[] { war, destDir });
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(war))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.copy(zis, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		LOGGER.log(Level.INFO, "Extracted {0}", war);
	}
}
