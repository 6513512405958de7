/*
 * Reads and writes small text files under a fixed hidden directory on external storage, both
 * methods resolving the name against USER_INFO_PATH and creating the file first if absent. Reads
 * return only the first line, while writes replace the whole file.
 */
package com.lanbera.fileWriteRead;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 根据路径读写文件IO 生成的文件在sdcard中：
 /sdcard/.com.lanbera.xianmoyao.Downjoy/文件名
 */
public class XXfileWriteReadIO 
{
	public static final String sSdc_Path = Environment.getExternalStorageDirectory().getPath();
	// 以.com.lanbera.xianmoyao.Downjoy作为固定目录
	public static String USER_INFO_PATH = sSdc_Path + File.separator + ".com.lanbera.xianmoyao.Downjoy" + File.separator;
	
	/**
	 * 文件读取IO操作 
	 * @param sFileName 读取的文件名
	 * @return 读取到的数据内容
	 */
	public static String fileIOread(String sFileName)
	{
		// 判断是否存在文件，不存在创建
		File tmpFile = new File(USER_INFO_PATH + sFileName);
		// Neither method creates the directory: if it is absent, createNewFile throws, the error
		// is only printed, and the following open fails as well.
		if(!tmpFile.exists())
		{
			try {
				tmpFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		BufferedReader tmpReader = null;
		String tmpContent = "";
		try {
			tmpReader = new BufferedReader(new FileReader(tmpFile));
			// Only the first line is returned; an empty file yields null, while a failed open
			// leaves the initial empty string.
			tmpContent = tmpReader.readLine();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				if(tmpReader != null)
					tmpReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tmpContent;
	}
	
	/** 
	 * 文件写入IO操作
	 * @param contentCache 内容数据
	 * @param sFileName 写入的文件名
	 */
	public static void fileIOwrite(String contentCache, String sFileName)
	{
		// 判断是否存在文件，不存在创建
		File tmpFile = new File(USER_INFO_PATH + sFileName);
		if(!tmpFile.exists())
		{
			try {
				tmpFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		FileWriter tmpWriter = null;
		try 
		{
			// 覆盖写模式
			 tmpWriter = new FileWriter(USER_INFO_PATH + sFileName, false);
			 tmpWriter.write(contentCache);
			 tmpWriter.close();
			
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		finally
		{
			try {
				if(tmpWriter != null)
					tmpWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
