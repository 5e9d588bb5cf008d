/*
 * In-memory state that the activities share through getApplication(): the bed type string from
 * SelectViewActivity, the four option flags OptionsActivity sets, and the broadcast flag. Nothing
 * here is persisted; a new process starts with a null selection and every flag false.
 */
package com.tallerel.okincomfortbed.util;

import android.app.Application;

/**
 * Holds the state the screens share: the bed type chosen on SelectViewActivity, the options read
 * from "innova_config" and whether MainActivity's receiver is registered.
 */
public class App extends Application {
	/**
	 * Null until a button on SelectViewActivity is clicked.
	 */
	private String viewSelection;
	private boolean feedBack;
	private boolean actuator1On;
	private boolean actuator2On;
	private boolean installationOn;
	private boolean broadcast;

	public String getViewSelection() {
		return viewSelection;
	}

	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}

	public boolean isFeedBack() {
		return feedBack;
	}

	public void setFeedBack(boolean feedBack) {
		this.feedBack = feedBack;
	}

	public void setActuator1On(boolean actuator1On) {
		this.actuator1On = actuator1On;
	}

	public void setActuator2On(boolean actuator2On) {
		this.actuator2On = actuator2On;
	}

	public void setInstallationOn(boolean installationOn) {
		this.installationOn = installationOn;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}
}
