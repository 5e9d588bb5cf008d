package com.tallerel.okincomfortbed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tallerel.okincomfortbed.activity.MainActivity;
import com.tallerel.okincomfortbed.activity.SelectViewActivity;
import com.tallerel.okincomfortbed.stubs.StandInBed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A phone with the bed's stand-in in reach, chosen earlier and named "Bedroom". */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteTestBase {
	static final String BED = "00:11:22:33:44:55";

	Application app;
	StandInBed bed;
	SharedPreferences config;

	@Before
	public void setUpPhoneAndBed() {
		app = RuntimeEnvironment.getApplication();
		StandInBed.setUpPhone(app);
		bed = new StandInBed(app, BED);
		config = app.getSharedPreferences("innova_config", Context.MODE_PRIVATE);
		// commit writes at once, so the activity finds BED as the last connected address and
		// "Bedroom" stored under the key BED.
		config.edit().putString("last_connected_address", BED).putString(BED, "Bedroom").commit();
	}

	/** Taps this bed type on the launcher and opens the MainActivity it starts. */
	ActivityController<MainActivity> open(String bedType) {
		SelectViewActivity launcher = Robolectric.setupActivity(SelectViewActivity.class);
		// The bed type is the name of a view id in the app's resources, looked up at run time.
		launcher.findViewById(app.getResources().getIdentifier(bedType, "id", app.getPackageName()))
				.performClick();
		// The click only records the intent, so the MainActivity is built here from the one the
		// launcher started.
		ActivityController<MainActivity> main = Robolectric
				.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		idle();
		return main;
	}

	BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view) {
		// Both events land at (1, 1), near the view's top-left corner, and the idle call then runs
		// whatever the tap posted.
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The frames the bed received, each in hex. */
	List<String> frames() {
		List<String> hex = new ArrayList<String>();
		for (byte[] frame : bed.frames) {
			StringBuilder s = new StringBuilder();
			for (byte b : frame) {
				// Each byte gives exactly two hex digits, negative ones included: 0x0a gives "0a"
				// and -1 gives "ff".
				s.append(String.format("%02x", b));
			}
			hex.add(s.toString());
		}
		return hex;
	}
}
