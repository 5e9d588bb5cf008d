/*
 * Launcher screen with four buttons. A click records the button's resource entry name as the view
 * selection on App, starts MainActivity and finishes, so going back from MainActivity leaves the
 * app instead of returning here.
 */
package com.tallerel.okincomfortbed.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tallerel.okincomfortbed.R;
import com.tallerel.okincomfortbed.util.App;

/**
 * The launcher: one button for each bed type MainActivity knows.
 */
public class SelectViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_view);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button's id is the name of its bed type ("bedding2" ... "others").
				((App) getApplication()).setViewSelection(getResources()
						.getResourceEntryName(v.getId()));
				startActivity(new Intent(SelectViewActivity.this,
						MainActivity.class));
				finish();
			}
		};
		// Renaming one of these ids changes the selection string MainActivity receives.
		for (int id : new int[] { R.id.bedding2, R.id.bedding3, R.id.bedding4,
				R.id.others }) {
			findViewById(id).setOnClickListener(listener);
		}
	}
}
