/*
 * Stand-in for the Cocos2d-x engine's activity, which can't be had here: the real one builds the
 * game's GL surface and runs the native game. initCreate() shows a plain view in its place.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class Cocos2dxActivity extends Activity {

	public void initCreate() {
		View gameView = new View(this);
		gameView.setBackgroundColor(0xff1b5e20);
		addContentView(gameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
