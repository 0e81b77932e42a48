/*
 * Hosts four configuration screens as tabs, each running its own child activity, and shows an icon
 * that reports whether the server is reachable. onCreate reads the saved server address and check
 * period into isIpAddressSet and m_interval. Once startRepeatingTask runs, m_statusChecker either
 * starts a ServerStatusCheckTask or, with no address, shows offline and reposts itself. The task's
 * onPostExecute sets the icon and reposts the checker, so the loop continues until onPause calls
 * stopRepeatingTask. The footer handlers play a click sound and open the home, configuration or
 * logout screen.
 */
package com.talrero.handheldapp;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import org.ksoap2.serialization.SoapObject;

public class ConfigurationActivity extends ActivityGroup {
  
  /**
   * Check period in milliseconds, used when no address is saved, when the interval preference is
   * empty, or when reading either fails.
   */
  public static final int DEFAULT_SERVER_CHECK_INTERVEL = 5000;
  
  int screenType = 0;
  DeviceEnvironment devEnv;
  PreferencesHandler preferencesHandler;
  
  //Runs the periodic server status check
  Handler handler;
  /**
   * Most recent background check, kept so stopRepeatingTask can cancel it.
   */
  ServerStatusCheckTask hst;
  /**
   * Milliseconds between checks after a success; zero makes both startRepeatingTask and
   * stopRepeatingTask do nothing.
   */
  private int m_interval;
  ImageView ivOnlineIndicator;
  /**
   * Decides whether each check calls the server or just shows the offline icon.
   */
  private boolean isIpAddressSet = false;
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Context applicationContext = getApplicationContext();
    // Applied before super.onCreate and setContentView so the layout inflates with the device
    // theme; any failure is ignored and the default theme is kept.
    try {
    	devEnv = new DeviceEnvironment(applicationContext);
        devEnv.setTheme(ConfigurationActivity.this);
    } catch ( Exception e ){}
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.configscreen);
    
    preferencesHandler = new PreferencesHandler(applicationContext);
    
    TabHost tabs = (TabHost) findViewById(R.id.tabhost);
	
    tabs.setup();
	// The overload taking the local activity manager is what lets tab content be given as an
	// intent, which each tab below uses.
	tabs.setup(getLocalActivityManager() );
    
    Intent appConfigurationIntent = new Intent().setClass(this, AppConfigurationActivity.class);
    TabSpec appConfigurationTabSpec =
    		tabs.newTabSpec("Application")
    		.setIndicator(getResources().getString(R.string.ConfigurationAppCaption))
            .setContent(appConfigurationIntent);
    
    Intent posConfigurationIntent = new Intent().setClass(this, POSConfigurationActivity.class);
    TabSpec posConfigurationTabSpec =
    		tabs.newTabSpec("POS")
            .setIndicator(getResources().getString(R.string.ConfigurationPOSCaption))
            .setContent(posConfigurationIntent);
    
    Intent gameConfigurationIntent = new Intent().setClass(this, GameConfigurationActivity.class);
    TabSpec gameConfigurationTabSpec =
    		tabs.newTabSpec("Game")
            .setIndicator(getResources().getString(R.string.ConfigurationGameCaption))
            .setContent(gameConfigurationIntent);
    
    Intent peripheralConfigurationIntent = new Intent().setClass(this, PeripheralConfigurationActivity.class);
    TabSpec peripheralConfigurationTabSpec =
    		tabs.newTabSpec("Peripherals")
            .setIndicator(getResources().getString(R.string.ConfigurationPeripheralsCaption))
            .setContent(peripheralConfigurationIntent);
    
    // Tabs appear in the order added, so index 0 below selects Application.
    tabs.addTab(appConfigurationTabSpec);
    tabs.addTab(posConfigurationTabSpec);
    tabs.addTab(gameConfigurationTabSpec);
    tabs.addTab(peripheralConfigurationTabSpec);
    
    tabs.setCurrentTab(0);
    
    try {
        String serverAddress = preferencesHandler.getSharedPreferenceValue(2);
        isIpAddressSet = ((serverAddress.compareTo("")!=0) ? true : false);
        String temp = preferencesHandler.getSharedPreferenceValue(179);
        // Preference 179 holds seconds: "30" gives 30000 ms, while an empty value or no saved
        // address gives 5000. A non-numeric value makes parseInt throw, and the catch sets 5000. A
        // null address throws before isIpAddressSet changes, so it stays false.
        m_interval = isIpAddressSet ? ((temp.compareTo("")==0) ? DEFAULT_SERVER_CHECK_INTERVEL : (Integer.parseInt(temp)*1000)) : DEFAULT_SERVER_CHECK_INTERVEL;
    } catch (Exception ex) {
        m_interval = DEFAULT_SERVER_CHECK_INTERVEL;
    }
    
    // Created on the main thread, so every posted check and every repost runs on the UI thread.
    handler = new Handler();
    
  }

  @Override
  protected void onResume() {
	  super.onResume();
  }
  
  /**
   * Runs the first check immediately instead of waiting one period; does nothing if the layout has
   * no indicator or the interval is 0.
   */
  void startRepeatingTask() 
  {
	  ivOnlineIndicator = (ImageView) findViewById(R.id.iconFoundationOnlineIndicator);
	  if (ivOnlineIndicator != null && m_interval != 0)
	  {
		  ivOnlineIndicator.setVisibility(View.VISIBLE);
		  m_statusChecker.run();
	  }
  }
  
  @Override
  protected void onPause() {
	  super.onPause();
	  // Drops any pending check, and cancels one still running, so none is started while paused.
	  stopRepeatingTask();
  }
  
  void stopRepeatingTask() 
  {
	  // Cancelling with false lets a running doInBackground finish, but onPostExecute is skipped,
	  // so the cancelled task cannot repost the checker.
	  if (m_interval != 0)
	  {
		  handler.removeCallbacks(m_statusChecker);
		  if (hst != null)
			  hst.cancel(false);
	  }
  }

  Runnable m_statusChecker = new Runnable() {
      @Override 
      public void run() 
      { 			
            if (isIpAddressSet)
            {
	        	// A new task each time, because an AsyncTask can only be executed once;
	        	// rescheduling is left to its onPostExecute.
	        	hst = new ServerStatusCheckTask();
	        	// From Honeycomb, plain execute runs tasks one at a time; the pool executor lets
	        	// this check run beside other AsyncTasks.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        		hst.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	else
	        		hst.execute();
            }
            else
            {
            	// No address saved: show offline without a network call and look again after the
            	// normal period.
            	ivOnlineIndicator.setVisibility(View.VISIBLE);
            	ivOnlineIndicator.setImageResource(R.drawable.ic_menu_offline_indicator);
    	        //repeat after m_interval ms
    	        handler.postDelayed(m_statusChecker, m_interval);
            }
      }
  };
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
	  // Returns true without inflating anything.
	  return true; //no need to display menu drawer
  }
  
  public void handleFoundationConfig(View v)
  {
      playButtonSound();  
      Intent intent = new Intent(); 
      // CLEAR_TOP finishes any activities above an existing instance of the target, instead of
      // stacking a new copy over them.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
      startActivity(intent);
  }

  public void handleFoundationHome(View v)
  {
	  playButtonSound();	
      Intent intent = new Intent(); 
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LaunchActivity");
      startActivity(intent);
  }
  
  public void handleFoundationLogout(View v)
  {
	  playButtonSound();
      try {
          // An empty preference 0 means no one is logged in; throwing sends the message to the
          // catch, which shows it in a dialog instead of starting logout.
          if (preferencesHandler.getSharedPreferenceValue(0).compareTo("")==0)
        	  throw new Exception(getResources().getString(R.string.alreadyLoggedOutMessage));
          else
          {
	          Intent intent = new Intent(); 
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LogOutActivity");
              intent.putExtra("callerTask", "FoundationActivity");
              startActivity(intent);
          }
      } catch (Exception ex) {
          TalreroAlertDialog avd = new TalreroAlertDialog(ConfigurationActivity.this,  getResources().getString(R.string.logoutFailedCaption), ""+ex.getMessage());
          avd.show();
      }
  }

  void playButtonSound()
  {
		// Runs on its own thread so creating the player does not block the UI; any failure, such
		// as create returning null, is swallowed and no sound plays.
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					  MediaPlayer m = MediaPlayer.create(ConfigurationActivity.this, R.raw.button_click);
					  m.setVolume(1f, 1f);
					  m.start();
					  m.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) 
						{
							// Frees the player once the click finishes, so repeated presses do not
							// keep players open.
							mp.release();
						}
					  });						
				} catch (Exception ex) { }
			}
		};
		thread.start();
  }
  
	private class ServerStatusCheckTask extends AsyncTask<Object, String, String>
	{
		@Override
		protected String doInBackground(Object... arguments)
		{
			// "OK" means the server is up; any other string, including an error message, counts as
			// a failure in onPostExecute.
			String resultOfWSCall = "OK";
			try 
			{
	        	if (Utilities.isNetworkAvailable(ConfigurationActivity.this))
	        	{
		            Server server = new Server(ConfigurationActivity.this, m_interval, 1);
		            SoapObject returnSoapObject = ServerCallHandler.performGenericWSCall(server, "GetServerStatus", "http://semnox.com/GetServerStatus", null);
		            // The first returned property must parse to 1 for online; non-numeric text
		            // throws and is caught below.
		            int serverStatus = Integer.parseInt(returnSoapObject.getPropertyAsString(0));
		            if (serverStatus != 1)
		            	resultOfWSCall = getResources().getString(R.string.offline);
	        	} 
	        	else
	        	{
	        		resultOfWSCall = getResources().getString(R.string.networkOffline);
			        Toast.makeText(ConfigurationActivity.this, getResources().getString(R.string.offline), Toast.LENGTH_SHORT).show();
	        	}
			}
			catch (Exception ex)
			{
				// The message may be null, which still differs from "OK" and so counts as a
				// failure.
				resultOfWSCall = ex.getMessage();
			}
			return resultOfWSCall;
		}

		@Override
		protected void onPostExecute(String resultOfWSCall)
		{
			// Looked up again because the layout may lack the icon; the repost below happens
			// either way.
			ivOnlineIndicator = (ImageView) findViewById(R.id.iconFoundationOnlineIndicator);
			if ("OK".equals(resultOfWSCall))
			{
				if (ivOnlineIndicator != null)
				{
					ivOnlineIndicator.setImageResource(R.drawable.ic_menu_online_indicator);
				}
				//repeat after m_interval ms
				handler.postDelayed(m_statusChecker, m_interval);
			}
			else
			{
				if (ivOnlineIndicator != null)
				{
					ivOnlineIndicator.setImageResource(R.drawable.ic_menu_offline_indicator);
				}
				
				//retry after 100 ms
				handler.postDelayed(m_statusChecker, 100);
			}
		}
	}
}
