/*
 * Runs the launch screen's startup chain. It shows network details, then checks the saved server
 * address or scans the local subnet for one, verifies the device, checks for an app update,
 * refreshes splash image details, optionally refreshes a payment gateway key, and finally opens
 * the login, shift, reservation, card or game screen. Each network step runs in an AsyncTask whose
 * onPostExecute calls the next handler on the UI thread, so the handlers run in a fixed order from
 * handleServerValidation through handleShiftCheck. Numbered PreferencesHandler slots carry state
 * between launches, such as the server address, the pending-update marker, its date and version,
 * the splash image details and the key-refresh indicator.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PointOfSale;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.firstdata.response.FirstDataResponse;
import com.talrero.parafaithhlibrary.user.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * playButtonSound, called by each button handler, is inherited from FoundationActivity since it is
 * not declared here.
 */
public class LaunchActivity extends FoundationActivity {
	DeviceEnvironment devEnvironment;
	PreferencesHandler prefHandler;
	/**
	 * Status line six. It is assigned in onCreate only when a server address is saved, and the
	 * later steps of the chain write their progress into it.
	 */
	TextView statusTextField;
	PointOfSale posDevice;
	/**
	 * Built in proceedToLogin and read afterwards by ShiftStatusChecker in the background and by
	 * handleShiftCheck on the UI thread.
	 */
	User loggedInUser;
	

    /**
     * True while a subnet scan runs; handleServerValidation reads it to decide whether a failed
     * probe moves on to the next address or stops.
     */
    private boolean wideOpenSearch=false;
    /**
     * Starts as preference slot 2, is overwritten by ServerValidityChecker when a server answers
     * OK, and is saved back to slot 2; its text up to the last dot is the prefix for scan
     * addresses.
     */
    private String ipAddressOfServer;
    /**
     * Last address byte of the next scan probe; searchNextIP counts it down from 255, and it is
     * not reset when a scan is stopped.
     */
    private int currentIPAddrLastByte = 255;
    
    /**
     * Kept as fields rather than locals so the dialog click listeners in handleApkUpdateChecker
     * can pass them to downloadUpdate after the method has returned.
     */
    String updatableVersionCode;
    String apkUrl;
    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// disabling Keep alive header for ksoap2
			System.setProperty("http.keepAlive", "false");
			// One application context is shared by the preferences handler, the locale setup and
			// the device environment.
			Context ApplicationContext = getApplicationContext();
			setContentView(R.layout.launchscreen);
			
			prefHandler = new PreferencesHandler( ApplicationContext);
			try {
				// Boolean.parseBoolean gives true only for "true" in any case, so an empty or
				// unknown slot 65 selects the false locale branch; a failure only shows an alert
				// and startup continues.
				Utilities.setAppLocale(ApplicationContext, Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(65))); 
			} catch (Exception e) {
				TalreroAlertDialog setLocalFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.setLocaleCaption), ""+e.getMessage());  
				setLocalFailedAlert.show();			
			}
			// One TextView variable is moved down the status lines, so the catch below writes its
			// exception message into whichever line it last pointed at.
			TextView textFieldsOnScreen=(TextView) findViewById(R.id.statusLine2);
			
		    try {
				devEnvironment = new DeviceEnvironment(ApplicationContext);
				textFieldsOnScreen.setText(getResources().getString(R.string.networkNameCaption)+ devEnvironment.getSSID() +getResources().getString(R.string.statusString) + devEnvironment.networkUserReadableStatus());

				textFieldsOnScreen=(TextView) findViewById(R.id.statusLine3);
				textFieldsOnScreen.setText(getResources().getString(R.string.IPAddressCaption) + devEnvironment.getIpAddress());
				
				textFieldsOnScreen=(TextView) findViewById(R.id.statusLine4);
				textFieldsOnScreen.setText(getResources().getString(R.string.macAddrssCaption) + devEnvironment.getMacId());

				textFieldsOnScreen=(TextView) findViewById(R.id.statusLine5);
				// Every button starts disabled; the login button is enabled only once a saved
				// server address is found.
				setButtonStatus(false, false, false);
				ipAddressOfServer= prefHandler.getSharedPreferenceValue(2);
				// With no saved address, only a message is shown: statusTextField stays
				// unassigned, the buttons stay disabled and no check starts.
				if(ipAddressOfServer.compareTo("")==0)	
					textFieldsOnScreen.setText(getResources().getString(R.string.serverIpNotAvailableMessage));
				else{
					textFieldsOnScreen.setText(getResources().getString(R.string.serverIpCaption) + ipAddressOfServer);
					
					statusTextField=(TextView)findViewById(R.id.statusLine6);
					statusTextField.setText(getResources().getString(R.string.LaunchServerCheckMsg));
					// Login is enabled but the server check waits for the user to press it; only
					// the local update marker is checked now.
					setButtonStatus(true, false, false);			
					
					validateAPK();
				}
			} catch (Exception ex) {
				textFieldsOnScreen.setText(ex.getMessage());
			}
		} // end onCreate		

		/**
		 * Checks only local state. If slot 88 holds "Y", an update was seen earlier and slot 90
		 * holds the version installed at that time. Example: slot 90 is 12 and version 13 is now
		 * installed, so the update came in by other means and slots 88 to 90 are cleared; if
		 * version 12 is still installed, the update button is shown. A non-numeric slot 90 makes
		 * parseInt throw and ends in the alert.
		 */
		private void validateAPK() throws PreferencesHandler.SavePreferencesException, PackageManager.NameNotFoundException {
			try {
				if(prefHandler.getSharedPreferenceValue(88).compareTo("Y")== 0){
					int apkVersionDuringUpdateRelease=Integer.parseInt(prefHandler.getSharedPreferenceValue(90));
					// cleanup ( switch off ) update required indicator in case apk has been updated to the released version using other ways
					int currentApkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					if(apkVersionDuringUpdateRelease<currentApkVersion){
						prefHandler.saveSharedPrefProperty(88,"N");
						prefHandler.saveSharedPrefProperty(89,"");
						prefHandler.saveSharedPrefProperty(90,"");
					}	
					else{
						Button updateApplicationButton=(Button)findViewById(R.id.updateApplicationIndicator);
						updateApplicationButton.setVisibility(Button.VISIBLE);
					}
				}
			} catch (Exception e) {
				TalreroAlertDialog apkValidationFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.apkValidationFailedCaption), getResources().getString(R.string.exceptionTitle)+ e.getMessage());
				apkValidationFailedAlert.show();
			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.launch, menu);
			return true;
		}

		/**
		 * The three flags map to login, start scan and stop. The pairs used are all off at start
		 * or on final failure, login only once an address is known, start scan only after a failed
		 * check, and stop only during a scan.
		 */
		private void setButtonStatus(boolean loginButton,boolean startScanButton,boolean stopScanButton){
			Button loginButtonView = (Button) findViewById(R.id.launchLoginPage);
			loginButtonView.setEnabled(loginButton);
			Button startScanButtonView = (Button) findViewById(R.id.startScan);
			startScanButtonView.setEnabled(startScanButton);
			Button stopScanButtonView = (Button) findViewById(R.id.stop);
			stopScanButtonView.setEnabled(stopScanButton);
		}
		
		/**
		 * Reads a two-digit year followed by a month and writes it back with a four-digit year and
		 * the same month.
		 */
		private String getFDFormattedDate(String originalDate) throws ParseException {
			SimpleDateFormat formatFrom = new SimpleDateFormat("YYMM");
	        SimpleDateFormat formatTo = new SimpleDateFormat("YYYYMM");
	        Date actualDate;
			actualDate = formatFrom.parse(originalDate);
			return formatTo.format(actualDate);
		}
		
		@SuppressLint("NewApi")
		public void handleLogin(View currentView){
			playButtonSound();
			statusTextField.setText(getResources().getString(R.string.serverCheckInitiated));
            ServerValidityChecker serverCheck=new ServerValidityChecker();
            // From API 11 on, plain execute runs tasks one at a time on a shared serial executor,
            // so the thread-pool executor is used there; older releases use execute.
            if (android.os.Build.VERSION.SDK_INT < 11)
            	serverCheck.execute();
            else
                serverCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		public void handleStartScan(View currentView){
			playButtonSound();
			// Set before the first probe so that handleServerValidation treats its failure as part
			// of the scan.
			wideOpenSearch=true;
			setButtonStatus(false, false, true);
			// The first probe reuses the prefix of ipAddressOfServer with last byte 255; later
			// probes are started from handleServerValidation.
			searchNextIP();
	        TalreroAlertDialog ipCheckDBox = new TalreroAlertDialog(this,getResources().getString(R.string.ServerScanCaption),getResources().getString(R.string.ServerScanStartMsg));
	        ipCheckDBox.show();
		}
		
		public void handleLaunchScreenStop(View currentView){
			playButtonSound();
			// Only affects how the next result is handled: a probe already in flight still
			// finishes, and if it fails the non-scanning branch re-enables start scan. The byte
			// counter keeps its value, so a new scan resumes below the last address tried.
			wideOpenSearch=false;
			setButtonStatus(false, true, false);
	        TalreroAlertDialog ipCheckDBox = new TalreroAlertDialog(this,getResources().getString(R.string.ServerScanCaption),getResources().getString(R.string.ServerScanStopMsg));
	        ipCheckDBox.show();
		}
		
		@SuppressLint("NewApi")
		private void handleServerValidation(String resultOfServerValidation){
			statusTextField.setText(getResources().getString(R.string.serverValidationComplete) + resultOfServerValidation);
			if(resultOfServerValidation.compareTo("OK")==0){
				try {
					 // Persisting here means the next launch starts from the address that
					 // answered, including one found by a scan.
					 prefHandler.saveSharedPrefProperty(2,ipAddressOfServer);
		        	statusTextField.setText(getResources().getString(R.string.serverFoundVerifyingDevice));
		        	// Only POS devices are verified against the server; other devices go straight
		        	// on as if validation returned "VALID".
		        	if(devEnvironment.isPOSMachine()){
		        		POSValidityChecker posValidityChecker=new POSValidityChecker();
		        		if (android.os.Build.VERSION.SDK_INT < 11)
		        			posValidityChecker.execute();
		        		else
		        			posValidityChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        	}
		        	else
		        		handleDeviceValidation("VALID");
				} catch(Exception Ex){  
		        	statusTextField.setText(getResources().getString(R.string.serverErrorMessage)+ Ex.getMessage());
		        }
			}
			else{
				// Not scanning: only start scan is enabled, and the failure text is appended to
				// the prompt so the user sees why.
				if(wideOpenSearch==false) {
		        	setButtonStatus(false, true, false);
					statusTextField.setText(getResources().getString(R.string.initiateScan)+resultOfServerValidation);
				}
				else{					
					// searchNextIP decrements after building its address, so 0 here means the
					// probe of byte 1 just failed and the scan ends without trying byte 0.
					if(currentIPAddrLastByte==0){
						statusTextField.setText(getResources().getString(R.string.serverScanFailed));
						setButtonStatus(false, false, false);
					}
					else
						searchNextIP();
				}
			}
		}
		
		@SuppressLint("NewApi")
		private void handleDeviceValidation(String resultOfDevValidation){
			if(resultOfDevValidation.compareTo("VALID")==0){
				 statusTextField.setText(getResources().getString(R.string.deviceValidationSuccess));
				 try{
					 String apkName = getResources().getString(R.string.apk_name);
					 int currentVersionCode =getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					 ApkUpdateChecker apkUpdateChecker = new ApkUpdateChecker();
					 
					 // The arguments are read by index in ApkUpdateChecker; "N" asks
					 // handleApkUpdateChecker for the normal version check rather than a direct
					 // download.
					 apkUpdateChecker.execute(apkName,devEnvironment.getMacId(),String.valueOf(currentVersionCode),"N");
				 } catch(Exception e){  
					 TalreroAlertDialog apkValidationFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.apkValidationFailedCaption), "Exception " + e.getMessage());
					 apkValidationFailedAlert.show();
				 }
			}
			else{
				TalreroAlertDialog deviceValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.DeviceValidationCaption), resultOfDevValidation  + " " + devEnvironment.getMacId());
				deviceValidationDBox.show();
				statusTextField.setText(getResources().getString(R.string.deviceValidationFailed));
				setButtonStatus(false, false, false);
			}
	    }
		
		/**
		 * Next step once no update blocks startup. The check runs for this device's MAC, and the
		 * reply goes to handleSplashImageDetailsResponse.
		 */
		private void validateSplashImage(){
			try {
				statusTextField.setText(getResources().getString(R.string.apkvalidationSuccess));
				SplashImageChecker splashImageChecker = new SplashImageChecker();

				splashImageChecker.execute(devEnvironment.getMacId());
			} catch(Exception e){  
				TalreroAlertDialog splashImageCheckerFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.splashImageValidationFailedCaption), "Exception : " + e.getMessage());
				splashImageCheckerFailedAlert.show();
			}
		}
		
		/**
		 * Reads VersionCode and APKPath from the reply, then picks a path. If both are empty there
		 * is no update and the chain continues. With directUpdate "Y" the download starts at once.
		 * Otherwise a newer version gives an optional prompt the first time it is seen, and a
		 * mandatory one from the next calendar day on.
		 */
		private void handleApkUpdateChecker(String directUpdate,SoapObject response){
            try{
	        	 // Each child is a name and value pair at property indexes 0 and 1; ksoap2 renders
	        	 // an empty element as "anyType{}", which is mapped to an empty string here.
	        	 for(int i=0;i < response.getPropertyCount();i++){  
	                 SoapObject temp=(SoapObject)response.getProperty(i);  
	                 if(temp.getPropertyAsString(0).compareTo("VersionCode")==0)
	                	 updatableVersionCode = (temp.getPropertyAsString(1).compareTo("anyType{}") == 0 ? "": temp.getPropertyAsString(1)); 
	                 else if(temp.getPropertyAsString(0).compareTo("APKPath")==0)
	                	 apkUrl= (temp.getPropertyAsString(1).compareTo("anyType{}") == 0 ? "": temp.getPropertyAsString(1)) ; 
	        	}
	        	if((updatableVersionCode.compareTo("")==0)&&(apkUrl.compareTo("")==0)){
	        		 validateSplashImage();
	        	}
	        	else if(directUpdate.compareTo("Y")==0){
	        		downloadUpdate(updatableVersionCode,apkUrl);
	        	}
	        	else{
	        		Calendar apkUpdateReleasedDate;
	        		Calendar currentDate;
	        		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
	        		int currentVersionCode =getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	        		// An empty version code with a non-empty path makes parseInt throw, which ends
	        		// in the alert below.
	        		if(Integer.parseInt(updatableVersionCode)>currentVersionCode){	        		     				
	        			// First sighting of this update. Slot 88 is set to "Y", slot 89 to today's
	        			// date and slot 90 to the installed version, so later launches and
	        			// validateAPK can tell when it was first seen.
	        			if(prefHandler.getSharedPreferenceValue(88).compareTo("Y")!=0){
	        				prefHandler.saveSharedPrefProperty(88, "Y");
	        				prefHandler.saveSharedPrefProperty(89, formatter.format(new Date()));
	        				prefHandler.saveSharedPrefProperty(90, String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));	        				
	        				TalreroAlertDialog updateAvailableAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.apkUpdateAvailableCaption), getResources().getString(R.string.apkUpdateAvailableMessage));
	        				updateAvailableAlert.setPositiveButton(getResources().getString(R.string.download), new android.content.DialogInterface.OnClickListener() {										
	        					@Override
	        					public void onClick(DialogInterface dialog, int which) {
	        						downloadUpdate(updatableVersionCode,apkUrl);
	        					}
	        				});
	        				// Remind later continues the chain for now; the marker saved above
	        				// makes the next launch take the date path below.
	        				updateAvailableAlert.setNegativeButton(getResources().getString(R.string.remindLater), new android.content.DialogInterface.OnClickListener() {										
	        					@Override
	        					public void onClick(DialogInterface dialog, int which) {
	        						validateSplashImage();		
	        					}
	        				});
	        				updateAvailableAlert.show();
	        			}
	        			else { 
	        				// Today is formatted and parsed back so the time of day is dropped.
	        				// after is then true only from the calendar day after the one saved in
	        				// slot 89, and the same day falls through to validateSplashImage.
	        				apkUpdateReleasedDate=Calendar.getInstance();
	        				apkUpdateReleasedDate.setTime(formatter.parse(prefHandler.getSharedPreferenceValue(89)));
	        				currentDate=Calendar.getInstance();
	        				currentDate.setTime(formatter.parse(formatter.format(new Date())));	
	        				if(currentDate.after(apkUpdateReleasedDate)) {
	        					TalreroAlertDialog mandatoryUpdateAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.apkObsoleteCaption), getResources().getString(R.string.apkObsoleteMessage));
	        					mandatoryUpdateAlert.setPositiveButton(getResources().getString(R.string.download), new android.content.DialogInterface.OnClickListener() {										
	        						@Override
	        						public void onClick(DialogInterface dialog, int which) {
	        							downloadUpdate(updatableVersionCode,apkUrl);
	        						}
	        					}); 
	        					// Not cancelable and with only a download button, so from that day
	        					// on startup cannot continue past an unapplied update.
	        					mandatoryUpdateAlert.setCancelable(false);
	        					mandatoryUpdateAlert.show();
	        				}
	        				else
	        					validateSplashImage();
	        			}	        	
	        		}
	        		else
	        			validateSplashImage();
	        	}		        		
            } catch(Exception e){  
                TalreroAlertDialog apkValidationFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.apkValidationFailedCaption), getResources().getString(R.string.exceptionTitle)+ e.getMessage());
                apkValidationFailedAlert.show(); 
            }
		}
		
		/**
		 * Expects exactly two properties, siteImageFileName and siteImageFileNameModifiedDate; any
		 * other count throws with the raw response text and ends the chain in the alert.
		 */
		private void handleSplashImageDetailsResponse(SoapObject response){
			try {
	            int propertyCount= response.getPropertyCount();
				String splashImageName="";
				String splachImageModifiedDate="";
				String downloadSplashImage="N";
	            if(( propertyCount) == 2){
		            for(int i=0;i < response.getPropertyCount();i++){  
		                SoapObject temp=(SoapObject)response.getProperty(i);  
		                if(temp.getPropertyAsString(0).compareTo("siteImageFileName")==0)
		                	splashImageName=(temp.getPropertyAsString(1).compareTo("anyType{}")==0?"":temp.getPropertyAsString(1)); 
		                else if(temp.getPropertyAsString(0).compareTo("siteImageFileNameModifiedDate")==0)
		                	splachImageModifiedDate=(temp.getPropertyAsString(1).compareTo("anyType{}")==0?"":temp.getPropertyAsString(1)) ; 
		            }
		            // A download is needed only when the server names an image and either no date
		            // is saved in slot 92 or the server's modified date is later than the saved
		            // one.
		            if(splashImageName.compareTo("")!=0){
		            	if(prefHandler.getSharedPreferenceValue(92).compareTo("")==0 )
		            		downloadSplashImage="Y";
		            	else{
		            		// Both the server date and the saved date in slot 92 must use this
		            		// pattern; a parse failure ends in the alert and the chain stops.
		            		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
		                    Date imageModifierDate = format.parse(splachImageModifiedDate);
		            		Date savedImageModifiedDate = format.parse(prefHandler.getSharedPreferenceValue(92));
		            		if(imageModifierDate.after(savedImageModifiedDate))
		            			downloadSplashImage="Y";
		            	}
		            }
	                // Slot 91 gets the image name, slot 92 its date or an empty string when no
	                // image is named, and slot 93 gets "Y" or "N"; all three are written on every
	                // valid reply.
	                prefHandler.saveSharedPrefProperty(91, splashImageName);
       		     	prefHandler.saveSharedPrefProperty(92,(splashImageName.compareTo("")==0?"":splachImageModifiedDate));
       		     	prefHandler.saveSharedPrefProperty(93,downloadSplashImage);
            		validateFDSecurityKeyUpdate();
            	}
            	else
            		throw new Exception(getResources().getString(R.string.invalidResponseSplashImage) + response.toString());
	        } catch(Exception e){  
	        	TalreroAlertDialog splashImageDetailsParseAlert =new TalreroAlertDialog(LaunchActivity.this, getResources().getString(R.string.parseSplashImageFailedCaption), getResources().getString(R.string.exceptionTitle)+ e.getMessage());  
	    		splashImageDetailsParseAlert.show();	        	
	        }		
		}
		/**
		 * Hands the new version code and download path to UpdateAPKActivity as the extras
		 * "updatableAppVersionCode" and "updatableAppUrl".
		 */
		private void downloadUpdate(String updatableVersionCode,String apkUrl){
			Intent i = new Intent(LaunchActivity.this, UpdateAPKActivity.class);
		    i.putExtra("updatableAppVersionCode", updatableVersionCode);
		    i.putExtra("updatableAppUrl", apkUrl);
		    startActivity(i);
		}
		
		/**
		 * Handler for the update button that validateAPK reveals. It repeats the server query with
		 * "Y" so that a reply with a version or path leads straight to downloadUpdate.
		 */
		public void handleDownloadUpdatedApk(View currentView){
			try {
				String apkName = getResources().getString(R.string.apk_name);
				int currentVersionCode =getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				ApkUpdateChecker apkUpdateChecker = new ApkUpdateChecker();
				apkUpdateChecker.execute(apkName,devEnvironment.getMacId(),String.valueOf(currentVersionCode),"Y");
            } catch(Exception e){  
                TalreroAlertDialog apkValidationFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.apkValidationFailedCaption), "Exception " + e.getMessage());
                apkValidationFailedAlert.show(); 
            }
		}
		
		
		
		/**
		 * Only the value "U" in slot 130 starts a key refresh; any other value goes straight to
		 * login. If the refresh cannot start, a non-cancelable dialog is shown whose OK still
		 * continues to login.
		 */
		private void validateFDSecurityKeyUpdate(){
			try{
				statusTextField.setText(getResources().getString(R.string.splashValidatedFDCheck));
				String securityKeyUpdateIndicator = prefHandler.getSharedPreferenceValue(130);
				if(securityKeyUpdateIndicator.compareTo("U")==0){ //Fetch the key and update on server
					
					String app=prefHandler.getSharedPreferenceValue(134);
					String tppid=prefHandler.getSharedPreferenceValue(135);
					String tid=prefHandler.getSharedPreferenceValue(136);
					String merchantId=prefHandler.getSharedPreferenceValue(137);
					String groupId=prefHandler.getSharedPreferenceValue(138);
					String did=prefHandler.getSharedPreferenceValue(133);
					String timeout=prefHandler.getSharedPreferenceValue(131);
					String serviceID=prefHandler.getSharedPreferenceValue(132);
					String currencyCode=prefHandler.getSharedPreferenceValue(139);
					String tokenType=prefHandler.getSharedPreferenceValue(141);
					String mcc=prefHandler.getSharedPreferenceValue(140);
					String transactionURL =prefHandler.getSharedPreferenceValue(142);

					// All twelve settings in slots 131 to 142 must be non-empty; one empty value
					// is enough to skip the refresh through the error dialog.
					if((app.compareTo("")==0)||(tppid.compareTo("")==0)||(tid.compareTo("")==0)||(merchantId.compareTo("")==0)||(groupId.compareTo("")==0) ||
							(did.compareTo("")==0)||(timeout.compareTo("")==0)||(serviceID.compareTo("")==0)||(currencyCode.compareTo("")==0)||(tokenType.compareTo("")==0) ||
							(mcc.compareTo("")==0)||(transactionURL.compareTo("")==0))
						throw new Exception(getResources().getString(R.string.fDKeyFetchFailed));
					
					
					SecurityKeyFetchTask securityKeyFetchTask = new SecurityKeyFetchTask();
					// SecurityKeyFetchTask reads these twelve arguments by position, so this order
					// must match its params indexes 0 to 11.
					securityKeyFetchTask.execute(app,tppid,tid,merchantId,groupId,did,timeout,serviceID,currencyCode,tokenType,mcc,transactionURL);	
				}
				else
					proceedToLogin();
			} catch(Exception e){  
				TalreroAlertDialog skUpdateFailedAlert =new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.fdKeyValidationFailedCaption),  ""+e.getMessage());  
				skUpdateFailedAlert.setCancelable(false);
				skUpdateFailedAlert.setPositiveButton(getResources().getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {										
					@Override
					public void onClick(DialogInterface dialog, int which) {
						proceedToLogin();
					}
				});				
				skUpdateFailedAlert.show();
			}
		}
		
		/**
		 * Receives "OK" or an error message from SecurityKeyFetchTask. Both outcomes continue to
		 * login, the failure only after the user closes the dialog.
		 */
		private void handleSecurityKey(String status){
			try {
				if(status.compareTo("OK")!=0)
					throw new Exception(status);
				else{
					// Slot 130 becomes "F" only on success, so after a failure it stays "U" and
					// the refresh runs again on the next launch.
					prefHandler.saveSharedPrefProperty(130, "F");
					proceedToLogin();
				}
			} catch(Exception e){  
		        TalreroAlertDialog asyncTaskAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.exceptionDuringServerCall), getResources().getString(R.string.exceptionTitle)+ e.getMessage());  
	            asyncTaskAlertDBox.setCancelable(false);
				asyncTaskAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {										
					@Override
					public void onClick(DialogInterface dialog, int which) {
						proceedToLogin();
					}
				});
				asyncTaskAlertDBox.show();	        	
			}				
		}
		
		/**
		 * Last step before navigation. A user without a valid login is sent to LoginActivity. A
		 * valid user on a device with an invalid usage type only gets an error dialog, and
		 * otherwise the shift status is fetched in the background.
		 */
		private void proceedToLogin(){
			statusTextField.setText(getResources().getString(R.string.fDkeyValidated));
			loggedInUser = new User(getApplicationContext());				
			if(loggedInUser.isLoginValid()){
				if(!devEnvironment.isUsageTypeValid()){
					TalreroAlertDialog typeSetupErrorDialogBox = new TalreroAlertDialog(this,getResources().getString(R.string.UsageErrorCaption),getResources().getString(R.string.UsageErrorMsg));
					typeSetupErrorDialogBox.show();					
				}
				else{
					ShiftStatusChecker shiftStatusCheck=new ShiftStatusChecker();
		            if (android.os.Build.VERSION.SDK_INT < 11)
		            	shiftStatusCheck.execute();
		            else
		                shiftStatusCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			else{
				Intent i = new Intent();
				i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LoginActivity");
			    startActivity(i);
			}
		}
		
		/**
		 * Runs fetchShiftStatus on the already built loggedInUser with this device's MAC. It
		 * returns "OK", the networkOffline text, or an exception message for handleShiftCheck.
		 */
		private class ShiftStatusChecker extends AsyncTask <String, String, String>{
			@Override
		    protected String doInBackground(String... param) {
				String statusMessage;
				try{
		            statusMessage="OK";
		        	if(Utilities.isNetworkAvailable(LaunchActivity.this)){ 
			        	loggedInUser.fetchShiftStatus(new Server(LaunchActivity.this), devEnvironment.getMacId());
			        }
		        	else{
		        		statusMessage=getResources().getString(R.string.networkOffline);
		        	}
	    		}catch(Exception ex){
	    			// If the exception has no message, the toString call throws a
	    			// NullPointerException, which is caught, so the result stays "Exception".
	    			statusMessage="Exception";
	    			try{
	    				statusMessage=ex.getMessage().toString();   		    			
	    			}
	    			catch(NullPointerException e){
	    				
	    			}
	    		}
				return statusMessage;
		    }
			@Override
		    protected void onPostExecute(String result) {
				handleShiftCheck(result);
			}		
		}
		
		/**
		 * Matches the result text exactly. "OK" routes by shift state and device kind, the
		 * networkOffline text routes without any shift check, and any other text is shown in a
		 * dialog with no navigation.
		 */
		public void handleShiftCheck(String result){
			if(result.compareTo("OK")==0){
				Intent i = new Intent();
				// FLAG_ACTIVITY_CLEAR_TOP is set on each target started from this method.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// ShiftActivity is chosen only when all three hold: a shift is required, the shift
				// is not open, and the device is a POS machine.
				if((loggedInUser.isShiftRequired())&&(loggedInUser.getShiftStatus()!=User.SHIFT_OPEN) && devEnvironment.isPOSMachine()) // check shift
				{
					i.putExtra("Caller", "Login");
					i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ShiftActivity");
				}
					
		        else{
					if(devEnvironment.isReservation()){
						// Slots 36 to 58, 23 in all, are cleared before the reservation screen
						// opens; if any clear fails, an alert is shown and the method returns
						// without starting an activity.
						try{
							// clear the saved reservation details
							prefHandler.clearSharedPreferenceValue(36);
							prefHandler.clearSharedPreferenceValue(37);
							prefHandler.clearSharedPreferenceValue(38);
							prefHandler.clearSharedPreferenceValue(39);
							prefHandler.clearSharedPreferenceValue(40);
							prefHandler.clearSharedPreferenceValue(41);
							prefHandler.clearSharedPreferenceValue(42);
							prefHandler.clearSharedPreferenceValue(43);
							prefHandler.clearSharedPreferenceValue(44);
							prefHandler.clearSharedPreferenceValue(45);
							prefHandler.clearSharedPreferenceValue(46);
							prefHandler.clearSharedPreferenceValue(47);
							prefHandler.clearSharedPreferenceValue(48);
							prefHandler.clearSharedPreferenceValue(49);
							prefHandler.clearSharedPreferenceValue(50);
							prefHandler.clearSharedPreferenceValue(51);
							prefHandler.clearSharedPreferenceValue(52);
							prefHandler.clearSharedPreferenceValue(53);
							prefHandler.clearSharedPreferenceValue(54);
							prefHandler.clearSharedPreferenceValue(55);
							prefHandler.clearSharedPreferenceValue(56);
							prefHandler.clearSharedPreferenceValue(57);
							prefHandler.clearSharedPreferenceValue(58);
						} catch (Exception e) {
							TalreroAlertDialog launchReservationFailedAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.reservationClearCaption), getResources().getString(R.string.exceptionTitle)+ e.getMessage());  
				            launchReservationFailedAlertDBox.show();  
				            return;
						}
						i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.MakeReservationActivity");
					}
					else{
						// On the online path reservation is checked before POS; the offline path
						// below checks POS first.
						if(devEnvironment.isPOSMachine())
							i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
						else 
							i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.GameActivity");
					}
		        }
				startActivity(i);
			}else if(result.compareTo(getResources().getString(R.string.networkOffline))==0){
				// Offline, a POS device goes straight to CardActivity and skips the shift check; a
				// reservation device clears the same slots 36 to 58 before
				// MakeReservationActivity.
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if(devEnvironment.isPOSMachine())
					i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
				else if(devEnvironment.isReservation()){
					try{
						// clear the saved reservation details
						prefHandler.clearSharedPreferenceValue(36);
						prefHandler.clearSharedPreferenceValue(37);
						prefHandler.clearSharedPreferenceValue(38);
						prefHandler.clearSharedPreferenceValue(39);
						prefHandler.clearSharedPreferenceValue(40);
						prefHandler.clearSharedPreferenceValue(41);
						prefHandler.clearSharedPreferenceValue(42);
						prefHandler.clearSharedPreferenceValue(43);
						prefHandler.clearSharedPreferenceValue(44);
						prefHandler.clearSharedPreferenceValue(45);
						prefHandler.clearSharedPreferenceValue(46);
						prefHandler.clearSharedPreferenceValue(47);
						prefHandler.clearSharedPreferenceValue(48);
						prefHandler.clearSharedPreferenceValue(49);
						prefHandler.clearSharedPreferenceValue(50);
						prefHandler.clearSharedPreferenceValue(51);
						prefHandler.clearSharedPreferenceValue(52);
						prefHandler.clearSharedPreferenceValue(53);
						prefHandler.clearSharedPreferenceValue(54);
						prefHandler.clearSharedPreferenceValue(55);
						prefHandler.clearSharedPreferenceValue(56);
						prefHandler.clearSharedPreferenceValue(57);
						prefHandler.clearSharedPreferenceValue(58);
					} catch (Exception e) {
						TalreroAlertDialog launchReservationFailedAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.reservationClearCaption), getResources().getString(R.string.exceptionTitle)+ e.getMessage());  
			            launchReservationFailedAlertDBox.show();  
			            return;
					}
					i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.MakeReservationActivity");
				}
				else
					i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.GameActivity");
				startActivity(i);
			}
			else{
				// Covers exception messages and the "Exception" fallback from ShiftStatusChecker;
				// the user stays on this screen.
				TalreroAlertDialog shiftCheckDBox = new TalreroAlertDialog(this,getResources().getString(R.string.shiftStatusCheckCaption), result);
				shiftCheckDBox.show();
			}				
		}
		
		/**
		 * Checks a server by calling ValidateWebService. With no argument the Server comes from
		 * the activity context; with one argument, as searchNextIP passes, that address is used.
		 */
		private class ServerValidityChecker extends AsyncTask <String, String, String>{
			@Override
		    protected String doInBackground(String... param) {
				String statusMessage;
				try{
		        	if(Utilities.isNetworkAvailable(LaunchActivity.this)){ 
		        		boolean ipFlag=true;
		        		if ("sdk".equals( Build.PRODUCT )) ipFlag=true;
		        		Server server ;
		        		if( param.length == 0 )
		        			server = new Server(LaunchActivity.this);
		        		else
		        			server = new Server(param[0]);
		                if(ipFlag){
		                	SoapObject soapTable=ServerCallHandler.performServerWSCall(server,"ValidateWebService", "http://webservice.example/ValidateWebService",null);
			                // The status text sits in the first property of the first property of
			                // the reply.
			                statusMessage=((SoapObject)soapTable.getProperty(0)).getProperty(0).toString();
		                	// ipAddressOfServer is written here on the background thread, and
		                	// handleServerValidation saves it afterwards on the UI thread.
		                	if(statusMessage.compareTo("OK")==0)
								ipAddressOfServer = server.getIpAddress();
		                }
		                else
		                	statusMessage=getResources().getString(R.string.pinFailed);
		        	}
		        	else{
		        		statusMessage=getResources().getString(R.string.networkOffline);
		        	}
	    		}catch(Exception ex){
	    			// A null message gives just the ping-failed text, so the result is never null
	    			// and compareTo in handleServerValidation stays usable.
	    			if(ex.getMessage()==null)
	    				statusMessage=getResources().getString(R.string.serverPingFailedCheckNW);
	    			else
	    				statusMessage=getResources().getString(R.string.serverPingFailedCheckNW)+ex.getMessage().toString();
	    		}
				return statusMessage;
		    }
			@Override
		    protected void onPostExecute(String result) {
				handleServerValidation(result);
			}		
		}
		
		/**
		 * Verifies this device as a POS terminal by MAC. It returns "VALID", the posNotValid text,
		 * or an exception message for handleDeviceValidation. It also stores the PointOfSale in
		 * posDevice.
		 */
		private class POSValidityChecker extends AsyncTask <String, String, String>{
			@Override
		    protected String doInBackground(String... param) {
				String statusMessage;
				try{
		        	posDevice= new PointOfSale();
		        	int posValidity=posDevice.verifyPOS(devEnvironment.getMacId(),new Server(LaunchActivity.this,10000,1));
		        	// When Build.PRODUCT is "sdk", any verifyPOS result is treated as valid.
		        	if((posValidity!=PointOfSale.IS_VALID) && !"sdk".equals( Build.PRODUCT ))
		        		statusMessage=getResources().getString(R.string.posNotValid);
		        	else
		        		statusMessage="VALID";
	    		}catch(Exception ex){
	    			// An exception without a message gives an empty string, which
	    			// handleDeviceValidation handles as a failure and shows in its dialog.
	    			statusMessage=(ex.getMessage()!=null?ex.getMessage().toString():"");
	    		}
				return statusMessage;
		    }
			@Override
		    protected void onPostExecute(String result) {
				handleDeviceValidation(result);
			}		
		}
		
		
		
	    @SuppressLint("NewApi")
		private void searchNextIP(){
	           String nextIPAddress=ipAddressOfServer.substring(0, ipAddressOfServer.lastIndexOf(".")+1)+String.valueOf(currentIPAddrLastByte);
	           currentIPAddrLastByte--; 
	           statusTextField.setText(getResources().getString(R.string.checkingIpCaption)+nextIPAddress);
	    	   ServerValidityChecker serverCheck=new ServerValidityChecker();
	           if (android.os.Build.VERSION.SDK_INT < 11){
	              	serverCheck.execute(nextIPAddress);
	            }
	           else
	                serverCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextIPAddress);	    	   
	     }
	    
	    @Override
	    public void onBackPressed() {
	    	 TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,getResources().getString(R.string.BackButtonCaption),getResources().getString(R.string.BackButtonMessage));
	    	 backButtonDBox.show();
	    }

		/**
		 * Fetches splash image details for the MAC given as the only argument. A null result means
		 * the network was down or the call threw, and the prepared dialog is then shown instead of
		 * continuing.
		 */
		private class SplashImageChecker extends AsyncTask<String, SoapObject ,SoapObject> {
			TalreroAlertDialog asyncTaskAlertDBox;
			@Override
			protected SoapObject doInBackground(String... params){
				SoapObject serverResponse=null;
				String tabletMac=params[0];
				try{
					if(Utilities.isNetworkAvailable(LaunchActivity.this)){ 
						ArrayList<NameValuePair> getSplashImageDetailsParams = new ArrayList<NameValuePair>();
						getSplashImageDetailsParams.add(new BasicNameValuePair("macAddress", tabletMac));
						serverResponse=ServerCallHandler.performServerWSCall(new Server(LaunchActivity.this),"GetSplashScreenDetails", "http://webservice.example/GetSplashScreenDetails",getSplashImageDetailsParams);
					}
					else{
						// The dialog is only built here; onPostExecute shows it on the UI thread.
						asyncTaskAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg)); 
					}
				} catch(Exception e){  
					asyncTaskAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.exceptionDuringServerCall), getResources().getString(R.string.exceptionTitle)+ e.getMessage());  
				}
				return serverResponse;
			}
			@Override 
		    protected void onPostExecute(SoapObject response){
				if(response==null)
					asyncTaskAlertDBox.show();
		        else
		        	handleSplashImageDetailsResponse(response);				 					
			}
		}
		
		/**
		 * Fetches a new key from the payment gateway, then sends its key id and key string to the
		 * server with UpdateFirstDataKey. It returns "OK" or an error message for
		 * handleSecurityKey.
		 */
		private class SecurityKeyFetchTask extends AsyncTask<String, String ,String> {
			private FirstDataResponse firstDataResponse=null;
			@Override
			protected void onProgressUpdate(String... values) {
				// This method is called directly from doInBackground, so the text change is posted
				// to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusTextField.setText(values[0]);
				    }
				});
			}
			@Override
			protected String doInBackground(String... params){
				String status="OK";
				try{
					// The positions match the argument order in validateFDSecurityKeyUpdate.
					String app=params[0];
					String tppid=params[1];
					String tid=params[2];
					String merchantId=params[3];
					String groupId=params[4];
					String did=params[5];
					String timeout=params[6];
					String serviceID=params[7];
					String currencyCode=params[8];
					String tokenType=params[9];
					String mcc=params[10];
					String transactionURL =params[11];
					if(Utilities.isNetworkAvailable(LaunchActivity.this)){ 
						// timeout and serviceID must be integers; a NumberFormatException ends up
						// as the returned status.
						FirstDataPaymentGateway firstDataCreditCardGateway = new FirstDataPaymentGateway(LaunchActivity.this,null,app,tppid,tid,merchantId,groupId,did,
				    			Integer.parseInt(timeout),Integer.parseInt(serviceID),currencyCode,tokenType,mcc,transactionURL);
						firstDataResponse = firstDataCreditCardGateway.fetchKey();
						String keyID=firstDataResponse.getResponseDetails().getTaGrp().getKeyID();
						String taSecurityKey =firstDataResponse.getResponseDetails().getTaGrp().getTaSctyKey();
						onProgressUpdate(getResources().getString(R.string.fDKeyFetched));
						ArrayList<NameValuePair> updateKeyParams = new ArrayList<NameValuePair>();
						updateKeyParams.add(new BasicNameValuePair("keyId", keyID));
						updateKeyParams.add(new BasicNameValuePair("keyString", taSecurityKey));
						SoapObject serverResponse=ServerCallHandler.performServerWSCall(new Server(LaunchActivity.this,30000,1),"UpdateFirstDataKey", "http://webservice.example/UpdateFirstDataKey",updateKeyParams);
						// Boolean.parseBoolean treats anything other than "true" as false, so any
						// other reply is reported as fDKeyUpdateFailed.
						Boolean updateStatus=Boolean.parseBoolean(serverResponse.getPropertyAsString(0));
						if(!updateStatus)
							throw new Exception(getResources().getString(R.string.fDKeyUpdateFailed));
					}
					else{
						throw new Exception(getResources().getString(R.string.networkUnavailableMsg)); 
					}
				} catch(Exception e){  
					// A null message turns into the text "null", which is still not "OK", so
					// handleSecurityKey treats it as a failure.
					status= ""+e.getMessage();	        	
				}
				return status;
			}
			@Override 
		    protected void onPostExecute(String status){
		        	handleSecurityKey(status);				 					
			}
		}
		
		/**
		 * Queries GetApkInfo with the apk name, MAC and current version. A non-null reply goes to
		 * handleApkUpdateChecker together with the directUpdate flag passed as the fourth
		 * argument.
		 */
		private class ApkUpdateChecker extends AsyncTask<String, SoapObject ,SoapObject> {
			TalreroAlertDialog asyncTaskAlertDBox;
			String directUpdate;
			@Override
			protected SoapObject doInBackground(String... params){
				SoapObject serverResponse=null;
				String apkName=params[0];
				String deviceMac=params[1];
				String currentVersionCode=params[2];
				// Saved in a field because onPostExecute needs it after doInBackground has
				// returned.
				directUpdate=params[3];
				try{
					if(Utilities.isNetworkAvailable(LaunchActivity.this)){ 
						ArrayList<NameValuePair> getApkInfoParams = new ArrayList<NameValuePair>();
						getApkInfoParams.add(new BasicNameValuePair("apkName", apkName));
						getApkInfoParams.add(new BasicNameValuePair("macAddress", deviceMac));
						getApkInfoParams.add(new BasicNameValuePair("version", currentVersionCode));
						serverResponse=ServerCallHandler.performServerWSCall(new Server(LaunchActivity.this),"GetApkInfo", "http://webservice.example/GetApkInfo",getApkInfoParams);
					}
					else{
						asyncTaskAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg)); 
					}
				} catch(Exception e){  
					asyncTaskAlertDBox= new TalreroAlertDialog(LaunchActivity.this,getResources().getString(R.string.exceptionDuringServerCall), getResources().getString(R.string.exceptionTitle)+ e.getMessage());  
				}
				return serverResponse;
			}
			@Override 
		    protected void onPostExecute(SoapObject response){
				// A null reply means the network was unavailable or the call threw, and the
				// prepared dialog is shown; the update check is not retried.
				if(response==null)
					asyncTaskAlertDBox.show();
		        else
		            handleApkUpdateChecker(directUpdate,response);				 									
			}
		}
}
