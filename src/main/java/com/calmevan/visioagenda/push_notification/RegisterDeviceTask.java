/*
 * Posts the registration JSON from PushServerSettings to the configured server URL off the main
 * thread and reports the outcome to an optional listener. doInBackground returns the raw response
 * body, or null on any failure. onPostExecute then parses that body on the main thread.
 */
package com.calmevan.visioagenda.push_notification;

import android.os.AsyncTask;
import android.util.Log;

import com.calmevan.visioagenda.util.HTTPUtil;

import org.json.JSONObject;

public class RegisterDeviceTask extends AsyncTask<Void, Void, String> {

	/**
	 * Optional; if no listener is set, the result is simply not reported.
	 */
	private DeviceRegistrationCompleteListener mListener;

	public interface DeviceRegistrationCompleteListener{
		public void onRegistrationComplete(boolean successful);
	}

	public void setDeviceRegistrationCompleteListener(DeviceRegistrationCompleteListener listener){
		mListener=listener;
	}
	
	@Override
	protected String doInBackground(Void... params) {
			
		String jsonResponse=null;
		PushServerSettings settings=PushServerSettings.getInstance();
		JSONObject json = settings.getServerRegistrationJSON();
		String url=settings.getRegServerUrl();
		
		try {
			jsonResponse=HTTPUtil.postStringData(json, url);
		} catch (Exception e) {
			Log.e(TAG,"There was an error trying to register this device for receiving push messages");
		}		
		
		return jsonResponse;	
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A failed request yields null, and then the listener is not called at all rather than
		// told false.
		if(mListener!=null && result!=null){
			// Only 1 or -2 counts as success. A body that is no integer counts as a failure.
			boolean retVal;
			try {
				int r=Integer.parseInt(result.trim());
				retVal = (r == 1 || r == -2);
			} catch (NumberFormatException e) {
				retVal = false;
			}
			mListener.onRegistrationComplete(retVal);
		}		
	}

	private static final String TAG = "RegisterDeviceTask";	
}
