/*
 * Stand-in for the sign-in and billing SDK (the SDK and its servers are not to
 * be had here): a login dialog with one account field, a floating button, and
 * a payment that takes no money and always answers unpaid.
 */
package com.ledi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.UUID;

public class Operate {
	private static CallbackListener sCallback;
	private static LoadPayCallBackLinstener sPayCallBack;
	private static View sFloatView;

	public static void init(Activity activity, String gameId, String packageName, String channel,
			CallbackListener callback, LoadPayCallBackLinstener payCallBack) {
		sCallback = callback;
		sPayCallBack = payCallBack;
		sCallback.init(true);
	}

	/** The SDK's login screen. */
	public static void startMain(Activity activity) {
		final EditText account = new EditText(activity);
		account.setHint("账号");
		new AlertDialog.Builder(activity)
		.setTitle("登录")
		.setView(account)
		.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sCallback.loginReback(UUID.randomUUID().toString(), account.getText().toString());
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sPayCallBack.isloadBack(false);
			}
		})
		.show();
	}

	/** Takes no payment: the answer is always unpaid. */
	public static void payMoney(Activity activity, int serverId, int amount, String extInfo) {
		Log.d("Operate", "payMoney serverId=" + serverId + " amount=" + amount + " extInfo=" + extInfo);
		sPayCallBack.isPayBack(false);
	}

	public static void showFloatView(Activity activity, int x, int y, boolean show) {
		destoryFloatView(activity);
		Button button = new Button(activity);
		button.setText("账号");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = x;
		params.topMargin = y;
		((ViewGroup) activity.getWindow().getDecorView()).addView(button, params);
		sFloatView = button;
	}

	public static void destoryFloatView(Context context) {
		if (sFloatView != null) {
			((ViewGroup) sFloatView.getParent()).removeView(sFloatView);
			sFloatView = null;
		}
	}
}
