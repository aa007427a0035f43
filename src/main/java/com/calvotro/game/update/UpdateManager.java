/*
 * Asks the user whether to update, then downloads an APK from mUrl into the app's external files
 * directory and hands it to the package installer. showNoticeDialog leads to showDownloadDialog.
 * That method starts a worker thread running downloadApk, which posts progress and its final
 * outcome back to the main thread through mHandler. The worker and the dialog's cancel button
 * share the cancelUpdate flag: the button sets it, and the worker checks it between reads and
 * again before acting on the result.
 */
package com.calvotro.game.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本客户端并启动安装
 */
public class UpdateManager {
	private Context mContext;
	private String mUrl;
	/**
	 * Expected size in bytes, used only in the notice message; the two-argument constructor sets
	 * it to -1.
	 */
	private int mLength;

	/**
	 * Bound to the main looper, so runnables posted from the worker thread may touch the progress
	 * bar and dialogs.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * Written on the UI thread and read on the worker thread; volatile makes the worker see the
	 * cancel promptly.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context, String url, int length) {
		mContext = context;
		mUrl = url;
		mLength = length;
	}

	public UpdateManager(Context context, String url) {
		this(context, url, -1);
	}

	/**
	 * 提示有新版本
	 */
	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		// Divides by 1048576 (bytes per MB) and rounds to two places, e.g. 300000 bytes gives
		// "0.29".
		builder.setMessage("发现新版本（" + String.format("%.2f", mLength / 1048576f) + "MB），是否立即更新？");
		builder.setCancelable(false);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 显示下载进度并开始下载
	 */
	public void showDownloadDialog() {
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		// Max 100 matches the percentage computed in downloadApk.
		mProgress.setMax(100);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		builder.setView(mProgress);
		builder.setCancelable(false);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Network I/O runs off the UI thread, since Android rejects network calls on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		// A fixed file name, so each download overwrites the previous one.
		final File apkFile = new File(mContext.getExternalFilesDir(null), "update.apk");
		boolean done = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.connect();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			int count = 0;
			int numread;
			// Stops on cancel or at end of stream, where read returns -1.
			while (!cancelUpdate && (numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				count += numread;
				// Multiplies in long so that count * 100 cannot overflow int on large files, e.g.
				// 150000 of 300000 gives 50.
				final int progress = (int) (count * 100L / length);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			fos.close();
			is.close();
			// A body shorter than the declared length counts as a failure, e.g. 200000 of 300000
			// bytes leaves done false. A negative length means the server sent no size. Any
			// exception above also leaves done false.
			done = !cancelUpdate && (length < 0 || count == length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Final copy so the anonymous runnable can capture it.
		final boolean whole = done;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// On cancel the button has already dismissed the dialog, so neither the installer
				// nor the failure toast appears.
				if (cancelUpdate) {
					return;
				}
				mDownloadDialog.dismiss();
				if (whole) {
					installApk(apkFile);
				} else {
					Toast.makeText(mContext, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed when mContext is not an Activity, since starting an activity from such a context
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
