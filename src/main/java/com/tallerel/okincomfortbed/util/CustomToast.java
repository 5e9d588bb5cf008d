/*
 * Keeps one static toast and one pending cancel on the main looper. Each call drops the pending
 * cancel and the previous toast before showing the new one, so only the latest message's timer can
 * hide it. The toast is created as LENGTH_SHORT, so the cancel matters only when it comes sooner
 * than that.
 */
package com.tallerel.okincomfortbed.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One toast at a time: a new message replaces the one still showing, and each is cancelled after
 * the given number of milliseconds.
 */
public class CustomToast {
	private static Toast mToast;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static final Runnable hide = new Runnable() {
		public void run() {
			mToast.cancel();
		}
	};

	public static void showToast(Context context, int resId, int duration) {
		mHandler.removeCallbacks(hide);
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		mHandler.postDelayed(hide, duration);
		mToast.show();
	}
}
