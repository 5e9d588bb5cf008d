/*
 * Drives MainActivity's touch controls through RemoteTestBase's helpers. It checks the hex frames
 * the bed received, the picture beside each button and the toasts. Time is advanced with idleFor,
 * so repeat intervals can be counted in frames.
 */
package com.tallerel.okincomfortbed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tallerel.okincomfortbed.activity.MainActivity;

import org.junit.Test;

import pl.droidsonroids.gif.GifDrawable;

public class ControlsTest extends RemoteTestBase {
	/**
	 * Frames as hex strings: BACK_UP is written while the back-up button is held, and ZERO once it
	 * is let go.
	 */
	static final String BACK_UP = "e5fe160000000105";
	static final String ZERO = "e5fe160000000006";

	/** The background picture beside this button, on the button's own page. */
	static ImageView pictureBeside(View button) {
		View page = button;
		// Walks up from the button until an ancestor contains bgImgView; findViewById also
		// searches the view itself.
		while (page.findViewById(R.id.bgImgView) == null) {
			page = (View) page.getParent();
		}
		return page.findViewById(R.id.bgImgView);
	}

	@Test
	public void holdingBackUpRepeatsEvery100msUntilReleasedOrSlidOff() {
		MainActivity main = open("bedding2").get();
		View backUp = main.findViewById(R.id.bedBackUp);
		ImageView picture = pictureBeside(backUp);

		// Held for 200 ms, the button sends one frame at the press and more at 100 and 200 ms,
		// which gives the three BACK_UP frames before ZERO.
		touch(backUp, MotionEvent.ACTION_DOWN, 1, 1);
		idleFor(200);
		assertTrue(picture.getBackground() instanceof GifDrawable);
		touch(backUp, MotionEvent.ACTION_UP, 1, 1);
		idleFor(300);
		assertEquals(asList(BACK_UP, BACK_UP, BACK_UP, ZERO), frames());
		assertEquals(R.drawable.bg_img_view, shadowOf(picture.getDrawable()).getCreatedFromResId());

		bed.frames.clear();
		touch(backUp, MotionEvent.ACTION_DOWN, 1, 1);
		idle();
		// Coordinates are relative to the view, so (-5, -5) lies outside it. Sliding off ends the
		// hold the way a release does.
		touch(backUp, MotionEvent.ACTION_MOVE, -5, -5);
		idleFor(300);
		assertEquals(asList(BACK_UP, ZERO), frames());
	}

	@Test
	public void memoryTapSendsItsCodeSecondTapZeroAndLongPressSaves() throws InterruptedException {
		MainActivity main = open("bedding2").get();
		View memoryA = main.findViewById(R.id.bedMemoryA);
		tap(memoryA);
		// The buttons rest for 300 ms after a tap, counted from a background thread's post.
		for (int i = 0; i < 100 && !memoryA.isEnabled(); i++) {
			// The sleep lets the background thread make its post, and idleFor then runs the 300 ms
			// rest that post starts.
			Thread.sleep(10);
			idleFor(300);
		}
		tap(memoryA);
		assertEquals(asList("e5fe1601000008fd", ZERO), frames());

		bed.frames.clear();
		// Held for one second, the button sends only the save frame, with no tap code and no ZERO.
		touch(memoryA, MotionEvent.ACTION_DOWN, 1, 1);
		idleFor(1000);
		touch(memoryA, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(asList("e5fe1620000008de"), frames());
		assertEquals(app.getString(R.string.sav_memory_success), toast());
	}

	@Test
	public void lampReleaseTogglesOnAndOffWithItsPicture() {
		MainActivity main = open("bedding2").get();
		// Page 3 is the last of bedding2's four pages, the lamp page.
		main.mPager.setCurrentItem(3);
		idle();
		View light = main.findViewById(R.id.bedLight);
		ImageView lamp = pictureBeside(light);
		tap(light);
		assertEquals(R.drawable.img_lampcolor5_view, shadowOf(lamp.getDrawable()).getCreatedFromResId());
		tap(light);
		assertEquals(R.drawable.img_lampcolor1_view, shadowOf(lamp.getDrawable()).getCreatedFromResId());
		assertEquals(asList("e5fe1631000001d4", "e5bf043d1545914e"), frames());
	}
}
