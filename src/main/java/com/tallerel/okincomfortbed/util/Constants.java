/*
 * Two static helpers: a check of which activity tops the most recent task, and a split of one byte
 * into its eight bits.
 */
package com.tallerel.okincomfortbed.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class Constants {

	/**
	 * Whether the activity with this class name is on top of the running task; false when no task
	 * is known.
	 */
	public static boolean isTopActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent, so only that task's top activity is
		// compared.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName top = tasks.get(0).topActivity;
		return top != null && className.equals(top.getClassName());
	}

	/**
	 * The byte's eight bits, highest first: index 0 is bit 7 and index 7 is bit 0.
	 */
	public static boolean[] getBooleanArray(byte b) {
		boolean[] bits = new boolean[8];
		// Example: 0x81 gives true, six times false, then true. A negative byte is sign-extended,
		// but shifts of 7 or less still leave the byte's own bit in position 0.
		for (int i = 0; i < 8; i++) {
			bits[i] = ((b >> (7 - i)) & 1) == 1;
		}
		return bits;
	}
}
