package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrero.commonactivitieslibrary.UserAuthorizeDialogueActivity;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import org.ksoap2.serialization.SoapObject;

import java.text.SimpleDateFormat;

public class FoundationActivity extends Activity {

	public static final int DEFAULT_SERVER_CHECK_INTERVEL = 5000;
	public static final String CALLER = "Caller";
	public static final String checkBalanceIntentExtra = "CheckBalance";
	private PreferencesHandler prefHandler;
	private boolean isIpAddressSet = false;
	Handler handler;
	ImageView ivOnlineIndicator;
	private int m_interval;
	SimpleDateFormat  format = new SimpleDateFormat("HH:mm:ss");
	AlertDialog confirmationAlertDialog;
	ServerStatusCheckTask serverStatusCheckTask;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int defaultInterval = DEFAULT_SERVER_CHECK_INTERVEL;
		super.onCreate(savedInstanceState);

	    Context context = getApplicationContext();
	    
	    try
	    {
			prefHandler = new PreferencesHandler(context);
			DeviceEnvironment devEnv=new DeviceEnvironment(context);

			devEnv.setTheme(this);
			if(devEnv.isKioskMode()==true) 
				Utilities.enterKioskMode(this);
			
			/*
			 * checking whether an IP address has been entered in settings. Also we save the number of seconds
			 * specified in settings as a class level variable to be used by the server status check.
			 */
			
			try
			{
				// Only an empty stored string counts as "no IP address". If this line throws,
				// isIpAddressSet stays false and m_interval takes the default.
				isIpAddressSet = (prefHandler.getSharedPreferenceValue(2).compareTo("")==0)?false:true;
				String savedInterval = prefHandler.getSharedPreferenceValue(179);
				// The saved value is in seconds and is stored as milliseconds, so "30" gives
				// 30000. With no IP address set, or an empty value, the 5000 ms default applies. A
				// non-numeric value makes parseInt throw, and the catch below falls back to the
				// default.
				m_interval =  (isIpAddressSet && savedInterval.compareTo("")!=0)?Integer.parseInt(savedInterval)*1000:defaultInterval;
			}
			catch(Exception e)
			{
				m_interval = DEFAULT_SERVER_CHECK_INTERVEL; 
			}
	    }
	    catch(Exception e)
	    {	/*
	    	 *  Do nothing.
	    	 */
	    }
		
		// Each creation replaces the process-wide handler for uncaught exceptions on every thread.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

		handler = new Handler();
	}
	
	/**
	 * onResume gets called after onCreate on activity creation call. This also gets called when the user press back on 
	 * next activity.
	 */
    protected void onResume() {
        super.onResume();
        startRepeatingTask();
    }	
    
	/**
	 *  called when onResume occurs..will stat the repeated server status checking task.
	 */
	void startRepeatingTask()
	{
		ivOnlineIndicator = (ImageView) findViewById(R.id.iconFoundationOnlineIndicator);
		// An interval of 0, from a saved "0", turns off both the indicator and the polling.
		// stopRepeatingTask checks the same condition.
		if(ivOnlineIndicator != null && m_interval != 0) {
			ivOnlineIndicator.setVisibility(View.VISIBLE);
			// The first check runs at once on the UI thread. Later checks are chained one at a
			// time through handler.postDelayed, so the handler never queues two cycles.
			m_statusChecker.run(); 
		}
	}
	
	/**
	 * Called during onPause(). onPause is called when the user switches to another activity.
	 */
    protected void onPause() {
        super.onPause();
        stopRepeatingTask();
    }	
    
    
	/**
	 *  called when onPause occurs. Cancels the repeated server status checking task.
	 */
	void stopRepeatingTask()
	{
		if(m_interval != 0) {
			// This removes only a pending post of this same Runnable instance. A check still
			// running is cancelled, so its result posts no further check while paused.
			handler.removeCallbacks(m_statusChecker);			
			if(serverStatusCheckTask != null) serverStatusCheckTask.cancel(false);
		}
	}
	
	public void handleFoundationConfig(View currentView) {
		playButtonSound();
		displayAlert(currentView.getId());
	}
	
	/*
	* Plays the button sound.
	*/
	void playButtonSound()
	{
		// plays the sound related to key press from the user
		Thread notification=new Thread()
		{
			@Override
			public void run() 
			{
				try{
					// If create fails, the exception is swallowed and no sound plays. The player
					// is released only when playback completes.
					MediaPlayer mediaButtonClick = MediaPlayer.create(FoundationActivity.this, R.raw.button_click);				
					mediaButtonClick.setVolume(1,1);
					mediaButtonClick.start();

					mediaButtonClick.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							mediaPlayer.release();
						}
					});
				}catch(Exception ex){}
			}
		};
		
		notification.start();
	}
	
	public void handleFoundationHome(View currentView) {
		playButtonSound();
		displayAlert(currentView.getId());
	}
	
	public void handleFoundationLogout(View currentView) {
    	playButtonSound();
    	displayAlert(currentView.getId());
	}
	
	public void displayAlert(int navigationScreenId) {
		TalreroAlertDialog confirmationPrompt = new TalreroAlertDialog(this, getResources().getString(R.string.confirmationTitle), getResources().getString(R.string.confirmationMessage));
		confirmationPrompt.setCancelable(true);
		confirmationPrompt.setPositiveButton(getResources().getString(R.string.OK), 
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// navigationScreenId is read later, when OK is pressed. Ids not listed
						// here do nothing.
						switch(navigationScreenId) {
						case R.id.iconFoundationHome:
					        Intent homeIntent = new Intent();
					        // If the target activity is already in the task, the activities above
					        // it are finished instead of a new copy being stacked.
					        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    	homeIntent.setClassName("com.talrero.handheldapp", 
					    			"com.talrero.handheldapp.LaunchActivity");
					    	
					    	startActivity(homeIntent);
							break;						
						case R.id.iconFoundationConfig:
							Intent configIntent	= new Intent();
							configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							configIntent.setClassName("com.talrero.handheldapp", 
									"com.talrero.handheldapp.ConfigurationActivity");
							
							startActivity(configIntent);
							break;						
						case R.id.iconFoundationLogOut:
							PreferencesHandler handler = new PreferencesHandler(getApplicationContext());
							try
							{
								// An empty value is treated as already logged out. The message is
								// thrown so that the catch below shows it in the failure dialog.
								if(handler.getSharedPreferenceValue(0).compareTo("")==0)
								{
									String alrdyLoggedOutMessage = getResources().getString(R.string.alreadyLoggedOutMessage);
									throw new Exception(alrdyLoggedOutMessage);
								}
								
		                        Intent logOutIntent = new Intent();
		                        logOutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    	logOutIntent.setClassName("com.talrero.handheldapp", 
		                    			"com.talrero.handheldapp.LogOutActivity");
		                    	logOutIntent.putExtra("callerTask", "FoundationActivity");
		                    	
		                    	startActivity(logOutIntent);
								
							}
							catch(Exception e)
							{
								TalreroAlertDialog logoutFailedAlert = new TalreroAlertDialog(FoundationActivity.this, 
										getResources().getString(R.string.logoutFailedCaption), e.getMessage()+"");
								logoutFailedAlert.show();
							}
							break;
						}
					}
			});
		
		confirmationPrompt.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		confirmationAlertDialog = confirmationPrompt.create();
		confirmationAlertDialog.show();
	}

	/**
	 *  this is the status checking task which is repeated at a sepecified interval.
	 */
	Runnable m_statusChecker = new Runnable() {		
		public void run() {
			//here we check the isIpaddressSet value before doing the WS call to ensure an IP is setup in settings
			if(isIpAddressSet) {
				serverStatusCheckTask = new ServerStatusCheckTask();				
				// Above Honeycomb, the thread pool keeps the status call from waiting behind other
				// AsyncTasks on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				serverStatusCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			} else {
    				serverStatusCheckTask.execute();
    			}
			} else {
        		ivOnlineIndicator.setVisibility(View.VISIBLE);
        		// Finally turn the indicator image red
        		ivOnlineIndicator.setImageResource(R.drawable.ic_menu_offline_indicator);
	            // Without an IP address, no server call is made. The loop still reposts at the
	            // same interval, and the indicator stays red.
	            handler.postDelayed(m_statusChecker, m_interval);       	
			}
		}
	};

	/**
	 *  The ServerStatusCheckTask is a AsyncTask  used to call the WS to update server status.
	 */
	public class ServerStatusCheckTask extends AsyncTask<Object,String,String> {
		protected String doInBackground(Object... params) {	
			final String OK = "OK";			
			String result = OK;			
			

            try{
            	if(Utilities.isNetworkAvailable(FoundationActivity.this))                	
            	{					
					// Make the WS call
					Server serverObject = new Server(FoundationActivity.this,m_interval,1);
					
					SoapObject soapResponse = ServerCallHandler.performGenericWSCall(serverObject, "GetServerStatus", "http://semnox.com/GetServerStatus",null);
					
					// A status of 1 means the server is online
					int status = Integer.parseInt(soapResponse.getPropertyAsString(0));
					
					// The first response property must parse as an int, and only 1 counts as
					// online. Any other text makes parseInt throw and is handled below.
					result=(status==1)?OK:getResources().getString(R.string.offline);
                	
            	}
            	else
            	{
            		result=getResources().getString(R.string.networkOffline);

					Toast.makeText(FoundationActivity.this,getResources().getString(R.string.offline), Toast.LENGTH_SHORT).show();
            	}

            }catch(Exception e){
                // Any failure's message becomes the result, so the indicator turns red. A null
                // message counts as offline too, and the next check is still posted.
                result = e.getMessage();
                
            }			
			return result;
		}
			
		/**
		 * onPostExecute receives the WS results as a string parameter
		*/
		protected void onPostExecute(final String resultOfWSCall){
			try{
			// Get a handle to the icon
				ivOnlineIndicator = (ImageView) FoundationActivity.this.findViewById(R.id.iconFoundationOnlineIndicator);
				// This literal must match the OK constant returned by doInBackground.
				if("OK".equals(resultOfWSCall)) {
	            	// Finally turn the indicator image green if the ws call was successful
					if(ivOnlineIndicator != null) {
						ivOnlineIndicator.setImageResource(R.drawable.ic_menu_online_indicator);
					}
	            	// Both branches repost, so polling continues whether the server is online or
	            	// offline.
	            	handler.postDelayed(m_statusChecker, m_interval);					
	            }
				else  {
	            	// Finally turn the indicator image red
					if(ivOnlineIndicator != null) {
	            		ivOnlineIndicator.setImageResource(R.drawable.ic_menu_offline_indicator);
					}
	            	handler.postDelayed(m_statusChecker, m_interval);					
				}
			}
			catch(Exception Ex)
			{
				TalreroAlertDialog excepBox = new TalreroAlertDialog(FoundationActivity.this, 
												getResources().getString(R.string.saveFailedCaption), 
												Ex.getMessage());
				excepBox.show();
			}
			
		
		}
	}	
	

	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
	{

	public TopExceptionHandler(Activity app) {
	Thread.getDefaultUncaughtExceptionHandler();
	}
	
	public void uncaughtException(Thread t, Throwable e) {
	// The report holds the exception's stack and only one level of cause.
	StackTraceElement[] arr = e.getStackTrace();
	String report = e.toString()+"\n\n";
	report += "--------- Stack trace ---------\n\n";
	for (int i=0; i<arr.length; i++)
	{
	report += "    "+arr[i].toString()+"\n";
	}
	report += "-------------------------------\n\n";
	
	// Append the cause and its stack trace, if any
	report += "--------- Cause ---------\n\n";
	Throwable cause = e.getCause();
	if(cause != null)
	{
	report += cause.toString()+"\n\n";
	arr = cause.getStackTrace();
	for (int i=0; i<arr.length; i++)
	{
	report += "    "+arr[i].toString()+"\n";
	}
	}
	report += "-------------------------------\n\n";
	Log.e("Report ::",report);
	Intent i = new Intent(FoundationActivity.this, ErrorHandler.class);
	i.putExtra("Error", report.toString());
	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	FoundationActivity.this.startActivity(i);
	// The process ends right after the error screen is requested, so the exception is not passed
	// on to any earlier handler.
	System.exit(0);
	} 
	}
	
	/*  Opens the user authorization dialogue; its result comes back with the given request code.
     */
    public void promptAuthorization(Activity context,int requestCode,int subReqCode,String title)
    {
    	// The result arrives in onActivityResult with requestCode. subReqCode and title only
    	// travel as extras.
    	Intent authorizeUserActivity = new Intent(context,UserAuthorizeDialogueActivity.class);
    	authorizeUserActivity.putExtra("SubRequest",subReqCode);
    	authorizeUserActivity.putExtra("Title",title);
    	startActivityForResult(authorizeUserActivity,requestCode );    	
    }
    
	/*
     * Plays the given sound.
     */
    
    void playSound(final int id)
    {
		
	    Thread notification=new Thread()
		     {
			  @Override
			  public void run() 
			  {
				  try
				  {
		              final MediaPlayer mediaButtonClick = MediaPlayer.create(FoundationActivity.this, id);
		              mediaButtonClick.start();

		              mediaButtonClick.setOnCompletionListener(new OnCompletionListener() {
		      			@Override
		      			public void onCompletion(MediaPlayer mediaPlayer) {
		      				mediaPlayer.release();
		      			}
		      		});

				 }catch(Exception ex){}
			  }
	       };
		
	       notification.start();
							
	
    }
    
}
