/*
 * Shows four check boxes and keeps each in step with a boolean in "innova_config", stored under
 * the box's resource entry name. onCreate sets each box from the stored value, false when absent,
 * before attaching the listener, so that initial setChecked writes nothing. After that, every
 * change is committed and copied to the matching setter on App, where MainActivity reads it.
 */
package com.tallerel.okincomfortbed.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tallerel.okincomfortbed.R;
import com.tallerel.okincomfortbed.util.App;

/**
 * The four options MainActivity reads from "innova_config". Each box's id is its key there; a
 * change is saved and set on App at once.
 */
public class OptionsActivity extends Activity {
	private SharedPreferences preferences;
	private App app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		app = (App) getApplication();
		preferences = getSharedPreferences("innova_config",
				Activity.MODE_PRIVATE);

		// Adding a box means adding its id here and a case in the listener; without the case its
		// value is saved but never reaches App.
		for (int id : new int[] { R.id.isFeedBack, R.id.isActuator1On,
				R.id.isActuator2On, R.id.isInstallationOn }) {
			CheckBox box = findViewById(id);
			box.setChecked(preferences.getBoolean(getResources()
					.getResourceEntryName(id), false));
			box.setOnCheckedChangeListener(listener);
		}
	}

	private final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton box, boolean isChecked) {
			preferences.edit()
					.putBoolean(getResources().getResourceEntryName(box.getId()),
							isChecked).commit();
			switch (box.getId()) {
			case R.id.isFeedBack:
				app.setFeedBack(isChecked);
				break;
			case R.id.isActuator1On:
				app.setActuator1On(isChecked);
				break;
			case R.id.isActuator2On:
				app.setActuator2On(isChecked);
				break;
			case R.id.isInstallationOn:
				app.setInstallationOn(isChecked);
				break;
			}
		}
	};
}
