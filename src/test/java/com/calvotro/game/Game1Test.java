/*
 * Robolectric tests that build a fresh Game1 from the package's launch intent before each test.
 * They drive its exit and forum prompts, web panel, login, floating button, payment and update
 * flows. Results are checked through shadows: the latest alert dialog, log entries, toasts and the
 * next started activity. Small helpers find views in a tree, press dialog buttons and run pending
 * main-looper work. The update tests serve fixed random bytes from a local HTTP server and poll
 * the main looper while background threads download.
 */
package com.calvotro.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Game1Test {
	private Intent launch;
	private ActivityController<Game1> controller;
	private Game1 game;

	@Before
	public void start() {
		launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.qitian.mlgm");
		controller = Robolectric.buildActivity(Game1.class, launch).setup();
		game = controller.get();
	}

	/**
	 * Depth-first pre-order search that returns the first view that is an instance of type, or
	 * null. The loop condition stops at once for views that are not ViewGroups.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static AlertDialog dialog() {
		// The most recently created alert dialog in the test, or null when none has been shown
		// yet.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void click(int which) {
		dialog().getButton(which).performClick();
		// Runs work the click posted to the main thread, such as follow-up dialogs, so the next
		// assertions see it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startKeepsScreenOnStoresVersionsAndMakesFolder() {
		assertEquals(Game1.class.getName(), launch.getComponent().getClassName());
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		SharedPreferences prefs = game.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		assertEquals(41, prefs.getInt("resource_version_default", 0));
		// Written by Game1 at startup into the engine's preferences file; the update test relies
		// on client_version being 4.
		assertEquals(4, prefs.getInt("client_version", 0));
		assertEquals("1.0.3", prefs.getString("client_version_name", null));
		assertTrue(new File(game.getFilesDir(), "com.qitian.mlgm").isDirectory());
	}

	@Test
	public void optionsMenuInflates() {
		assertTrue(game.onCreateOptionsMenu(new RoboMenu(game)));
	}

	@Test
	public void webPanelLoadsLinksButNotTelAndCloses() {
		ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		game.openWebView("http://127.0.0.1/a", 0, 0, 600, 400);
		WebView web = find(root, WebView.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
		// An http link is loaded in the same WebView and reported as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/b"));
		// A tel: link is not loaded in the WebView, so the last loaded URL stays /b.
		client.shouldOverrideUrlLoading(web, "tel:10086");
		assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());

		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("确定要退出游戏吗？", message());

		((ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1)).getChildAt(2).performClick();
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void exitAsksThenForumOrEnd() {
		game.sdkExit();
		assertEquals("确定要退出游戏吗？", message());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());

		game.sdkExit();
		// The neutral button leads to the forum question rather than exiting at once.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("是否进入官方论坛？", message());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		// Declining the forum finishes the game without opening any page.
		assertNull(shadowOf(game).getNextStartedActivity());

		game.isLunTan();
		// Accepting the forum opens a VIEW intent.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
	}

	private void login(String account) {
		game.sdkLogin();
		// The typed account text becomes the uid delivered by the login callback.
		find(dialog().getWindow().getDecorView(), EditText.class).setText(account);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void loginHandsUidAndSessionToEngine() {
		login("player1");
		assertEquals("player1", game.uid);
		// The first entry under this tag is the native login callback, which carries both uid and
		// session.
		String log = ShadowLog.getLogsForTag("cocos2dx").get(0).msg;
		assertTrue(log.contains("uid=player1 session=" + game.ssionid));

		game.sdkLogin();
		AlertDialog first = dialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("登录返回", ShadowToast.getTextOfLatestToast());
		// Cancelling login shows a toast and opens a fresh login dialog.
		assertTrue(dialog() != first && dialog().isShowing());

		dialog().dismiss();
		game.isload = false;
		game.sdkLogin();
		// With isload false, sdkLogin opens no dialog, so the latest one is still the dismissed
		// one.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void floatingButtonAfterLoginUntilPause() {
		View decor = game.getWindow().getDecorView();
		login("");
		controller.windowFocusChanged(true);
		// An empty account yields no floating button even after the window gains focus.
		assertNull(find(decor, Button.class));

		login("player1");
		controller.windowFocusChanged(true);
		assertEquals("账号", find(decor, Button.class).getText().toString());
		controller.pause();
		// Pausing the activity removes the floating button.
		assertNull(find(decor, Button.class));
	}

	@Test
	public void payPassesNumbersAndAnswersUnpaid() {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("serverId", "3");
		info.put("amount", "600");
		info.put("extInfo", "order-1");
		game.sdkPayDialog2(info);
		// The string entries reach the payment call as numbers and an order string.
		assertEquals("payMoney serverId=3 amount=600 extInfo=order-1", ShadowLog.getLogsForTag("Operate").get(0).msg);
		assertEquals("充值返回", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * 300000 bytes, shown as 0.29MB (300000 / 1048576 ≈ 0.286).
	 */
	private final byte[] apk = new byte[300000];
	private HttpServer server;

	private String serve() throws Exception {
		// Seed 7 makes the bytes identical on every call.
		new Random(7).nextBytes(apk);
		// Port 0 lets the system pick a free port. The handler declares the exact body length, so
		// the downloader's length check passes.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
	}

	private void await(boolean showing) throws InterruptedException {
		// Polls up to 200 times at 50 ms (about 10 s) until the latest dialog's showing state
		// matches, with no dialog counting as not showing. Idling runs results posted by worker
		// threads. It returns silently on timeout and leaves failures to the assertions that
		// follow.
		for (int i = 0; i < 200 && (dialog() != null && dialog().isShowing()) != showing; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent awaitDownload() throws InterruptedException {
		await(false);
		// The installer intent if the download completed, otherwise null.
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void checkUpdateComparesVersionsAndShowsNoticeOrError() throws Exception {
		String url = serve();
		// A version code of 4 equals the stored client version, so no update is offered and no
		// dialog appears.
		assertFalse(game.checkUpdateApp(0, 4, url));
		assertNull(dialog());

		assertTrue(game.checkUpdateApp(0, 5, url));
		assertNull(dialog()); // the server is asked off the UI thread
		await(true);
		assertTrue(message().contains("0.29MB"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, awaitDownload().getAction());

		// The /none.apk path has no handler, so the server answers with an error status.
		assertTrue(game.checkUpdateApp(0, 5, url.replace("game", "none")));
		await(true);
		assertEquals("更新错误", shadowOf(dialog()).getTitle());
		dialog().dismiss();
		server.stop(0);
		// With the server stopped, a dialog is still shown once the check fails to connect.
		game.checkUpdateApp(0, 5, url);
		await(true);
		assertTrue(dialog().isShowing());
	}

	@Test
	public void clientDownloadSavesBytesAndStartsInstaller() throws Exception {
		String url = serve();
		game.jumpToUpdateClient(url);
		// Taken before the worker finishes, so the later check sees its final progress.
		ProgressBar progress = find(dialog().getWindow().getDecorView(), ProgressBar.class);
		Intent install = awaitDownload();
		// Reaches 100 because the received count equals the declared length.
		assertEquals(100, progress.getProgress());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's file URI points at the saved file, which must match the served bytes
		// exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		game.jumpToUpdateClient(url.replace("game", "none"));
		// An error response leaves the download incomplete, so no installer starts and a failure
		// toast appears.
		assertNull(awaitDownload());
		assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		server.stop(0);
	}
}
