/*
 * Extracts zip archives, either from a caller's stream or from a file path, into a directory on
 * disk, and counts the file entries in an archive. Each extraction reads entries in order, checks
 * every entry name with entryFile so the result stays inside the target directory, creates parent
 * folders, and copies the bytes in 1024-byte blocks. The two-argument path overload does the work
 * for the single-path overload. getFileCount and the stream-based unzip each close the stream they
 * get, so each call needs its own newly opened stream.
 */
package com.lanbera.update.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZipUtil用于解压缩文件(夹)
 * 
 *
 */
public class ZipUtil {

	/**
	 * 获取移动设备内文件解压后的文件数
	 * @param assetsFileIs  zip文件输入流
	 * @param assetsFilePath  zip文件路径(未使用)
	 * @param unZipListener 解压缩监听者(未使用)
	 * @return 返回文件个数, 读取失败返回-1
	 */
	public static int getFileCount(InputStream assetsFileIs, String assetsFilePath, UnZipListener unZipListener) {
		int count = 0;
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(assetsFileIs);
			while (true) {
				// getNextEntry returns null once the archive has no more entries, which ends the
				// loop.
				ZipEntry ze = zipInputStream.getNextEntry();
				if (ze == null) {
					break;
				}
				// 文件夹
				if (ze.isDirectory()) {
					continue;
				}
				// Only non-directory entries are counted, so an archive holding "a/" and "a/b.txt"
				// yields 1.
				count++;
			}
			return count;
		} catch (IOException e) {
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				zipInputStream = null;
			}
		}
		// Reached only when reading throws an IOException, since the normal path returns count
		// above.
		return -1;
	}

	/**
	 * 解压到移动设备
	 * @param assetsFileIs  zip文件输入流
	 * @param assetsUnZipFileDirPath  解压目标文件夹路径
	 * @param unZipListener 解压缩监听者 如果不需要监听传入null
	 * @return 解压是否成功
	 */
	public static boolean unzip(InputStream assetsFileIs, String assetsUnZipFileDirPath, UnZipListener unZipListener) {

		// Zero-based index of file entries passed to the listener; directory entries do not
		// advance it.
		int i = 0;
		File outFile = null;
		ZipInputStream zipInputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			zipInputStream = new ZipInputStream(assetsFileIs);
			outFile = new File(assetsUnZipFileDirPath);
			if (outFile.exists() == false) {
				outFile.mkdirs();
			}
			while (true) {
				ZipEntry ze = zipInputStream.getNextEntry();
				if (ze == null) {
					break;
				}
				// 文件夹
				if (ze.isDirectory()) {
					// entryFile throws IOException for a name that escapes the target; the outer
					// catch turns that into a false return.
					File tempFile = entryFile(outFile, ze.getName());
					if (tempFile.exists() == false) {
						if (tempFile.mkdirs() == false) {
							// 创建文件夹失败
						}
					}
					zipInputStream.closeEntry();
					continue;
				}
				FileOutputStream fileoutputstream = null;
				try {
					File tempFile = entryFile(outFile, ze.getName());
					File dirParent = tempFile.getParentFile();
					if (dirParent != null) {
						if (dirParent.exists() == false) {
							dirParent.mkdirs();
						}
					}
					if (unZipListener != null) {
						// The listener is told of each file before its bytes are written, with
						// -1.0F as the second argument and the running index as the third.
						unZipListener.unZipFile(tempFile.getPath(), -1.0F, i);
					}
					i++;
					fileoutputstream = new FileOutputStream(tempFile);
					dataOutputStream = new DataOutputStream(fileoutputstream);
					byte[] buffer = new byte[1024];
					do {
						// read returns -1 at the end of the current entry, not of the whole
						// archive, so the copy stops per file.
						int len = zipInputStream.read(buffer);
						if (len == -1) {
							break;
						}
						dataOutputStream.write(buffer, 0, len);
					} while (true);
					// closeEntry skips any unread data so the next getNextEntry starts at the
					// following entry.
					zipInputStream.closeEntry();
				} catch (Exception exception) {
					// Any failure while writing one file aborts the whole extraction; files
					// already written stay on disk.
					return false;
				} finally {
					if (fileoutputstream != null) {
						try {
							fileoutputstream.close();
						} catch (Exception exception1) {
						}
					}
					if (dataOutputStream != null) {
						try {
							dataOutputStream.close();
						} catch (Exception exception1) {
						}
					}
				}
			}
			return true;
		} catch (IOException e) {
		} finally {
			// Closing the ZipInputStream also closes the caller's assetsFileIs it wraps.
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				zipInputStream = null;
			}
		}
		return false;
	}
	
	/**
	 * 解压到当前目录
	 * 
	 * @param strZipFile   zip文件路径
	 * @return 解压是否成功
	 */
	public static boolean unzip(String strZipFile) {
		File f = new File(strZipFile);
		if (f.exists() == false || f.isFile() == false) {
			return false;
		}
		// The archive's own folder is the target, so "/sdcard/a.zip" extracts into "/sdcard".
		return unzip(strZipFile, f.getAbsoluteFile().getParent());
	}

	/**
	 * 解压zip文件到指定目录
	 * 
	 * @param strZipFile
	 *            文档所在路径
	 * @param outpath
	 *            文档解压要存放的地址 此输入必须纯为文件夹
	 * @return false 解压失败 true 解压成功
	 */
	public static boolean unzip(String strZipFile, String outpath) {

		File outFile = null;
		ZipInputStream zipInputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			// 判断压缩文件是否存在
			File f = new File(strZipFile);
			if (f.exists() == false || f.isFile() == false) {
				return false;
			}
			// Same steps as the stream-based unzip, but it opens the file itself and has no
			// listener.
			zipInputStream = new ZipInputStream(new FileInputStream(f));
			outFile = new File(outpath);
			if (outFile.exists() == false) {
				outFile.mkdirs();
			}
			while (true) {
				ZipEntry ze = zipInputStream.getNextEntry();
				if (ze == null) {
					break;
				}
				// 文件夹
				if (ze.isDirectory()) {
					File tempFile = entryFile(outFile, ze.getName());
					if (tempFile.exists() == false) {
						if (tempFile.mkdirs() == false) {
							// 创建文件夹失败
						}
					}
					zipInputStream.closeEntry();
					continue;
				}
				FileOutputStream fileoutputstream = null;
				try {
					File tempFile = entryFile(outFile, ze.getName());
					File dirParent = tempFile.getParentFile();
					if (dirParent != null) {
						if (dirParent.exists() == false) {
							dirParent.mkdirs();
						}
					}
					fileoutputstream = new FileOutputStream(tempFile);
					dataOutputStream = new DataOutputStream(fileoutputstream);
					byte[] buffer = new byte[1024];
					do {
						int len = zipInputStream.read(buffer);
						if (len == -1) {
							break;
						}
						dataOutputStream.write(buffer, 0, len);
					} while (true);
					zipInputStream.closeEntry();
				} catch (Exception exception) {
					return false;
				} finally {
					if (fileoutputstream != null) {
						try {
							fileoutputstream.close();
						} catch (Exception exception1) {
						}
					}
					if (dataOutputStream != null) {
						try {
							dataOutputStream.close();
						} catch (Exception exception1) {
						}
					}
				}
			}
			return true;
		} catch (IOException e) {
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				zipInputStream = null;
			}
		}
		return false;
	}

	/**
	 * 根据zip条目名得到目标文件, 条目必须位于解压目标文件夹内
	 */
	private static File entryFile(File baseDir, String name) throws IOException {
		// Canonical paths resolve "..", "." and links, so the check compares where the entry
		// really lands.
		File base = baseDir.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as "/data/outer" from matching base
		// "/data/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// For base "/data/out", name "a/b.txt" gives "/data/out/a/b.txt" and passes, while "../x"
		// gives "/data/x" and throws.
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		// The returned file joins the absolute base with the raw name rather than using the
		// canonical target.
		return new File(baseDir.getAbsolutePath(), name);
	}
}
