/*
 * Base type for the per-file handlers that ConfFileChanges creates by class name.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;

public abstract class AbstractConfChanges {

	public abstract boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
	throws ConfUpgradeException;
}
