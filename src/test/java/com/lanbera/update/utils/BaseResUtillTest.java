/*
 * Exercises BaseResUtill's SD-card helpers on the shared Robolectric SD card that GameLaunch
 * mounts. The tests cover copying one asset file or a whole asset folder, and saving the game
 * version so that Updater reads it back. They also cover deleting a directory tree in two ways,
 * and reporting card sizes from StatFs figures registered for the card's path.
 */
package com.lanbera.update.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbera.update.Config;
import com.lanbera.update.Updater;
import com.lanbera.xianmoyao.Downjoy.GameLaunch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BaseResUtillTest {

	@Before
	public void setUp() throws IOException {
		GameLaunch.mountSdCard();
	}

	@Test
	public void copiesAnAssetFileAndAnAssetFolderToTheSdCard() throws IOException {
		BaseResUtill.copyBaseResToSd(RuntimeEnvironment.getApplication(), "all.version", "copy/all.version");
		// The copy must match the asset byte for byte: "1.0" followed by a newline.
		assertEquals("1.0\n", new String(Files.readAllBytes(new File(Config.sSdcardPath, "copy/all.version").toPath())));

		// the framework's asset folder webkit holds one file
		BaseResUtill.copyBaseResToSd(RuntimeEnvironment.getApplication(), "webkit", "copy/webkit");
		assertEquals(1140, new File(Config.sSdcardPath, "copy/webkit/android-weberror.png").length());
	}

	@Test
	public void savedGameVersionIsReadBackAsTheSdCardVersion() {
		// mountSdCard deleted the app folder, so it has to be recreated before the version file
		// can be written into it.
		GameLaunch.appDir().mkdirs();
		BaseResUtill.saveGameVersion("1.2");
		assertEquals("1.2", Updater.getSdAppVersion().asString());
	}

	@Test
	public void deleteDirAndDeleteFolderRemoveATree() throws IOException {
		// The same tree is rebuilt on each pass: pass 0 removes it with deleteDir, which must
		// report true, and pass 1 with deleteFolder, which takes a path string.
		for (int i = 0; i < 2; i++) {
			File dir = new File(Config.sSdcardPath, "tree");
			new File(dir, "a/b").mkdirs();
			new File(dir, "a/b/c.txt").createNewFile();
			new File(dir, "d.txt").createNewFile();
			if (i == 0)
				assertTrue(BaseResUtill.deleteDir(dir));
			else
				BaseResUtill.deleteFolder(dir.getPath());
			assertFalse(dir.exists());
		}
	}

	@Test
	public void reportsTheSdCardSizesInBytesAndKb() {
		// 1,000,000 blocks in total, 300,000 free and 250,000 available to apps.
		ShadowStatFs.registerStats(Config.sSdcardPath, 1000000, 300000, 250000);
		// The total is in bytes at the shadow's 4096-byte blocks: 1,000,000 × 4096.
		assertEquals(1000000L * 4096, BaseResUtill.getAllSize());
		// The available size is in KB and uses available rather than free blocks: 250,000 × 4 =
		// 1,000,000.
		assertEquals(250000L * 4, BaseResUtill.getAvailableSize());
	}
}
