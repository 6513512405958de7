/*
 * Callbacks an unzip routine uses to report entry count, per-file progress and completion.
 */
package com.lanbera.update.utils;

public interface UnZipListener {

	public void unZipFileCount(int count);
	
	public void unZipFile(String fileName, float percent, float count);
	
	public void unZipEnd();
}
