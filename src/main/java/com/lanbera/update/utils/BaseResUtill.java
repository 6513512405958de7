/*
 * File helpers for the update module: copying bundled assets and class-path resources onto the SD
 * card, recursive deletion, SD card space and mount checks, and reading or writing small version
 * files under the SD paths from Config. The copy helpers create missing parent directories before
 * writing, and no state is kept between calls.
 */
package com.lanbera.update.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.lanbera.update.Config;
import com.lanbera.update.Updater;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseResUtill {
	
	/**
	 * 从资源包里copy到sdcard 文件夹中
	 */
	public static void copyBaseResToSd(Context context,String src,String desPath){
		// Tries src as a single asset first. If opening fails, src is listed as a directory and
		// each entry is copied recursively, mirroring the tree under the SD root at desPath. For
		// example, src "data" holding "a.png" recurses with "data/a.png" and desPath+"/a.png".
		// IOExceptions end at the outer catch and are only printed.
		try{
			AssetManager am = context.getAssets();
			InputStream is = null;
			FileOutputStream fos = null;
			try{
				File f = new File(Config.sSdcardPath+"/"+desPath);		
				if(f.getParentFile() != null && !f.getParentFile().exists())
					f.getParentFile().mkdirs();
				is = am.open(src);
				fos = new FileOutputStream(Config.sSdcardPath+"/"+desPath);
				byte[] tmp = new byte[1024];
		    	int len=0;
		    	while((len = is.read(tmp))!=-1){
		    		fos.write(tmp,0,len);
		    	}
			}catch (IOException e) {	
				// 资源已打开, 是写入失败而不是目录
				if(is != null)
					throw e;
				// 打开失败时当作目录处理，逐个复制其中的文件
				String[] fileName = am.list(src);			
				for(int i=0;i<fileName.length;i++){
					copyBaseResToSd(context,src+"/"+fileName[i],desPath+"/"+fileName[i]);
				}
			}finally{
				if(is != null)
					is.close();
				if(fos != null)
					fos.close();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从安装包中复制文件到指定路径
	 * @param path 安装包内的资源路径
	 * @param des 目标文件路径
	 */
	public static void copyFileFromInstall(String path,String des) throws IOException{
		// The parent directory is the part of des before its last File.separator, so des must
		// contain a separator or substring throws.
		File file = new File(des.substring(0, des.lastIndexOf(File.separator)));
		file.mkdirs();
		InputStream is = Updater.class.getResourceAsStream(path);
	    FileOutputStream fos = null;
	    try{
	    	fos = new FileOutputStream(des);
	    	byte[] tmp = new byte[1024];
	    	int len=0;
	    	while((len = is.read(tmp))!=-1){
	    		fos.write(tmp,0,len);
	    	}
	    	fos.flush();
	    }finally{
	    	is.close();
	    	if(fos != null)
	    		fos.close();
	    }
	}
	
	/** 
	 * 删除目录(文件夹)以及目录下的文件以及文件夹 
	 * @param dir   将要删除的文件目录  
	 * @return boolean 总是返回 "true"
	 */  
	public static boolean deleteDir(File dir) {  
		// Children go first because File.delete fails on a non-empty directory; delete results are
		// ignored, so true says nothing about success.
		if (dir.isDirectory()) {  
			File[] files = dir.listFiles();  
			for (int i = 0; (files!=null && i < files.length); i++) {  
				if(files[i].isDirectory()){  
					deleteDir(files[i]);  
				}else if(files[i].isFile()){  
					deleteFile(files[i]);  
				}  
			}  
		}  
		dir.delete();  
		return true;  
	}  
	
	/** 
	 * 删除文件并自动判断文件或者文件夹 
	 * @param file 将要删除的文件或者文件夹 
	 * @return boolean 总是返回 "true"
	 */  
	public static boolean deleteFile(File file){  
		if(file.isFile()){  
			file.delete();  
		}else if(file.isDirectory()){  
			deleteDir(file);  
		}  
		return true;  
	}  
	
	/**
	 * 删除文件,可以是文件或文件夹
	 * @param file 要删除的文件夹或文件
	 */
	public static void deleteFolder(File file) {
		if (file.exists()) { // 判断文件是否存在
			if (!file.isFile()) { // 不是文件时先删除其中的内容
				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				if(files != null){
					for (File file2 : files) {
						deleteFolder(file2);
					}
				}
			}
			// The recursive loop above has already emptied a directory by this point; only
			// successful deletes are logged.
			if(file.delete()){  //删除文件或目录本身
				System.out.println("delete file success "+file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * 删除文件,可以是单个文件或文件夹
	 * @param fileName 待删除的文件名
	 */
	public static void deleteFolder(String fileName) {
		File file = new File(fileName);
		deleteFolder(file);
	}
	
	/**
	 * 获取SD卡的完整空间大小
	 * @return SD卡的完整空间大小(byte)
	 */
	public static long getAllSize()
	{
		File tfFile = Environment.getExternalStorageDirectory();
		StatFs tfStat = new StatFs(tfFile.getPath());
		long blockSize = tfStat.getBlockSize();
		long totalSize = tfStat.getBlockCount() * blockSize ;
		return totalSize; 
	}
	
	/**
	 * 获取SD卡的剩余空间大小
	 * @return 返回数值为KB为单位获取SD卡的剩余空间大小
	 */
	public static long getAvailableSize(){
		File tfFile = Environment.getExternalStorageDirectory();
		StatFs tfStat = new StatFs(tfFile.getPath());
		long blockSize = tfStat.getBlockSize();
		long availableBlocks = tfStat.getAvailableBlocks() * blockSize;
		// Converts bytes to KB, so 8192 free blocks of 4096 bytes give 32768.
		return availableBlocks / 1024;
	}
	
	/**
	 * 判断SD卡是否已挂载
	 */
	public static boolean isSdPresent(){
		 // Read-only mounts report a different state string, so they return false.
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			 
			 return true;
		 }else{
			 return false;
		 }
	}
	
	/**
	 * 检查SD卡剩余空间是否足够
	 *  @return 剩余空间足够，返回TRUE
	 */
	public static boolean isSpaceSufficient(){
		File file = new File(Config.sSdcardPath);
		StatFs statFs = new StatFs(file.getPath());
		long blockSize = statFs.getBlockSize();
		// Keeps four blocks in reserve and needs strictly more than 30 MiB. With 4096-byte blocks
		// and 7684 free, (7684 - 4) * 4096 = 31457280 equals the limit, so the result is false.
		boolean spaceOk = (((long)statFs.getAvailableBlocks() - 4) * blockSize) > (30 * 1024 * 1024) ;
		return spaceOk;
	}
	
	/**
	 * 从SD卡配置文件读取一个整数，文件不存在或读取失败时返回 -1
	 */
	public static int readGameVersion(){
	    // Reads one big-endian int from the file's first four bytes. A missing file returns -1
	    // early, and a short or unreadable file also leaves -1 because the exception is caught.
	    int length = -1;
	    DataInputStream dis = null;
        FileInputStream fis = null;
        try{
    	   
    	    File file = new File(Config.sSdcardPath +"/"+Config.SD_APP_ROOT+"config");
	    	if(!file.exists())
	    	   return length;
    	    fis = new FileInputStream(file);
    	    
    	    dis = new DataInputStream(fis);
    	    length =dis.readInt();
    	    
    	    
        }catch (Exception e) {
        	
        	if(e != null)
        		e.printStackTrace();
		}finally{
			try {				
				if(fis != null)
					fis.close();
		        if(dis != null)
		        	dis.close();
			} catch (Exception e) {
				if(e != null)
	        		e.printStackTrace();
			}
		
		}
        return length;
    }
	
	/**
	 * 保存游戏的版本号到SD卡
	 * @param version
	 */
	public static void saveGameVersion(String version){
		// Overwrites the SD version file with only the version and a newline, so
		// Updater.readSdAppVersion reads it as the name with no URL line.
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try{
			File file = new File(Config.SD_VERSION_PATH);
			fos = new FileOutputStream(file);
			dos = new DataOutputStream(fos);
			// 以文本行写入, 与Updater读取版本号的方式一致
			dos.write((version + "\n").getBytes());
		}catch (Exception e) {
			if(e != null)
        		e.printStackTrace();
		}finally{
			try {
				
				if(fos != null)
					fos.close();
				if(dos != null)
					dos.close();
				
			} catch (Exception e) {
				if(e != null)
	        		e.printStackTrace();
			}
			
		}
	}
}
