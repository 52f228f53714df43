package com.zoho.servicelauncher.util;

import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unpacks a war into a folder through the framework's ZipUtils.unZip. A missing war throws.
 */
public class ExtractWar {

	private static final Logger LOGGER = Logger.getLogger(ExtractWar.class.getName());

	public static void extract(File war, File destDir) throws Exception {
		LOGGER.log(Level.INFO, "Extracting {0} into {1}", new Object[] { war, destDir });
		ZipUtils.unZip(war.getPath(), destDir.getPath());
		LOGGER.log(Level.INFO, "Extracted {0}", war);
	}
}
