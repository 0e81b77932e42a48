/*
 * Configuration screen whose back button shows a dialog with a caption and message instead of
 * calling super, so back does not leave it.
 */
package com.talrero.handheldapp;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;

public class CustomerConfigurationActivity extends FoundationActivity
{
  @Override
  public void onBackPressed()
  {
	  TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(CustomerConfigurationActivity.this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));  
	  backButtonDBox.show();
  }

}
