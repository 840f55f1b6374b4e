/*
 * Receives Google Cloud Messaging callbacks through GCMBaseIntentService, which is built with the
 * sender ID passed to its constructor. An incoming message's "message" extra goes to
 * GcmManager.handleReceivedMessage, and a new registration ID goes to
 * GcmManager.handleRegistration. Errors and unregistration are only logged.
 */
package com.brarozo.main;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calmevan.visioagenda.push_notification.GcmManager;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = "GcmIntentService";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.v(TAG, "Error code: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String msg = intent.getStringExtra("message");
		GcmManager.handleReceivedMessage(context, msg);
		Log.v(TAG, "Message received: " + msg);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(TAG, " Registered, RegId = " + regId);
		GcmManager.handleRegistration(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v(TAG, "Unregistered. RegId: " + regId);
	}
}
