/*
 * Holds the name of one property listed under a property set.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

public class Property {

	private String name;

	public Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
