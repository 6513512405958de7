/*
 * Reads version records, each a name line followed by a URL line, from three places: the bundled
 * /version.txt resource, the version file on the SD card, and the update server under
 * Config.SERVER_VERSION. Each public getter re-reads its source on every call and stores the
 * result in a static field, so no cached value is returned. saveGameVersion copies the bundled
 * record onto the SD card, after which the SD and install versions match.
 */
package com.lanbera.update;

import com.lanbera.update.utils.BaseResUtill;
import com.lanbera.update.utils.UpdateHttpConnection;
import com.lanbera.update.version.Version;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** 
 * 获取版本信息
 * */
public class Updater {

	
	/** 内存卡中的版本号*/
	private static Version sdAppVersion= null; 
	/** 程序内置的版本号*/
	private static Version installVersion= null; 
	/** 服务器版本号*/
	private static Version serverVersion = null;
	/**
	 * 从程序里读取版本号
	 * @throws IOException
	 */
	public static Version getInstallVersion() throws IOException{
		installVersion=readInstallVersion();
		return installVersion;
	}
	/**
	 * 获取内存卡中版本号
	 */
	public static Version getSdAppVersion(){
		sdAppVersion = readSdAppVersion();
		return sdAppVersion;
	}
	
	/**
	 * Fetches the first line of the server's /version/error.txt; network and read failures
	 * propagate to the caller.
	 */
	public static String getServerError() throws Exception{
		return readErrorServer();
	}
	
	/**
	 * 获取服务器版本号
	 * @throws Exception
	 */
	public static Version getServerVersion() throws Exception{
		try {
			serverVersion = readServerVersion();
			return serverVersion;
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static String readErrorServer() throws Exception{
		InputStream is=UpdateHttpConnection.openURLConnection(Config.SERVER_VERSION+"/version/error.txt").getInputStream();
		BufferedReader r=new BufferedReader(new InputStreamReader(is));
    	
    	try{
            return r.readLine();   	       
    	}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
    		r.close();
    	}
	}
	
	private static Version readInstallVersion() throws IOException{
		BufferedReader r=new BufferedReader(new InputStreamReader(Updater.class.getResourceAsStream("/version.txt")));
		
		try {
	         String versionName;
	         String versionUrl;
	         // The first line is the version name and the second the URL; a missing second line
	         // gives null from readLine.
	         versionName = r.readLine();
	         versionUrl = r.readLine();   
	         return new Version(versionName,versionUrl);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}finally{
			r.close();
		}
	}
	
	/**
	 * Any exception, including a missing file, is printed and replaced by Version.BASE, so callers
	 * get a fallback version instead of an error.
	 */
	private static Version readSdAppVersion(){
		BufferedReader r;
		try {
			r = new BufferedReader(new FileReader(Config.SD_VERSION_PATH));
			try {
	            String versionName;
	            String versionUrl;
	            versionName = r.readLine();
	            versionUrl = r.readLine();
	            return new Version(versionName,versionUrl);
	        } catch (Exception e) {
	            throw e;
	        }finally{
	        	r.close();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return Version.BASE;
		}
	}

	private static Version readServerVersion() throws Exception{
		// The server record sits at the configured base URL plus /version/version.txt and uses the
		// same two-line layout as the local files.
		InputStream is=UpdateHttpConnection.openURLConnection(Config.SERVER_VERSION+"/version/version.txt").getInputStream();
		BufferedReader r=new BufferedReader(new InputStreamReader(is));
    	
    	try{
	        String versionName;
	        String versionUrl;
	        versionName = r.readLine();
	        versionUrl = r.readLine();   	       
	        return new Version(versionName,versionUrl);
    	}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
    		r.close();
    	}
	}
	
	/** 保存游戏的版本号 */
	public static void saveGameVersion() {
		// Copy failures are only printed, so callers cannot tell whether the SD version file was
		// written.
		try {
			BaseResUtill.copyFileFromInstall("/version.txt", Config.SD_VERSION_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
