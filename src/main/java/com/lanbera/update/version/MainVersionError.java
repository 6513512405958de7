/*
 * An Error that carries the server's Version, whose URL getDownloadURL returns to the catcher.
 */
package com.lanbera.update.version;

public class MainVersionError extends Error {

	Version serverVersion;

	public MainVersionError(String msg, Version serverVersion) {
		super(msg);
		this.serverVersion = serverVersion;
	}

	public String getDownloadURL() {
		return serverVersion.getURL();
	}
}
