package com.zoho.creator.configuration.info;

/**
 * This installation as the other servers see it: host, https port and installation folder.
 */
public class InstanceInfo {

	private final String host;
	private final String port;
	private final String dir;

	public InstanceInfo(String host, String port, String dir) {
		this.host = host;
		this.port = port;
		this.dir = dir;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getDir() {
		return dir;
	}
}
