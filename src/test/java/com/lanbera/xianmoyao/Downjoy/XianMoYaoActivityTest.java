package com.lanbera.xianmoyao.Downjoy;

import static com.lanbera.xianmoyao.Downjoy.GameLaunch.appDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralvitro.Downjoy.XmyPayActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XianMoYaoActivityTest {

	@Before
	public void setUp() throws Exception {
		GameLaunch.mountSdCard();
	}

	@Test
	public void startsTheGame() throws Exception {
		int asked = GameLaunch.versionRequests.get();
		XianMoYaoActivity activity = GameLaunch.launch();
		GameLaunch.runUntilStarted(activity);

		assertTrue(new File(appDir(), "version.txt").isFile());
		assertTrue(new File(appDir(), "recharge.bin").isFile());
		assertEquals(asked + 1, GameLaunch.versionRequests.get());
		assertSame(activity, XmyPayActivity.getActInstance());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(View.class, content.getChildAt(content.getChildCount() - 1).getClass());
	}
}
