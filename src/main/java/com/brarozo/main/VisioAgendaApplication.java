package com.brarozo.main;

import android.app.Application;

import com.calmevan.visioagenda.push_notification.PushServerSettings;

public class VisioAgendaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once when the application process starts, before any activity or service is
		// created.
		PushServerSettings.getInstanceAndInitialize(this);
	}
}
