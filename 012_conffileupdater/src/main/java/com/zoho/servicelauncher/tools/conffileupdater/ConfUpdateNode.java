package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Vector;

/**
 * One update of a file: its property sets.
 */
public class ConfUpdateNode {

	private Vector<PropertySet> propertySets = new Vector<PropertySet>();

	public Vector<PropertySet> getAllPropertySet() {
		return propertySets;
	}
}
