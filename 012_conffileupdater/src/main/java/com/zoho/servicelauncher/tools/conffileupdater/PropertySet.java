package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Properties;
import java.util.Vector;

/**
 * One property set of an update: its attributes (name) and properties.
 */
public class PropertySet {

	private Properties attributes;
	private Vector<Property> properties = new Vector<Property>();

	public PropertySet(Properties attributes) {
		this.attributes = attributes;
	}

	public String getAttribute(String name) {
		return attributes.getProperty(name);
	}

	public Vector<Property> getAllProperties() {
		return properties;
	}
}
