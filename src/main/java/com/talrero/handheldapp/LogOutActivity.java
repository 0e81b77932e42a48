/*
 * Logs the current user out. onCreate either redirects to ShiftActivity, when called from
 * FoundationActivity for a user who needs a shift, or starts LogoutAsynkTask, which calls the
 * server's PerformLogout when a network is available. A "Valid" result goes on to
 * LogoutUserAsyncTask and then to handleLogoutResponse, which clears stored login preferences and
 * shows the logout message. Any other result is shown on the status line.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.user.User;
import com.talrero.parafaithhlibrary.waiver.LogoutUser;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogOutActivity  extends FoundationActivity{
	PreferencesHandler prefHandler;
	User  loggedInUser;
	DeviceEnvironment deviceEnvironment;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);  
		Context context = getApplicationContext();
		setContentView(R.layout.logoutscreen);
		try {
		    loggedInUser = new User(context);
			prefHandler = new PreferencesHandler(context);
		    deviceEnvironment = new DeviceEnvironment(this);
			// getExtras() is used directly; if the intent carries no extras, the resulting
			// NullPointerException falls to the catch below and shows a dialog.
			String callerActivity = getIntent().getExtras().getString("callerTask");
			boolean logOut = true;
			// Only calls from FoundationActivity check the shift requirement. In that case no
			// logout call is made here, and ShiftActivity is opened with Caller set to "Logout".
			if (callerActivity != null && callerActivity.compareTo("FoundationActivity") == 0 ){
				if(loggedInUser.isShiftRequired()) {
				logOut = false;
				Intent i = new Intent();
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	i.putExtra("Caller", "Logout");
		    	i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ShiftActivity");
				startActivity(i);
			}
			} 
			if (logOut == true){

			String loginId = prefHandler.getSharedPreferenceValue(0); 
			String tabletMac = deviceEnvironment.getMacId();
			
			LogoutAsynkTask logoutAsynkTask = new LogoutAsynkTask();
			logoutAsynkTask.execute(loginId, tabletMac);
				
			}
				
		}
		catch (Exception e) {
			TalreroAlertDialog logoutFailedAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LogoutProcessCaption),
					   getResources().getString(R.string.exceptionTitle)+e.getMessage());
			logoutFailedAlertDBox.show();
		}
	}

	/**
	 * Runs on the UI thread. "Valid" sets seven preference entries to empty text; a failure there
	 * shows a dialog, but the logout message is still set. Any other response is shown as it is.
	 */
	public void handleLogoutResponse(String response){
		TextView statusText = (TextView) findViewById(R.id.logoutStatusLine1);
		if (response.compareTo("Valid") == 0){
			try {
			prefHandler.saveSharedPrefProperty(0, "");
			prefHandler.saveSharedPrefProperty(6, "");
			prefHandler.saveSharedPrefProperty(1, "");
			prefHandler.saveSharedPrefProperty(8, "");
			prefHandler.saveSharedPrefProperty(154, "");
			prefHandler.saveSharedPrefProperty(152, "");
			prefHandler.saveSharedPrefProperty(184, "");
			} catch (Exception ex) {
				TalreroAlertDialog logoutScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LogoutProcessCaption),
						   getResources().getString(R.string.LogoutProcessMsg)+ex.getMessage());
				logoutScreenDBox.show();
			}
			statusText.setText(getResources().getString(R.string.logoutMessage));
		}
		else {
			statusText.setText(response);
		}
	}  
	
	@Override
	public void onBackPressed()
	{
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption),
				   getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	class LogoutAsynkTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			// Starts as "Valid" and is replaced only when the network is missing or the call
			// throws; the server's reply itself is not inspected.
			String serverResponse = "Valid";
			String loginId = params[0];
			String tabletMac = params[1];
			try {
//		 Log out the current user only if there is network connection. 
				if(Utilities.isNetworkAvailable(LogOutActivity.this)) {
					ArrayList<NameValuePair> performLogoutParams = new ArrayList<NameValuePair>();
					performLogoutParams.add(new BasicNameValuePair("loginId", loginId));
					performLogoutParams.add(new BasicNameValuePair("macAddress", tabletMac));
					ServerCallHandler.performServerWSCall(new Server(LogOutActivity.this), "PerformLogout", "http://vendor.example/PerformLogout", performLogoutParams);
				}else{
					serverResponse = getResources().getString(R.string.networkUnavailableMsg);
				}
			} catch (Exception e) {
				serverResponse = getResources().getString(R.string.exceptionTitle)+e.getMessage();
			}
			return serverResponse;
		}
		public void onPostExecute(String response) {

			// Any response other than "Valid" is shown on the status line.
			if (response.compareTo("Valid") == 0){
				// the user is logged out successfully, we need to erase all the preferences
				// set earlier.
				LogoutUserAsyncTask logoutUserAsyncTask = new LogoutUserAsyncTask();
				logoutUserAsyncTask.execute(response);

			} else {
				handleLogoutResponse(response);
			}


		} 

	}
	/**
	 * Second stage after a successful server logout. It passes "Valid" through unchanged unless
	 * logoutUser throws, in which case the exception's message, or its toString when the message
	 * is null, becomes the response. With no network the step is skipped and "Valid" is still
	 * returned.
	 */
	private class LogoutUserAsyncTask extends AsyncTask<String, Void,String > {
		  protected String doInBackground(String... params) {
			  String status = params[0];
			  if(Utilities.isNetworkAvailable(LogOutActivity.this)) {
				  LogoutUser logoutUser = new LogoutUser(LogOutActivity.this);
				  try {
					logoutUser.logoutUser();
				} catch (Exception e) {
					e.printStackTrace();
					status = e.getMessage() != null ? e.getMessage() : e.toString();
				}
			  }
			return status;
		  }
		  @Override
		  public void onPostExecute(String response) {
			   handleLogoutResponse(response);
		  }
	}
	
	
}
