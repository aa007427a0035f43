/*
 * Runs the Cocos2d-x game as an Android activity and answers the native engine's platform
 * requests. On creation it loads the native library, writes a few stored settings, makes a
 * writable folder and starts the login SDK. Login results arrive through a callback that stores
 * the session id and uid and passes them to the engine on the GL thread, and the stored uid
 * decides when the floating view is shown or destroyed. openWebView builds an overlay of a WebView
 * with back, forward and close buttons on the UI thread, and removeWebView tears it down. Update
 * checks compare version codes and probe the download URL on a background thread before showing a
 * dialog, and exiting goes through two confirmation dialogs.
 */
package com.calvotro.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.calvotro.game.update.UpdateManager;
import com.ledi.util.CallbackListener;
import com.ledi.util.LoadPayCallBackLinstener;
import com.ledi.util.Operate;
import com.qitian.mlgm.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;

public class Game1 extends Cocos2dxActivity{ 
	/**
	 * Session id and user id from the last login callback. uid stays null until a login arrives,
	 * and a non-empty uid gates the floating view in onPause and onWindowFocusChanged.
	 */
	public String ssionid;
	public String uid;
	/**
	 * Set by the SDK init callback. sdkLogin only opens the login screen while this is true, and
	 * it starts true so a login can be started before init reports.
	 */
	public boolean isload = true;
	
	static {
    	// Loads the native game library once, when the class is loaded and before onCreate runs.
    	System.loadLibrary("game");
	}
	
	private LoadPayCallBackLinstener mPayCallBackLinstener;
	private CallbackListener callback;
	
	/**
	 * Views of the web overlay are null until openWebView builds them, and removeWebView sets them
	 * back to null. A non-null mWebLayout is what makes the back key open the exit dialog.
	 */
	private LinearLayout mWebLayout;
	private WebView mWebView;
	private LinearLayout mBtnLayout;
	private ImageButton mButtonBack, mButtonForward, mButtonClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The plugin wrapper gets the activity and the GL view right after super.onCreate, once
		// the engine has created that view.
		PluginWrapper.init(this);
		PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //常亮

        // Writes these values into the engine's key-value store so native code can read them by
        // key.
        Cocos2dxHelper.setIntegerForKey("resource_version_default", 41);
        Cocos2dxHelper.setIntegerForKey("client_version", 4);
        Cocos2dxHelper.setStringForKey("client_version_name", "1.0.3");
        
        // 创建新文件夹
        try {
	        // Builds the path writable path, slash, package name, and creates it with any missing
	        // parents. Failures are only printed, so startup carries on.
	        String sdcardPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/" + Cocos2dxHelper.getCocos2dxPackageName();
	        File file = new File(sdcardPath);
	        if (!file.exists())
	        {
	        	file.mkdirs();
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // SDK setup runs last, after the engine and plugin wrapper are set up.
        sdkInit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed and sent to the exit dialog only while the web overlay exists.
		// Otherwise the engine's own handler decides.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebLayout != null) {
			sdkExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override  
	protected void onResume() {  
	    super.onResume();   
	}  
	
	@Override  
	protected void onPause() {  
	    super.onPause();   
      // The float view is destroyed only after a login has set a non-empty uid, the same condition
      // used to show it.
      if (this.uid != null && (!this.uid.equals(""))) {
			Operate.destoryFloatView(this.getApplication());
		}
	}
	
	// 登录后显示悬浮窗
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on each regain of focus after login, so the float view comes back after onPause
		// destroyed it.
		if (hasFocus && (this.uid != null && (!this.uid.equals("")))) {
			Operate.showFloatView(this, 0, 0, true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void openWebView(final String pathUrl, final int x, final int y, final int w, final int h) {
		// All view building is posted to the UI thread, so this method returns before the overlay
		// exists.
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// mRootLayout comes from Cocos2dxActivity, and without it the overlay has nowhere
				// to attach.
				if (mRootLayout == null) {
					Log.d("cocos2dx", "createWebview error! mRootLayout == null!");
					return;
				}
				
				// The outer panel is placed at a fixed offset of 100 from the left and 50 from the
				// top of the root layout.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = 100;
				params.topMargin = 50;
				mWebLayout = new LinearLayout(Game1.this);
				mWebLayout.setOrientation(LinearLayout.VERTICAL);
				mWebLayout.setLayoutParams(params);
				mWebLayout.setBackgroundResource(R.drawable.csly_bg);
				
				mWebView = new WebView(Game1.this);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setSupportZoom(true);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.loadUrl(pathUrl);
				mWebView.requestFocus();
				// Links are loaded inside this WebView, and returning true keeps the system
				// browser from opening. URLs containing tel: are dropped without loading.
				mWebView.setWebViewClient(new WebViewClient(){
					//(1)若去掉此句,则本页面跳转新页面会跳转到手机安装的浏览器
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// 电话链接不加载，其余链接在本页面打开
						   if(url.indexOf("tel:")<0){
						      view.loadUrl(url);
						    }
						return true;
					}				
				});
				// The WebView is sized w-20 by h-50 with 10 px margins on every side. For example,
				// w=600 and h=400 give 580 by 350.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w - 20, h - 50);
				layoutParams.leftMargin = 10;
				layoutParams.rightMargin = 10;
				layoutParams.topMargin = 10;
				layoutParams.bottomMargin = 10;
				mWebView.setLayoutParams(layoutParams);
				mWebLayout.addView(mWebView);
				
				mBtnLayout = new LinearLayout(Game1.this);
				LayoutParams btns_layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				btns_layout.gravity = Gravity.CENTER;
				btns_layout.bottomMargin = 10;
				mBtnLayout.setLayoutParams(btns_layout);
				mBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
				mBtnLayout.setGravity(Gravity.CENTER);
				
				int btns_width = 80;
				mButtonBack = new ImageButton(Game1.this);
				mButtonBack.setImageResource(R.drawable.csly_btn1);
				LayoutParams btn_back_layout = new LayoutParams(btns_width, 60);
		            // The gap after the back and forward buttons is a quarter of w minus 180. For
		            // example, w=600 gives 105.
		            btn_back_layout.rightMargin = (w - 180)/4;
		           mButtonBack.setLayoutParams(btn_back_layout);
		           mButtonBack.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// This null check covers a click that arrives after removeWebView has
						// cleared the field.
						if (mWebView != null) {
							if (mWebView.canGoBack()){
								mWebView.goBack();
							}
						}
					}
		           });
		           
		           mButtonForward = new ImageButton(Game1.this);
		           mButtonForward.setImageResource(R.drawable.csly_btn2);
		           LayoutParams btn_forward_layout = new LayoutParams(btns_width, 60);
		           btn_forward_layout.rightMargin = (w - 180)/4;
		           mButtonForward.setLayoutParams(btn_forward_layout);
		           mButtonForward.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (mWebView != null) {
							if (mWebView.canGoForward()){
								mWebView.goForward();
							}
						}
					}
		           
		           });
		           
		           mButtonClose = new ImageButton(Game1.this);
		           mButtonClose.setImageResource(R.drawable.csly_btn3);
		           LayoutParams btn_close_layout = new LayoutParams(btns_width, 60);
		           mButtonClose.setLayoutParams(btn_close_layout);
		           mButtonClose.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Close tears down the overlay and clears the fields that onKeyDown
						// checks.
						removeWebView();
					}
		           
		           });
				
		           mBtnLayout.addView(mButtonBack);
		           mBtnLayout.addView(mButtonForward);
		           mBtnLayout.addView(mButtonClose);
		           
				mWebLayout.addView(mBtnLayout);
				// The panel is attached last, so the overlay appears only once it is fully built.
				mRootLayout.addView(mWebLayout);
			}
		});
	}
	
	public void removeWebView() {
		// Detaches the overlay from the root, then each child from its parent, destroys the
		// WebView and nulls every field. Any exception, such as a null field when no overlay
		// exists, is printed and stops the teardown at that step, leaving the later fields as they
		// were.
		try {
			mRootLayout.removeView(mWebLayout);
			mWebLayout.destroyDrawingCache();
			mWebLayout.removeView(mWebView);
			mWebView.destroy();
			
			mWebLayout.removeView(mBtnLayout);
			mBtnLayout.destroyDrawingCache();
			mBtnLayout.removeView(mButtonBack);
			mButtonBack.destroyDrawingCache();
			
			mBtnLayout.removeView(mButtonForward);
			mButtonForward.destroyDrawingCache();
			
			mBtnLayout.removeView(mButtonClose);
			mButtonClose.destroyDrawingCache();
			
			mWebLayout = null;
			mWebView = null;
			mBtnLayout = null;
			mButtonBack = null;
			mButtonForward = null;
			mButtonClose = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showNotification(final String info, final int delayedTime, final int cycleTime){
	}
	
	
	/**检查更新
	 * @param forceVer 未使用
	 * @param newVerCode 应用商店中的版本，如果高于客户端版本，弹出更新框
	 * @param dowbloadUrl 更新下载的网址
	 * @return 是否有新版本
	 */
	@Override
	public boolean checkUpdateApp(int forceVer, final int newVerCode, final String dowbloadUrl){
		// Returns false when the installed versionCode is not lower than newVerCode or the package
		// lookup fails. Otherwise it returns true at once while a thread probes the URL, so with 3
		// installed and 5 offered the result is true.
		int curVerCode = 0;
		try {
			PackageManager packageManager= this.getPackageManager();  
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);  
			curVerCode = packInfo.versionCode;

			boolean versionCompare = (curVerCode< newVerCode);

			if(!versionCompare){
				return false;
			}
			// Network I/O runs off the UI thread, and each dialog is posted back with
			// runOnUiThread.
			new Thread(new Runnable(){
				public void run() {
					HttpURLConnection conn = null;
					try {
						URL url = new URL(dowbloadUrl);
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						{
							// The length from the HTTP 200 response is passed to UpdateManager
							// with the URL. It is -1 when the server sends no length.
							int length = conn.getContentLength();
							final UpdateManager mUm = new UpdateManager(Game1.this, dowbloadUrl, length);
							runOnUiThread(new Runnable(){
								public void run() {
									mUm.showNoticeDialog();
								}
							});
							// Returning here skips the error dialog below, and the finally block
							// still disconnects.
							return ;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}

					// Reached on any response code other than 200 and on any exception during the
					// probe.
					runOnUiThread(new Runnable(){
						public void run() {
							showError();
						}
					});

				}
			}).start();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 展示错误情况
	 */
	private void showError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新错误");
		builder.setMessage("您的网络连接异常或服务器维护中，请检查网络设置后重试。");
		// The dialog cannot be cancelled, so its quit button is the only way out.
		builder.setCancelable(false);
		builder.setNegativeButton("退出游戏",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The button kills the app's own process and then calls System.exit as well.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});

		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 跳转至更新客户端，下载安装APP客户端
	 * @param url 安装地址
	 */
	@Override
	public void jumpToUpdateClient(final String url) {
		runOnUiThread(new Runnable(){
			public void run() {
				// Unlike the check path, this builds UpdateManager without a length and goes
				// straight to the download dialog.
				UpdateManager mUm = new UpdateManager(Game1.this, url);
				mUm.showDownloadDialog();
			}
		});
	}

	@Override
	public void openWebSite(String url) {
		
	}

	@Override
	public void payResult(int code, String msg, String orderId,
			String productId, String amount) {
		
	}

	@Override
	public void sdkInit() {
		// When the login screen returns, the listener shows a toast and calls sdkLogin again,
		// which reopens the SDK main screen while isload is true.
		mPayCallBackLinstener = new LoadPayCallBackLinstener() {

			@Override
			public void isloadBack(boolean isLoad) {

				// 登录界面返回
				Toast.makeText(getApplicationContext(), "登录返回", Toast.LENGTH_SHORT)
						.show();
				sdkLogin();
			}

			@Override
			public void isPayBack(boolean isPay) {
				Toast.makeText(getApplicationContext(), "充值返回",
						Toast.LENGTH_SHORT).show();

			}

		};
		callback = new CallbackListener() {

			@Override
			public void loginReback(String ssionid1, String uid1) {
				// The fields are stored before the null check, so a null uid still overwrites an
				// earlier login.
				ssionid = ssionid1;
				uid = uid1;
				System.out.println("ssionid = " + ssionid + ", uid = " + uid);
				if (uid != null) {
					// The native callback runs on the GL thread, and uid is passed as both the
					// first and third argument.
					runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							
							
							Cocos2dxHelper.nativeOnLoginResultCallback(uid, ssionid,
									uid);
						}

						
					});
					
					
					
				}
				
			}
			@Override
			public void loginBackKey(boolean islogin) {
				
			}

			@Override
			public boolean init(boolean isloade) {
				// Records the SDK's init result for sdkLogin and hands the same value back.
				isload = isloade;
				return isloade;

			}
			

		};
		// Both listeners go to Operate.init together with the activity and fixed id strings.
		Operate.init(this, "GAME_ID", "com.qitian.mlgm", "com.qitian.mlgm.qtld", callback, mPayCallBackLinstener);
	}
	
	@Override
	public void sdkUserCenter() {
		
	}

	@Override
	public void sdkLogin() {
		// While isload is false, the call does nothing.
		if(isload){
			Operate.startMain(this);
			}
	}

	@Override
	public void sdkServerID(String parseString) {
		
	}

	@Override
	public void sdkPayDialog(String amount, String extInfo) {
		
	}
	@Override
	public void sdkPayDialog2(HashMap<String, String> info) {
		// serverId and amount must be present and numeric. A missing key or a non-number makes
		// Integer.parseInt throw NumberFormatException.
		Operate.payMoney(Game1.this, Integer.parseInt(info.get("serverId")),
				Integer.parseInt(info.get("amount")), info.get("extInfo"));
		
	}

	@Override
	public void sdkExit() {
		
        // The first, cancelable dialog asks to confirm the exit. Cancel does nothing and OK leads
        // to the forum question.
        AlertDialog.Builder builder = new AlertDialog.Builder(Game1.this).setCancelable(true)
        .setMessage("确定要退出游戏吗？")
        .setTitle(getResources().getString( R.string.app_name));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                    
                    }
                   });
           builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
               @Override
                   public void onClick(DialogInterface dialog, int which) {
            	   isLunTan();
            	   
            }
           });
        builder.create().show();
			
			
		
		
	}
	/**
	 * Both answers end the game through Cocos2dxHelper.exitGame, and yes first sends the view
	 * intent for the forum page.
	 */
	public void isLunTan() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(Game1.this).setCancelable(true)
        .setMessage("是否进入官方论坛？")
        .setTitle(getResources().getString( R.string.app_name));
        builder2.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                	Cocos2dxHelper.exitGame();
                    
                    }
                   });
        builder2.setNeutralButton("是", new DialogInterface.OnClickListener() {
               @Override
                   public void onClick(DialogInterface dialog, int which) {
            	   changetoweb();
            	   Cocos2dxHelper.exitGame();

            }
           });
        builder2.create().show();
	}
	public void changetoweb() {
	Uri uri = Uri.parse("http://bbs.forum.example");  
	// startActivity throws ActivityNotFoundException if no installed app handles this ACTION_VIEW
	// intent.
	Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	startActivity(it); 
	}
	@Override
	public void sdkLogout() {
		
	}

	@Override
	public void sdkLoginTencent(String typd) {
		
	}

}
