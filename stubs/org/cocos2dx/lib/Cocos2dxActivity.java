/*
 * Stand-in for the Cocos2d-x engine's activity (the engine and the native game
 * library are not rebuilt here). It only holds what Game1 uses: the root layout
 * with the GL view, runOnGLThread, and the calls the engine makes into the game.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;

public abstract class Cocos2dxActivity extends Activity {
	protected FrameLayout mRootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		mRootLayout = new FrameLayout(this);
		mRootLayout.addView(new Cocos2dxGLSurfaceView(this));
		setContentView(mRootLayout);
	}

	/** The stand-in has no GL thread: the runnable runs on the UI thread. */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}

	public abstract void openWebView(String pathUrl, int x, int y, int w, int h);

	public abstract void showNotification(String info, int delayedTime, int cycleTime);

	public abstract boolean checkUpdateApp(int forceVer, int newVerCode, String dowbloadUrl);

	public abstract void jumpToUpdateClient(String url);

	public abstract void openWebSite(String url);

	public abstract void payResult(int code, String msg, String orderId, String productId, String amount);

	public abstract void sdkInit();

	public abstract void sdkUserCenter();

	public abstract void sdkLogin();

	public abstract void sdkServerID(String parseString);

	public abstract void sdkPayDialog(String amount, String extInfo);

	public abstract void sdkPayDialog2(HashMap<String, String> info);

	public abstract void sdkExit();

	public abstract void sdkLogout();

	public abstract void sdkLoginTencent(String typd);
}
