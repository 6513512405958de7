/*
 * Parses "main.sub" strings into two integers paired with a URL, and orders versions by main
 * number first, then by sub number.
 */
package com.lanbera.update.version;

public class Version implements Comparable<Version> {

	public static final Version BASE = new Version("0.0", "");

	public static Version max(Version v1, Version v2) {
		if (v1 == null) {
			return v2;
		}
		if (v2 == null) {
			return v1;
		}
		// On a tie v2 is returned, so equal versions yield the second argument and its URL.
		if (v1.compareTo(v2) <= 0) {
			return v2;
		}
		return v1;
	}

	private int main;
	private int sub;
	String url;

	public Version(String version, String url) {
		this.url = url;
		// Only the first two dot-separated parts are read: "1.2.3" gives main 1 and sub 2, while
		// "1" throws ArrayIndexOutOfBoundsException.
		String[] sp = version.split("\\.");
		main = Integer.parseInt(sp[0]);
		sub = Integer.parseInt(sp[1]);
	}

	public String asString() {
		return "" + main + "." + sub;
	}

	public int compareMain(Version another) {
		return another == null ? main : main - another.main;
	}

	public int compareSub(Version another) {
		return another == null ? sub : sub - another.sub;
	}

	public int compareTo(Version another) {
		int k = compareMain(another);
		if (k == 0) {
			k = compareSub(another);
		}
		return k;
	}

	public int getMainVersion() {
		return main;
	}

	public int getSubVersion() {
		return sub;
	}

	public String getURL() {
		return url;
	}

}
