/*
 * The start: runs the app in Robolectric as a phone would. It opens the manifest's launcher, taps
 * a bed type and lets MainActivity connect to the bed's stand-in at the stored last address,
 * printing what each screen shows and saving a screenshot of each under target/screens/.
 * Run: mvn -q test -Dtest=Start [-Dbed=bedding2|bedding3|bedding4|others]
 */
package com.tallerel.okincomfortbed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerel.okincomfortbed.activity.MainActivity;
import com.tallerel.okincomfortbed.stubs.StandInBed;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes View.draw paint real pixels, which the screenshots taken in show()
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Called before the bed object is made and before any activity starts.
		StandInBed.setUpPhone(app);
		StandInBed bed = new StandInBed(app, "00:11:22:33:44:55");
		// A bed chosen earlier on "Select device" and named "Bedroom".
		app.getSharedPreferences("innova_config", Context.MODE_PRIVATE).edit()
				.putString("last_connected_address", bed.address).putString(bed.address, "Bedroom").commit();

		// Takes whichever activity the manifest marks as launcher rather than naming one, so the
		// run starts where a phone would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show("launcher", launcher);

		// The default is bedding2. The value must be the entry name of one of the launcher's
		// buttons; otherwise getIdentifier returns 0 and there is no view to click.
		String bedType = System.getProperty("bed", "bedding2");
		launcher.findViewById(app.getResources().getIdentifier(bedType, "id", app.getPackageName())).performClick();
		// The click only records an intent; building MainActivity from that intent is what opens
		// it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		// Runs the posted main-looper work, such as the connection results and their toast, before
		// the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The page count comes from the adapter, so it follows the chosen bed type, for example
		// five pages for bedding4.
		for (int page = 0; page < main.mPager.getAdapter().getCount(); page++) {
			// Without a smooth scroll the page is in place once the looper idles.
			main.mPager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			show(bedType + "-page" + page, main);
		}
	}

	/**
	 * Prints the window's visible views and writes its PNG. It needs a laid-out window, since
	 * createBitmap throws for a zero width or height.
	 */
	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		print(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first run; later runs overwrite the files.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}

	private static void print(View view) {
		if (!view.getGlobalVisibleRect(new Rect())) {
			return; // hidden, or on a page beside the one shown
		}
		// View.NO_ID is -1, so views without an id get an empty name instead of a resource lookup.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// Buttons and EditTexts are TextViews and print here; a view with empty text prints
		// nothing.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("   " + id + " text: \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ImageView && !id.isEmpty()) {
			Drawable image = ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable()
					: view.getBackground();
			// Robolectric remembers the resource a drawable was loaded from, and res > 0 only in
			// that case; otherwise the drawable's class name is printed.
			int res = image == null ? 0 : shadowOf(image).getCreatedFromResId();
			System.out.println("   " + id + " image: " + (res > 0 ? view.getResources().getResourceEntryName(res)
					: image == null ? "none" : image.getClass().getSimpleName()));
		}
		// A view that fails the visibility check returns before this point, so none of its
		// children print either.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
