/*
 * Shows an app-update screen that gets an APK from the URL and version code passed in the
 * launching intent. If a copy with that archive version code is already stored, it is reused;
 * otherwise a background task downloads it and shows progress. Once a file path is known, the
 * install button is enabled, and tapping it hands the file to the system installer through a
 * content URI. The exit button and the config, home and logout icons all pass through
 * confirmBeforeExit, which offers to cancel a running download before leaving.
 */
package com.talrero.handheldapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.io.File;

public class UpdateAPKActivity extends FoundationActivity {

    /**
     * Null until a download is started; confirmBeforeExit treats null or FINISHED as meaning no
     * download is running.
     */
    DownloadAPKTask downloadAPKTask;
    /**
     * Set only by handleAPKDownloadComplete, and startAPKInstallation relies on it having been set
     * before the install button is tapped.
     */
    String downloadedAPKPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateapkscreen);
        // The version code arrives as a string extra and is parsed here, so a non-numeric value
        // throws before any download starts.
        int updatableApkVersion = Integer.parseInt(getIntent().getExtras().getString("updatableAppVersionCode"));
        String apkDownloadUrl = getIntent().getExtras().getString("updatableAppUrl");
        // The file name is the text after the last slash, for example ".../files/app-v2.apk" gives
        // "app-v2.apk"; with no slash, lastIndexOf returns -1 and the whole URL is used.
        String apkName = apkDownloadUrl.substring(apkDownloadUrl.lastIndexOf("/")+1,apkDownloadUrl.length());
        String apkDownloadDirPath;
        try {
            // getExternalFilesDir can return null when external storage is unavailable; toString
            // then throws, the alert below is shown, and no download starts.
            apkDownloadDirPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
        } catch(NullPointerException e) {
            TalreroAlertDialog dirPathFetchFailed = new TalreroAlertDialog(UpdateAPKActivity.this, getResources().getString(R.string.alertDirectoryPathCaption), getResources().getString(R.string.exceptionTitle) +e.getMessage());
            dirPathFetchFailed.show();
            return;
        }
        // A stored file with the expected version code skips the download, so the progress bar is
        // hidden and the screen goes straight to the completed state.
        if(isAPKDownloaded(apkDownloadDirPath+"/"+apkName,updatableApkVersion)){
            ((ProgressBar)findViewById(R.id.apkDownloadProgressBar)).setVisibility(View.GONE);
            handleAPKDownloadComplete(apkDownloadDirPath+"/"+apkName);
        } else{
            // The argument order here must match the params indexes read in doInBackground: URL,
            // directory, file name.
            downloadAPKTask = new DownloadAPKTask();
            downloadAPKTask.execute(apkDownloadUrl,apkDownloadDirPath,apkName);
        }
    }

    /**
     * Returns true only when the file exists and its parsed archive version code equals the
     * expected one. Any exception, such as getPackageArchiveInfo returning null for a partial
     * file, falls into the catch and leaves false, so the file is downloaded again.
     */
    public boolean isAPKDownloaded(String fullPath, int updatableApkVersion) {
        boolean isDownloaded = false;
        try {
            if (isFilePresent(fullPath)) {
                PackageInfo downloadedApk = getPackageManager().getPackageArchiveInfo(fullPath, 0);
                if (updatableApkVersion == downloadedApk.versionCode) {
                    isDownloaded = true;
                } else {
                    isDownloaded = false;
                }
            } else {
                isDownloaded = false;
            }
        } catch (Exception ex){

        }
        return isDownloaded;
    }

    public boolean isFilePresent(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * onPreExecute sets up the views and a Handler. doInBackground passes this task and that
     * Handler to downloadFile, and the Handler forwards progress values through publishProgress to
     * onProgressUpdate.
     */
    class DownloadAPKTask extends AsyncTask<String, Integer, String> {

        ProgressBar downloadProgressBar;
        TextView statusUpdator;
        Handler downloadProgressUpdater;

        @Override
        protected void onPreExecute() {
            statusUpdator = (TextView) findViewById(R.id.apkDownloadStatusUpdator);
            downloadProgressBar = (ProgressBar) findViewById(R.id.apkDownloadProgressBar);
            runOnUiThread(new Runnable() {
                public void run() {
                    downloadProgressUpdater = new Handler() {
                        public void handleMessage(Message msg) {
                            // Messages whose object prints as an empty string are ignored; any
                            // other object is cast to Integer as a percentage.
                            if (msg.obj.toString().compareTo("") != 0) {
                                publishProgress((Integer) msg.obj);
                            }
                        }
                    };
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            downloadProgressBar.setProgress(values[0]);
            // A value of 42 is formatted as "42%" and substituted into the downloading message.
            statusUpdator.setText(String.format(getResources().getString(R.string.apkDownloadingInProgress), String.valueOf((values[0] + "%"))));
        }

        protected String doInBackground(String... params) {
            String downloadedFilePath = null;
            String apkUrl = params[0];
            String apkDownloadDir = params[1];
            String apkName = params[2];
            try {
                // Network availability is checked first, so an offline device shows the
                // unavailable message instead of attempting a download.
                if (!(Utilities.isNetworkAvailable(UpdateAPKActivity.this))) {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
                downloadedFilePath = ServerCallHandler.downloadFile(new Server(UpdateAPKActivity.this), apkUrl, apkDownloadDir, apkName, this, downloadProgressUpdater);
            } catch (final Exception e) {
                // doInBackground runs off the UI thread, so the failure display is posted to it;
                // the path stays null, so onPostExecute does not mark the download complete.
                runOnUiThread(new Runnable() {
                    public void run() {
                        downloadProgressBar.setVisibility(ProgressBar.GONE);
                        statusUpdator.setText(getResources().getString(R.string.downloadFailed)+e.getMessage());
                    }
                });
            }
            return downloadedFilePath;
        }

        @Override
        protected void onPostExecute(String apkPath) {
            if(apkPath!=null){
                handleAPKDownloadComplete(apkPath);
            }
            // Drops any progress messages still queued once the task has ended.
            downloadProgressUpdater.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shared by the reused-file path in onCreate and the finished download in onPostExecute; it
     * stores the path for startAPKInstallation and enables the install button.
     */
    private void handleAPKDownloadComplete(String apkPath) {
        ((TextView)findViewById(R.id.apkDownloadStatusUpdator)).setText(getResources().getString(R.string.apkDownloadCompleted));
        downloadedAPKPath = apkPath;
        ((Button)findViewById(R.id.installAPK)).setEnabled(true);
    }

    public void startAPKInstallation(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag and the read grant let the installer activity open the FileProvider
        // URI for this app's private file.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // exposes the downloaded file to the installer as a content URI through the app's FileProvider
        Uri apkPathUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(downloadedAPKPath));

        // The APK MIME type is what routes this view intent to the package installer.
        intent.setDataAndType(apkPathUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    public void handleExitScreen(View view){
        confirmBeforeExit(view);
    }

    @Override
    public void handleFoundationConfig(View currentView){
        confirmBeforeExit(currentView);
    }

    @Override
    public void handleFoundationHome(View currentView){
        confirmBeforeExit(currentView);
    }

    @Override
    public void handleFoundationLogout(View currentView){
        confirmBeforeExit(currentView);
    }

    private void confirmBeforeExit(final View view){
        // When nothing is downloading, the screen exits at once without asking.
        if((downloadAPKTask == null) || (downloadAPKTask.getStatus()==AsyncTask.Status.FINISHED))
        {
            handleExit(view);
            return;
        }
        TalreroAlertDialog confirmExitAlert = new TalreroAlertDialog(UpdateAPKActivity.this,
                                                                       getResources().getString(R.string.alertCaptionDownloadInProgress),
                                                                       getResources().getString(R.string.alertMessageCancleDownload));
        confirmExitAlert.setPositiveButton(getResources().getString(R.string.exitLoadText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) may interrupt the background download thread before leaving the
                // screen.
                downloadAPKTask.cancel(true);
                handleExit(view);
            }
        });
        confirmExitAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        confirmExitAlert.show();
    }

    private void handleExit(final View view){
        // The clicked view's id selects the destination. The icons call the superclass handlers
        // directly, because the overrides in this class would route back into confirmBeforeExit.
        switch (view.getId()){
            case R.id.exitUpdateApkScreen:
                finish();
                break;
            case R.id.iconFoundationConfig:
                super.handleFoundationConfig(view);
                break;
            case R.id.iconFoundationHome:
                super.handleFoundationHome(view);
                break;
            case R.id.iconFoundationLogOut:
                super.handleFoundationLogout(view);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_apk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
