package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Properties;
import java.util.Vector;

/**
 * One file of the descriptor: its attributes (name, path, bakpath, ppmpath, handler) and the
 * updates kept for it.
 */
public class ConfNode {

	private Properties attributes;
	private Vector<ConfUpdateNode> updateNodes = new Vector<ConfUpdateNode>();

	public ConfNode(Properties attributes) {
		this.attributes = attributes;
	}

	public String getName() {
		return attributes.getProperty("name");
	}

	public String getAttribute(String name) {
		return attributes.getProperty(name);
	}

	public Vector<ConfUpdateNode> getAllUpdateNodes() {
		return updateNodes;
	}
}
