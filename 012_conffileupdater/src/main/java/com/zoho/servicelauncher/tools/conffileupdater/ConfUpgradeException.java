/*
 * Checked exception for a configuration upgrade that cannot be completed, carrying only a message.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

public class ConfUpgradeException extends Exception {

	public ConfUpgradeException(String message) {
		super(message);
	}
}
