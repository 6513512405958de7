/*
 * Holds the update module's shared constants: SD card paths built from the external storage root,
 * and the update server base URL. Interface fields are implicitly static and final, so each path
 * and SERVER_VERSION is computed once, when the interface is first initialized, with
 * SERVER_VERSION supplied by Reader.
 */
package com.lanbera.update;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public interface Config {
	/**连接服务器时间*/
	static final int CONNECT_TIME = 15000;
		
	/** Sd卡根目录*/
	final String sSdcardPath = Environment.getExternalStorageDirectory().getPath();
		
	/**此处name必须和asset目录下的一致*/
	final String assetResFilePath = "res.jar";
		
	/**sd卡应用的跟目录*/
	final String SD_APP_ROOT = ".com.lanbera.xianmoyao.Downjoy";
	
	/**sd卡app的版本号路径*/
	public static final String SD_VERSION_PATH = sSdcardPath + File.separator + SD_APP_ROOT + File.separator + "version.txt";
	/**sd卡中升级服务器地址配置文件路径*/
	public static final String SD_UPDATE_PATH = sSdcardPath + File.separator + "xmy_update.txt";
	/**sd卡应用充值的临时金额路径*/
	public static final String SD_RECHARGE_PATH = sSdcardPath + File.separator + SD_APP_ROOT + File.separator + "recharge.bin";

	
	/** 游戏升级版本的服务器路径*/
	final String SERVER_VERSION= Reader.getConfigServer();

	static class Reader{
		/**
		 * Returns the first line of the bundled /xmy_update.txt resource. It returns the built-in
		 * default URL when the resource is absent or reading throws. An empty resource yields
		 * null, because readLine returns null at end of stream.
		 */
		static String getConfigServer(){
			String result=null;
			try {
				// 只读取程序包内的配置文件, SD卡上任何程序都能写, 不能用来改变服务器地址
				InputStream in=Config.class.getResourceAsStream("/xmy_update.txt");
				if(in!=null){
					BufferedReader is=new BufferedReader(new InputStreamReader(in));
					try{
						result=is.readLine();
					}finally{
						is.close();
					}
				}else{
					result="http://game-update.example:8006/update_downjoy";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result="http://game-update.example:8006/update_downjoy";
			}
			return result;
		}
	}
}
