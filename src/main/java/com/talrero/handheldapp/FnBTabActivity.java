/*
 * Hosts a dialog-style window with two tabs: the table grid from FacilityActivity and the order
 * list from ViewOrderActivity. Both run as embedded activities through ActivityGroup's local
 * activity manager. The close button opens CardActivity with this screen named as caller. Config,
 * home and logout open their activities by class name with CLEAR_TOP, each after a click sound
 * played on a background thread.
 */
package com.talrero.handheldapp;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

public class FnBTabActivity extends ActivityGroup {
	public static final String REQUEST_ACTIVITY_FNB_TAB = "FnBTabActivity";
	public static final int RESULT_CODE = 8;
	DeviceEnvironment devEnv;
	PreferencesHandler preferencesHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getApplicationContext();
		// Records whether super.onCreate has run, so the catch block calls it exactly once even
		// when setup fails before that point.
		boolean superCreated = false;
        try {
        	devEnv = new DeviceEnvironment(context);
        	// The theme, touch-outside rule, action bar and blur flag are applied before
        	// super.onCreate and setContentView.
        	devEnv.setTheme(FnBTabActivity.this);
		 // keep the dialog open when touched outside it
            setFinishOnTouchOutside(false);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
         // Be sure to call the super class.
            superCreated = true;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fnbtabscreen);
            preferencesHandler = new PreferencesHandler(context);
            
            // To get device specific resolution
            int currentScreenWidth = getWindowManager()    
                    .getDefaultDisplay().getWidth();
            int currentScreenHeight = getWindowManager()    
                    .getDefaultDisplay().getHeight();
            // To reduce the dialog width
            currentScreenWidth-=getResources().getInteger(R.integer.FacilityActivity_Screen_Margin)/2;
            // To reduce the dialog height
            currentScreenHeight-=getResources().getInteger(R.integer.FacilityActivity_Screen_Margin);
            getWindow().setLayout(currentScreenWidth, currentScreenHeight);
            // To place the dialog in Center
            getWindow().setGravity(Gravity.CENTER);
            
         // retrieving the tabhost
       		TabHost tabHost = (TabHost)findViewById(R.id.facilitytabhost);
        	tabHost.setup();
       		// The LocalActivityManager form of setup is needed for tabs whose content is an
       		// Intent.
       		tabHost.setup(getLocalActivityManager());   
  
       		// to add the tableview tab
       		
       		Intent intentTableView = new Intent().setClass(this, FacilityActivity.class);

       		TabHost.TabSpec tabTableView = tabHost.newTabSpec("TableView").setIndicator(getResources().getString(R.string.tableViewTitle)).setContent(intentTableView);

       		// to add the orderview tab
       		
       		Intent intentOrderView = new Intent().setClass(this, ViewOrderActivity.class);

       		TabHost.TabSpec tabOrderView = tabHost.newTabSpec("OrderView").setIndicator(getString(R.string.orderViewTitle)).setContent(intentOrderView);

       		//Add tableview and Orderview tabs to the TabHost to display. 
       		tabHost.addTab(tabTableView);
       		tabHost.addTab(tabOrderView);
       		
       		// Tab 0 is the table view, since it was added first.
       		tabHost.setCurrentTab(0);
		} catch (Exception ex) {
			if (!superCreated)
				super.onCreate(savedInstanceState);
			TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(FnBTabActivity.this,
					getResources().getString(R.string.screenLoadFailedCaption), "" + ex.getMessage());
			screenLoadFailedAlert.show();
		}
	}
	
	public void handleCloseButtonClick(View view) {
		// Tell CardActivity which screen called it
		Intent intent = new Intent(this, CardActivity.class);
		intent.putExtra("caller", REQUEST_ACTIVITY_FNB_TAB);
		startActivity(intent);
	}
	
	public void handleFoundationConfig(View currentView){
	    //add sound effects 
    	playButtonSound();
    	Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
        startActivity(i);
	}
	
	public void handleFoundationHome(View currentView){
	    //add sound effects 
    	playButtonSound();
    	Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LaunchActivity");
        startActivity(i);
	}
	
	public void handleFoundationLogout(View currentView){
	    //add sound effects 
    	playButtonSound();
    	try {
    		// An empty stored value, the same one FacilityActivity sends as login id, is treated
    		// as already logged out and routed to the alert.
    		if(preferencesHandler.getSharedPreferenceValue(0).compareTo("") == 0)
    			throw new Exception(getResources().getString(R.string.alreadyLoggedOutMessage));
    		Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LogOutActivity");
            i.putExtra("callerTask", "FoundationActivity");
    		startActivity(i);
		} catch (Exception e) {
			TalreroAlertDialog logoutFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.logoutFailedCaption), ""+e.getMessage());
			logoutFailedAlert.show();
		}
	}
    
    /**
     * Each click creates its own MediaPlayer, which its completion listener releases; any
     * exception, such as one from a null returned by create, is caught and ignored so the sound
     * cannot disturb navigation.
     */
    void playButtonSound() {
        new Thread() {
            public void run() {
                try {
                    MediaPlayer mediaButtonClick = null;
                    mediaButtonClick = MediaPlayer.create(FnBTabActivity.this, R.raw.button_click);
                    mediaButtonClick.setVolume(1, 1);
                    mediaButtonClick.start();
                    mediaButtonClick.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                }
                catch (Exception e) {
                
                }
            }}
                
            .start();
    }
	

}
